/*
 * Picks a note category by counting keyword hits in lowercased, whitespace-split text against four
 * fixed keyword sets. Meeting phrases are counted separately by substring search, and a category
 * is chosen only when it strictly leads.
 */
package online.dortetor.transcriber.ui.notes

object BasicNoteCategoryClassifier {

    private val technicalKeywords = setOf(
        "code", "programming", "debug", "api", "database", "server",
        "function", "variable", "class", "method", "algorithm",
        "syntax", "framework", "library", "git", "commit", "branch",
        "merge", "repository", "docker", "kubernetes", "sql", "json",
        "http", "rest", "graphql", "microservice", "deployment"
    )

    private val creativeKeywords = setOf(
        "story", "poem", "creative", "art", "music", "design",
        "write", "writing", "idea", "inspiration", "brainstorm",
        "concept", "vision", "imagine", "novel", "character",
        "plot", "dialogue", "narrative", "theme", "sketch", "drawing",
        "painting", "illustration", "visual", "aesthetic"
    )

    private val meetingKeywords = setOf(
        "meeting", "discussion", "agenda", "action item", "follow up",
        "decision", "team", "attendees", "notes", "minutes",
        "presentation", "review", "project", "deadline", "milestone",
        "deliverable", "timeline", "scope"
    )

    private val personalKeywords = setOf(
        "personal", "life", "family", "friend", "relationship", "health", "fitness", "exercise", "diet", "nutrition",
        "wellness", "mindfulness", "vacation", "travel", "adventure", "experience", "memory", "hobby"
    )

    fun classifyContent(content: String): NoteCategory {
        // Lowercasing makes every keyword match case-insensitive, since all keywords are
        // lowercase.
        val text = content.lowercase()
        // Multi-word keywords such as "action item" are matched as phrases in the text. Punctuation
        // attached to a single word prevents its match. Empty content gives UNKNOWN.
        val words = text.split(Regex("\\s+"))

        val technicalScore = words.count { it in technicalKeywords }
        val creativeScore = words.count { it in creativeKeywords }
        // Split words never contain spaces, so "action item" and "follow up" count only through
        // the second term. Each phrase adds at most 1 however often it appears, and it also
        // matches as a substring of a longer word.
        val meetingScore = words.count { it in meetingKeywords } + meetingKeywords.count { ' ' in it && it in text }
        val personalScore = words.count { it in personalKeywords }

        // Technical, creative and meeting each need a strict lead over all three others; otherwise
        // any personal hit wins. So technical 2, creative 2 and personal 1 gives PERSONAL, while a
        // tie with no personal word gives UNKNOWN.
        return when {
            technicalScore > creativeScore &&
                    technicalScore > meetingScore &&
                    technicalScore > personalScore -> NoteCategory.TECHNICAL
            creativeScore > technicalScore &&
                    creativeScore > meetingScore &&
                    creativeScore > personalScore -> NoteCategory.CREATIVE
            meetingScore > technicalScore &&
                    meetingScore > creativeScore &&
                    meetingScore > personalScore -> NoteCategory.MEETING
            personalScore > 0 -> NoteCategory.PERSONAL
            else -> NoteCategory.UNKNOWN
        }
    }
}
