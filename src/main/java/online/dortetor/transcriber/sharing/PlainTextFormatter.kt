package online.dortetor.transcriber.sharing

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formatter for plain text format
 * Strips formatting and provides clean text
 */
class PlainTextFormatter : ContentFormatter {
    
    override fun formatContent(
        content: String,
        title: String?,
        includeMetadata: Boolean,
        contentType: ContentType,
        platformType: PlatformType
    ): FormattedContent {
        val transformations = mutableListOf<String>()
        val formattedContent = StringBuilder()
        
        // Add title if provided
        if (title != null) {
            formattedContent.append(title).append("\n\n")
            transformations.add("Added plain text title")
        }
        
        // Clean and normalize content
        val cleanedContent = cleanTextContent(content)
        formattedContent.append(cleanedContent)
        transformations.add("Cleaned and normalized text")
        
        // Add metadata if requested (minimal for plain text)
        if (includeMetadata) {
            // A blank line separates the footer from the body.
            formattedContent.append("\n\n")
            formattedContent.append("Shared from VoxaNotes on ${getCurrentTimestamp()}").append("\n")
            transformations.add("Added plain text metadata")
        }
        
        return FormattedContent(
            text = formattedContent.toString(),
            formatType = "Plain Text",
            optimizations = transformations
        )
    }
    
    /**
     * Clean and normalize text content for plain text format
     */
    private fun cleanTextContent(content: String): String {
        // Markdown markers go first, then every run of spaces and tabs becomes one space, and line
        // breaks stay. Example: "# Hi\n\n*there*" becomes "Hi\n\nthere", and "snake_case" becomes
        // "snakecase".
        return content
            // Remove markdown formatting
            .replace(Regex("[#*_`]"), "")
            // Normalize whitespace
            .replace(Regex("[ \\t]+"), " ")
            // Clean up paragraph breaks
            .replace(Regex("\n\n+"), "\n\n")
            // Remove leading/trailing whitespace
            .trim()
    }
    
    private fun getCurrentTimestamp(): String {
        // SimpleDateFormat is not thread-safe, so each call builds its own, in the device locale.
        val formatter = SimpleDateFormat("MMM d, yyyy 'at' h:mm a", Locale.getDefault())
        return formatter.format(Date())
    }
}
