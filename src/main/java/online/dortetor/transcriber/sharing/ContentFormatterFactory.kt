package online.dortetor.transcriber.sharing

import timber.log.Timber

/**
 * Factory for creating appropriate content formatters
 */
object ContentFormatterFactory {
    
    /**
     * Get all available formatters
     */
    fun getAllFormatters(): List<Pair<String, ContentFormatter>> {
        // Each call builds new formatter instances. The strings are display labels, not keys used
        // by getFormatter.
        return listOf(
            "Technical" to TechnicalContentFormatter(),
            "Creative" to CreativeContentFormatter(),
            "Social Media" to SocialMediaFormatter(),
            "Email" to EmailFormatter(),
            "Markdown" to MarkdownFormatter(),
            "Plain Text" to PlainTextFormatter(),
        )
    }
    
    /**
     * Get the most appropriate formatter for the given content and platform
     */
    fun getFormatter(contentType: ContentType, platformType: PlatformType): ContentFormatter {
        // Branch order matters because platform checks win over content type. For example, EMAIL
        // platform with TECHNICAL content gets EmailFormatter. DOCUMENTS with non-technical
        // content falls through to the content-type branches.
        val formatter = when {
            // Email platform takes priority
            platformType == PlatformType.EMAIL -> EmailFormatter()
            
            // Social media platform
            platformType == PlatformType.SOCIAL_MEDIA -> SocialMediaFormatter()
            
            // Documentation platform with technical content prefers Markdown
            platformType == PlatformType.DOCUMENTS && contentType == ContentType.TECHNICAL -> MarkdownFormatter()
            
            // Developer tools get technical formatting
            platformType == PlatformType.DEVELOPER_TOOLS -> TechnicalContentFormatter()
            
            // Content type-based formatting for general platforms
            contentType == ContentType.TECHNICAL -> TechnicalContentFormatter()
            contentType == ContentType.CREATIVE -> CreativeContentFormatter()
            contentType == ContentType.SOCIAL -> SocialMediaFormatter()
            contentType == ContentType.EMAIL -> EmailFormatter()
            
            // Default fallback
            else -> PlainTextFormatter()
        }
        
        // A new formatter is created on every call, so nothing is shared between callers.
        Timber.d("Selected formatter: ${formatter::class.simpleName} for content=$contentType, platform=$platformType")
        return formatter
    }
}
