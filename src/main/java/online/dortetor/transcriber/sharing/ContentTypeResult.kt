package online.dortetor.transcriber.sharing

/**
 * Result of content type analysis
 */
data class ContentTypeResult(
    val type: ContentType,
    val confidence: Float,
    val analysisDetails: String
)
