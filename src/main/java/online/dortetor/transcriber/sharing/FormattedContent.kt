/*
 * Holds a formatter's output text, its format label and the steps applied; the character count and
 * read time are taken from the text unless given.
 */
package online.dortetor.transcriber.sharing

/**
 * Result of content formatting operation
 */
data class FormattedContent(
    val text: String,
    val formatType: String,
    val optimizations: List<String>,
    val characterCount: Int = text.length,
    val estimatedReadTime: String = calculateReadTime(text)
) {
    companion object {
        private fun calculateReadTime(text: String): String {
            // Average reading speed: 200 words per minute
            val wordCount = text.split("\\s+".toRegex()).size
            // Integer division rounds down, with a floor of one: 450 words gives 2m and 150 words
            // gives 1m.
            val minutes = (wordCount / 200).coerceAtLeast(1)
            return "${minutes}m"
        }
    }
}
