/*
 * Ranks app sharing priority from NEVER up to ALWAYS, and each constant serializes as its
 * lowercase name, such as "high" for HIGH.
 */
package online.dortetor.transcriber.sharing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Priority levels for app sharing behavior
 */
@Serializable
enum class AppPriority {
    @SerialName("never")
    NEVER,
    @SerialName("low")
    LOW,
    @SerialName("normal")
    NORMAL,
    @SerialName("high")
    HIGH,
    @SerialName("always")
    ALWAYS
}
