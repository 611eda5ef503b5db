package online.dortetor.transcriber.sharing

/**
 * Formatter for email-style content
 * Optimizes for professional communication, clear structure, and appropriate tone
 */
class EmailFormatter : ContentFormatter {
    
    override fun formatContent(
        content: String,
        title: String?,
        includeMetadata: Boolean,
        contentType: ContentType,
        platformType: PlatformType
    ): FormattedContent {
        val optimizations = mutableListOf<String>()
        val formatted = buildString {
            
            // Add subject line if provided
            title?.let { 
                append("Subject: $it\n\n")
                optimizations.add("Added subject line")
            } ?: run {
                // Generate a subject from content unless it already has one
                if (!content.startsWith("Subject:", ignoreCase = true)) {
                    val generatedSubject = generateSubjectLine(content)
                    append("Subject: $generatedSubject\n\n")
                    optimizations.add("Generated subject from content")
                } else {
                    append("${content.lines().first()}\n\n")
                }
            }
            
            // Check if content already has email-style greeting
            val hasGreeting = hasEmailGreeting(content)
            // Scans every line of the raw content, not just the first.
            if (!hasGreeting) {
                append("Hello,\n\n")
                optimizations.add("Added email greeting")
            }
            
            // Format content with proper email structure
            val bodyContent = formatEmailBody(content)
            append(bodyContent)
            optimizations.add("Formatted email body")
            
            // Add email signature if not present
            if (includeMetadata && !hasEmailSignature(content)) {
                append("\nBest regards,\n\n")
                append("Sent from VoxaNotes\n")
                optimizations.add("Added professional signature")
            }
        }
        
        return FormattedContent(
            text = formatted,
            formatType = "Email",
            optimizations = optimizations
        )
    }
    
    /**
     * Only leading subject and blank lines are dropped; later ones stay in the body.
     */
    private fun formatEmailBody(content: String): String {
        // Drop leading subject lines and blank lines
        val cleanContent = content.lines()
            .dropWhile { line ->
                line.startsWith("Subject:", ignoreCase = true) || line.isBlank()
            }
            .joinToString("\n")
        
        // Ensure proper paragraph spacing
        return cleanContent
            .split("\n\n")
            .joinToString("\n\n") { paragraph -> 
                paragraph.trim()
            }
    }
    
    private fun generateSubjectLine(content: String): String {
        // Extract first sentence or heading as subject
        val firstLine = content.lines().firstOrNull { it.trim().isNotEmpty() }
        // Takes the text before the first period of the first non-blank line; the fallback applies
        // only when no such line exists.
        val subject = firstLine?.split(".")?.firstOrNull()?.trim() ?: "VoxaNotes Note"
        
        // Limit subject length
        return if (subject.length > 50) {
            // Caps the subject at 50 characters: a 60-character line becomes 47 plus "...".
            subject.take(47) + "..."
        } else subject
    }
    
    private fun hasEmailGreeting(content: String): Boolean {
        // The word must be followed by whitespace, so "Hi," at a line start does not count as a
        // greeting.
        return Regex("^(Dear|Hello|Hi)\\s+", RegexOption.MULTILINE).containsMatchIn(content)
    }
    
    private fun hasEmailSignature(content: String): Boolean {
        // The closing phrase must end its line, optionally followed by a comma.
        return Regex("(Best regards|Sincerely|Thanks|Cheers)\\s*,?\\s*$", RegexOption.MULTILINE)
            .containsMatchIn(content)
    }
}
