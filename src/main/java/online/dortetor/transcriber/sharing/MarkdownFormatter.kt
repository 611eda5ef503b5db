package online.dortetor.transcriber.sharing

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formatter for Markdown format
 * Converts content to Markdown syntax with formatting based on the content type
 */
class MarkdownFormatter : ContentFormatter {
    
    override fun formatContent(
        content: String,
        title: String?,
        includeMetadata: Boolean,
        contentType: ContentType,
        platformType: PlatformType
    ): FormattedContent {
        val transformations = mutableListOf<String>()
        val formattedContent = StringBuilder()
        
        // Add title as markdown header
        if (title != null) {
            // Output order is title header, converted body, then an optional footer;
            // transformations lists each step applied, in that order. An empty title still yields
            // a bare "# " header; only a null title skips it.
            formattedContent.append("# $title").append("\n\n")
            transformations.add("Added markdown title")
        }
        
        // Convert content to markdown format
        val markdownContent = convertToMarkdown(content, contentType)
        formattedContent.append(markdownContent)
        transformations.add("Applied markdown formatting")
        
        // Add metadata if requested
        if (includeMetadata) {
            // The rule opens with its own line break because the converted body may not end with
            // one.
            formattedContent.append("\n---\n")
            formattedContent.append("*Generated with [VoxaNotes](https://voxanotes.example)*\n")
            formattedContent.append("*${getCurrentTimestamp()}*").append("\n")
            transformations.add("Added markdown metadata")
        }
        
        return FormattedContent(
            text = formattedContent.toString(),
            formatType = "Markdown",
            optimizations = transformations
        )
    }
    
    /**
     * Convert content to markdown format
     */
    private fun convertToMarkdown(content: String, contentType: ContentType): String {
        // Only TECHNICAL and CREATIVE content is rewritten; every other type passes through
        // unchanged.
        return when (contentType) {
            ContentType.TECHNICAL -> convertTechnicalToMarkdown(content)
            ContentType.CREATIVE -> convertCreativeToMarkdown(content)
            else -> content
        }
    }
    
    /**
     * Convert technical content to markdown with code blocks
     */
    private fun convertTechnicalToMarkdown(content: String): String {
        val lines = content.lines()
        val result = StringBuilder()
        var inCodeBlock = false
        
        // Example: "intro", "    x = 1", "done" becomes intro, an opening fence, x = 1, a closing
        // fence, a blank line, done. A blank line counts as non-code, so it closes an open block.
        lines.forEach { line ->
            when {
                // Detect code lines and wrap in code blocks
                isCodeLine(line) && !inCodeBlock -> {
                    result.append("```\n")
                    result.append(line).append("\n")
                    inCodeBlock = true
                }
                
                !isCodeLine(line) && inCodeBlock -> {
                    result.append("```\n\n")
                    result.append(line).append("\n")
                    inCodeBlock = false
                }
                
                else -> {
                    // Every line gets a trailing newline, so the result always ends with one.
                    result.append(line).append("\n")
                }
            }
        }
        
        // Close any open code block
        if (inCodeBlock) {
            result.append("```\n")
        }
        
        return result.toString()
    }
    
    /**
     * Convert creative content with emphasis formatting
     */
    private fun convertCreativeToMarkdown(content: String): String {
        // Add emphasis to key creative elements
        return content
            .replace(Regex("\\b(amazing|incredible|wonderful|beautiful|fantastic)\\b", RegexOption.IGNORE_CASE)) { matchResult ->
                "*${matchResult.value}*"
            }
    }
    
    /**
     * Check if a line contains code-like content
     */
    private fun isCodeLine(line: String): Boolean {
        // Indentation is tested on the untrimmed line; every other pattern uses the trimmed one.
        // Word boundaries in the creative rewrite mean "Amazing" becomes "*Amazing*" with its case
        // kept, while "amazingly" is left as is.
        val trimmed = line.trim()
        
        // Empty lines are not code
        if (trimmed.isEmpty()) return false
        
        // Check for code patterns
        return when {
            // Function definitions
            Regex("^(function|class|interface)\\s+\\w+.*").matches(trimmed) -> true
            
            // Code blocks
            Regex("^\\s*[{}()\\[\\];]\\s*$").matches(trimmed) -> true
            
            // Comments
            trimmed.startsWith("//") -> true
            trimmed.startsWith("#") -> true
            
            // Indented code (likely code)
            line.startsWith("    ") || line.startsWith("\t") -> true
            
            else -> false
        }
    }
    
    private fun getCurrentTimestamp(): String {
        // SimpleDateFormat is not thread-safe, so each call builds its own. Output follows the
        // device locale: abbreviated month, day, year and 12-hour time.
        val formatter = SimpleDateFormat("MMM d, yyyy 'at' h:mm a", Locale.getDefault())
        return formatter.format(Date())
    }
}
