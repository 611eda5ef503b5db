package online.dortetor.transcriber.sharing

import kotlinx.serialization.Serializable

/**
 * Represents a blocked app
 */
@Serializable
data class BlockedApp(
    val packageName: String,
    val appName: String,
    val blockedAt: Long,
)
