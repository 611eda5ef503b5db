/*
 * Turns plain text into Markdown for technical and chat targets: an optional '# title' heading,
 * then the body with runs of code-like lines wrapped in ``` fences, then an optional horizontal
 * rule and an italic share timestamp. formatContent hands the body to preserveCodeBlocks, which
 * scans it line by line and asks isCodeLine to classify each line. Each step adds a label to the
 * optimizations list.
 */
package online.dortetor.transcriber.sharing

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Content formatter for technical documentation and chat platforms
 */
class TechnicalContentFormatter : ContentFormatter {
    
    override fun formatContent(
        content: String,
        title: String?,
        includeMetadata: Boolean,
        contentType: ContentType,
        platformType: PlatformType
    ): FormattedContent {
        
        val transformations = mutableListOf<String>()
        val processedContent = StringBuilder()
        
        // Add markdown title
        if (title != null) {
            processedContent.append("# ").append(title).append("\n\n")
            transformations.add("Added markdown title")
        }
        
        // Preserve code blocks and special formatting
        val formattedContent = preserveCodeBlocks(content)
        processedContent.append(formattedContent)
        transformations.add("Preserved code formatting")
        
        // Add technical metadata
        if (includeMetadata) {
            // preserveCodeBlocks ends every line with a newline, so the rule starts on its own
            // line right after the body.
            processedContent.append("\n---\n")
            processedContent.append("*Shared from VoxaNotes on ").append(getCurrentTimestamp()).append("*")
            processedContent.append("\n")
            transformations.add("Added technical metadata")
        }
        
        return FormattedContent(
            text = processedContent.toString(),
            formatType = "Technical",
            optimizations = transformations
        )
    }
    
    /**
     * Identify and preserve code blocks and technical content
     */
    private fun preserveCodeBlocks(content: String): String {
        val lines = content.lines()
        val formattedContent = StringBuilder()
        // inCodeBlock records that an opening fence has been written, and codeBlockContent buffers
        // that block's lines until the fence is closed.
        var inCodeBlock = false
        var codeBlockContent = StringBuilder()
        
        for (line in lines) {
            when {
                // Detect code block start/end patterns
                isCodeLine(line) -> {
                    if (!inCodeBlock) {
                        inCodeBlock = true
                        formattedContent.append("```\n")
                        codeBlockContent.clear()
                    }
                    codeBlockContent.append(line).append("\n")
                }
                
                // Blank lines inside a block are buffered rather than ending it, so a gap between
                // two code lines stays inside one fence.
                inCodeBlock && line.isBlank() -> {
                    codeBlockContent.append(line).append("\n")
                }
                
                // A non-blank, non-code line closes the block, and buffered lines, blank ones
                // included, are flushed before the closing fence. For example, 'class Foo', '' and
                // 'Hello' give an opening fence, 'class Foo', a blank line, the closing fence, a
                // blank line and then 'Hello'.
                inCodeBlock -> {
                    formattedContent.append(codeBlockContent.toString())
                    formattedContent.append("```\n\n")
                    inCodeBlock = false
                    codeBlockContent.clear()
                    
                    // Process the current line as regular content
                    formattedContent.append(line).append("\n")
                }
                
                else -> {
                    formattedContent.append(line).append("\n")
                }
            }
        }
        
        // Handle any remaining code block content
        if (inCodeBlock) {
            formattedContent.append(codeBlockContent.toString())
            formattedContent.append("```\n")
        }
        
        return formattedContent.toString()
    }
    
    private fun isCodeLine(line: String): Boolean {
        val trimmedLine = line.trim()
        return when {
            // Empty or whitespace-only lines never open a block; they can only continue one
            // through the blank-line branch.
            trimmedLine.isEmpty() -> false
            
            // Code patterns
            trimmedLine.matches(Regex("^(function|class|interface|struct|enum)\\s+\\w+.*")) -> true
            trimmedLine.matches(Regex("^\\s*[{}()\\[\\];]\\s*$")) -> true // Braces and semicolons
            trimmedLine.matches(Regex("^\\s*//.*|/\\*.*\\*/|#.*")) -> true // Comments
            trimmedLine.contains(Regex("::|=>|->")) -> true // Arrow functions, method calls
            trimmedLine.matches(Regex(".*\\w+\\s*[=:]\\s*[{\\[].*")) -> true // Object/array literals
            
            // Programming keywords
            trimmedLine.startsWith("import ") || trimmedLine.startsWith("from ") -> true
            // This checks the untrimmed line, because trimming removes the leading four spaces or
            // tab that this rule looks for.
            line.startsWith("    ") || line.startsWith("\t") -> true // Indented lines
            
            else -> false
        }
    }
    
    private fun getCurrentTimestamp(): String {
        // The pattern uses the device's default locale: month abbreviation, day, year, 'at', then
        // a 12-hour time with an AM/PM marker.
        val formatter = SimpleDateFormat("MMM d, yyyy 'at' h:mm a", Locale.getDefault())
        return formatter.format(Date())
    }
}
