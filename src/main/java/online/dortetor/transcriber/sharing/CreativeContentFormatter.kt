package online.dortetor.transcriber.sharing

/**
 * Formatter for creative and informal content
 * Optimizes for readability, engagement, and creative expression
 */
class CreativeContentFormatter : ContentFormatter {
    
    override fun formatContent(
        content: String,
        title: String?,
        includeMetadata: Boolean,
        contentType: ContentType,
        platformType: PlatformType
    ): FormattedContent {
        val optimizations = mutableListOf<String>()
        val formatted = buildString {
            
            // Add creative title if provided
            title?.let { 
                append("$it\n")
                // The underline has one box-drawing character per title character, so "Notes" gets
                // five.
                append("─".repeat(it.length)).append("\n\n")
                optimizations.add("Added elegant title formatting")
            }
            
            // Process content for better flow
            val processedContent = optimizeParagraphFlow(content)
            append(processedContent)
            optimizations.add("Optimized paragraph flow")
            
            // Add creative metadata if requested
            if (includeMetadata) {
                append("\n\n✨ Shared from VoxaNotes\n")
                optimizations.add("Added creative metadata")
            }
        }
        
        return FormattedContent(
            text = formatted,
            formatType = "Creative",
            optimizations = optimizations
        )
    }
    
    /**
     * Only blank-line breaks survive. Single newlines inside a paragraph become spaces because the
     * whitespace pass runs after the punctuation passes.
     */
    private fun optimizeParagraphFlow(content: String): String {
        return content
            .split("\n\n")
            .joinToString("\n\n") { paragraph ->
                paragraph.trim()
                    .replace(Regex("\\s*\\.\\s+"), ". ") // Standardize sentence spacing
                    .replace(Regex("\\s*,\\s*"), ", ")   // Standardize comma spacing
                    .replace(Regex("\\s+"), " ")        // Compress multiple spaces
            }
    }
}
