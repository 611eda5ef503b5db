package online.dortetor.transcriber.sharing

/**
 * Interface for content formatting strategies based on content type and target platform
 */
interface ContentFormatter {
    /**
     * Format content for sharing
     * 
     * @param content The raw content
     * @param title Optional title for the content
     * @param includeMetadata Whether to include metadata
     * @param contentType Type of content
     * @param platformType Target platform
     * @return Formatted content ready for sharing
     */
    fun formatContent(
        content: String,
        title: String? = null,
        includeMetadata: Boolean = true,
        contentType: ContentType = ContentType.GENERAL,
        platformType: PlatformType = PlatformType.GENERAL
    ): FormattedContent
}
