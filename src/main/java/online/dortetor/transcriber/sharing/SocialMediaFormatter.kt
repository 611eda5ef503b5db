package online.dortetor.transcriber.sharing

/**
 * Content formatter for social media platforms with character limits and hashtag handling
 */
class SocialMediaFormatter : ContentFormatter {
    
    override fun formatContent(
        content: String,
        title: String?,
        includeMetadata: Boolean,
        contentType: ContentType,
        platformType: PlatformType
    ): FormattedContent {
        
        val transformations = mutableListOf<String>()
        val characterLimit = getCharacterLimit(platformType)
        val processedContent = StringBuilder()
        
        // Add title as hashtag if short enough
        if (title != null) {
            val titleHashtag = "#" + title.replace(Regex("\\s+"), "") // Remove whitespace
            // The hashtag is kept only if it is under 50 characters and the limit leaves more than
            // 10 characters beyond it. A 49-character hashtag passes under the 280 limit.
            if (titleHashtag.length < 50 && characterLimit > titleHashtag.length + 10) {
                processedContent.append(titleHashtag).append("\n\n")
                transformations.add("Converted title to hashtag")
            }
        }
        
        // Smart content truncation with continuation indicator (20 chars reserved for it)
        val metadataLength = if (includeMetadata) "\n\n📝 #VoxaNotes #VoiceNote".length else 0
        val remainingChars = characterLimit - processedContent.length - 20 - metadataLength
        // 20 characters are reserved for the continuation suffix, so a 30-character hashtag plus
        // its two newlines leaves 280 - 32 - 20 = 228 characters of content when metadata is off.
        var finalContent = content
        if (content.length > remainingChars) {
            finalContent = content.take(remainingChars).trimEnd() + "... (continued)"
        }
        if (content.length > remainingChars) {
            transformations.add("Truncated with continuation indicator")
        }
        processedContent.append(finalContent)
        
        // Add social media hashtags
        if (includeMetadata) {
            processedContent.append("\n\n").append("📝 #VoxaNotes #VoiceNote")
            transformations.add("Added engagement hashtags")
        }
        
        return FormattedContent(
            text = processedContent.toString(),
            formatType = "Social Media",
            optimizations = transformations
        )
    }
    
    /**
     * Only SOCIAL_MEDIA gets the 280 limit. Every other platform type falls back to 500.
     */
    private fun getCharacterLimit(platformType: PlatformType): Int {
        return when (platformType) {
            PlatformType.SOCIAL_MEDIA -> 280
            else -> 500
        }
    }
}
