package online.dortetor.transcriber.sharing

import kotlinx.serialization.Serializable

/**
 * Data class for custom app priority entries
 */
@Serializable
data class CustomAppPriority(
    val packageName: String,
    val appName: String,
    val priority: AppPriority,
    val lastModified: Long
)
