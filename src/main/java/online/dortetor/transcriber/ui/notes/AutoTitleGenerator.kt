/*
 * Builds a note title from text up to the first ". ", "! " or "? ", cutting anything over 50
 * characters to 47 plus "..." for 50 in total.
 */
package online.dortetor.transcriber.ui.notes

object AutoTitleGenerator {
    fun generateTitle(content: String): String {
        if (content.isBlank()) return "Untitled Note"

        val firstSentence = content.trim()
            .split(". ", "! ", "? ")
            .firstOrNull()
            ?.trim()
            .orEmpty()

        return when {
            firstSentence.isBlank() -> "Untitled Note"
            firstSentence.length <= 50 -> firstSentence
            else -> firstSentence.substring(0, 47) + "..."
        }
    }
}
