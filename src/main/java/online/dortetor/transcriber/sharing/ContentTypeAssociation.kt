package online.dortetor.transcriber.sharing

import kotlinx.serialization.Serializable

/**
 * Content types a user prefers for a specific app
 */
@Serializable
data class ContentTypeAssociation(
    val packageName: String,
    val appName: String,
    val preferredContentTypes: List<ContentType>,
    val lastModified: Long
)
