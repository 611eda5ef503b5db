/*
 * Assigns a NoteCategory to free-text note content by running three heuristic scorers and picking
 * the highest weighted total. classifyNote drives the flow on Dispatchers.IO: it cleans the text
 * with preprocessContent, asks the ML Kit language identifier for a language code that is only
 * logged, then scores keyword hits on the cleaned text and sentence patterns and layout on the
 * original text. combineScores merges the three per-category maps with fixed weights, and the
 * largest value wins. Each instance holds one language identifier client, which close releases.
 */
package online.dortetor.transcriber.ui.notes

import com.google.android.gms.tasks.Task
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class NoteCategoryClassifier {
    
    /**
     * Created once per classifier instance at construction; every identifyLanguage call goes
     * through it, and close shuts it down.
     */
    private val languageIdentifier: LanguageIdentifier = LanguageIdentification.getClient()
    
    /**
     * The keyword sets are shared by all instances; a word may sit in more than one set, such as
     * review and goal in both the meeting and personal lists, and then it raises the score of each
     * of those categories.
     */
    companion object {
        // Keywords for different categories
        private val technicalKeywords = setOf(
            "code", "programming", "debug", "api", "database", "server", "function", "variable", "class", "method",
            "algorithm", "syntax", "framework", "library", "git", "commit", "branch", "merge", "repository",
            "docker", "kubernetes", "sql", "json", "http", "rest", "graphql", "microservice", "deployment",
            "testing", "unit test", "integration", "ci/cd", "devops", "cloud", "aws", "azure", "gcp",
            "backend", "frontend", "fullstack", "software", "architecture", "pattern", "design pattern",
            "refactor", "optimization", "performance", "scalability", "security", "authentication", "authorization",
            "encryption", "ssl", "tls", "oauth", "jwt", "token", "session", "cache", "redis", "mongodb",
            "postgresql", "mysql", "nosql", "react", "angular", "vue", "javascript", "typescript", "python",
            "java", "kotlin", "swift", "rust", "go", "c++", "c#", "php"
        )
        
        private val creativeKeywords = setOf(
            "story", "poem", "creative", "art", "music", "design", "write", "writing", "idea", "inspiration",
            "brainstorm", "concept", "vision", "imagine", "novel", "character", "plot", "dialogue", "narrative",
            "theme", "metaphor", "symbol", "imagery", "style", "tone", "mood", "sketch", "drawing", "painting",
            "illustration", "visual", "aesthetic", "composition", "color", "texture", "form", "shape", "balance",
            "rhythm", "melody", "harmony", "chord", "beat", "tempo", "lyric", "verse", "chorus", "song",
            "album", "track", "creative writing", "fiction", "poetry", "screenplay", "script", "storyboard",
            "wireframe", "prototype", "mockup", "brand", "logo", "typography", "layout", "ui", "ux",
            "user experience", "photography", "video", "film", "animation", "multimedia"
        )
        
        private val meetingKeywords = setOf(
            "meeting", "discussion", "agenda", "action item", "follow up", "decision", "team", "attendees",
            "notes", "minutes", "presentation", "review", "project", "deadline", "milestone", "deliverable",
            "timeline", "scope", "budget", "resource", "stakeholder", "client", "customer", "user",
            "requirement", "specification", "goal", "objective", "target", "kpi", "strategy", "plan",
            "roadmap", "proposal", "pitch", "demo", "feedback", "assessment", "evaluation", "report",
            "summary", "conference", "workshop", "seminar", "training", "onboarding", "standup",
            "retrospective", "sprint", "scrum", "agile", "kanban", "collaboration", "coordination",
            "communication", "alignment", "sync", "update", "status", "progress", "issue", "risk",
            "escalation", "resolution", "approval", "sign off"
        )
        
        private val personalKeywords = setOf(
            "personal", "life", "family", "friend", "relationship", "health", "fitness", "exercise",
            "diet", "nutrition", "wellness", "mindfulness", "meditation", "reflection", "journal",
            "diary", "thought", "feeling", "emotion", "mood", "stress", "anxiety", "happiness",
            "joy", "love", "hobby", "interest", "passion", "goal", "dream", "vacation", "travel",
            "adventure", "experience", "memory", "shopping", "purchase", "buy", "recommendation",
            "review", "book", "movie", "tv", "show", "game", "entertainment", "recipe", "cooking",
            "food", "restaurant", "meal", "dinner", "home", "apartment", "house", "garden", "decor",
            "renovation", "pet", "dog", "cat", "care", "vet", "grooming", "birthday", "anniversary",
            "celebration", "holiday", "party", "self-improvement", "learning", "skill", "course",
            "education"
        )
    }
    
    /**
     * Calculate keyword score for each category
     */
    private fun calculateKeywordScores(content: String): Map<NoteCategory, Double> {
        // The tokens come from text that is already cleaned and are deduplicated into a set, so
        // single-word keywords are found by set lookup.
        val words = content.split("\\s+".toRegex()).toSet()

        // Each score is the number of distinct keywords found, so a keyword repeated many times
        // still adds only 1.
        val technicalMatches = countKeywordMatches(words, content, technicalKeywords)
        val creativeMatches = countKeywordMatches(words, content, creativeKeywords)
        val meetingMatches = countKeywordMatches(words, content, meetingKeywords)
        val personalMatches = countKeywordMatches(words, content, personalKeywords)

        return mapOf(
            NoteCategory.TECHNICAL to technicalMatches,
            NoteCategory.CREATIVE to creativeMatches,
            NoteCategory.MEETING to meetingMatches,
            NoteCategory.PERSONAL to personalMatches
        )
    }
    
    /**
     * Count keywords found as single words or as phrases in the cleaned text
     */
    private fun countKeywordMatches(words: Set<String>, content: String, keywords: Set<String>): Double {
        // Padding with spaces lets a phrase match at the very start or end while still requiring
        // whole-word edges; the keyword is cleaned the same way, so for a note saying set up ci/cd
        // the cleaned text set up ci cd, padded, contains ci cd with spaces around it and that
        // keyword counts.
        val padded = " $content "
        return keywords.count { it in words || padded.contains(" ${preprocessContent(it)} ") }.toDouble()
    }
    
    /**
     * Calculate semantic score based on content patterns
     */
    private fun calculateSemanticScore(content: String): Map<NoteCategory, Double> {
        // Sentences end at any run of dots, exclamation or question marks, and blank pieces are
        // dropped, so text without such punctuation is one sentence.
        val sentences = content.split("[.!?]+".toRegex()).filter { it.trim().isNotEmpty() }
        
        var technicalScore = 0.0
        var creativeScore = 0.0
        var meetingScore = 0.0
        var personalScore = 0.0
        
        // Each rule adds its weight at most once per sentence however often it matches, so these
        // scores grow with the number of sentences that hit a pattern.
        sentences.forEach { sentence ->
            val lowerSentence = sentence.lowercase()
            
            // Technical patterns
            if (lowerSentence.contains(Regex("(implement|develop|build|create|fix|debug|test|deploy)"))) {
                // The alternatives above have no word boundaries, so they also match inside longer
                // words, such as test inside testing; create is in the creative rule too, so one
                // sentence containing create adds 1.5 to both scores.
                technicalScore += 1.5
            }
            if (lowerSentence.contains(Regex("\\b(function|method|class|variable|array|object)\\b"))) {
                technicalScore += 1.0
            }
            
            // Creative patterns
            if (lowerSentence.contains(Regex("(imagine|create|design|visualize|inspire|artistic)"))) {
                creativeScore += 1.5
            }
            if (lowerSentence.contains(Regex("(beautiful|aesthetic|creative|original|unique)"))) {
                creativeScore += 1.0
            }
            
            // Meeting patterns
            if (lowerSentence.contains(Regex("(discuss|decide|agree|assign|delegate|schedule)"))) {
                meetingScore += 1.5
            }
            if (lowerSentence.contains(Regex("(team|everyone|we should|next steps|action)"))) {
                meetingScore += 1.0
            }
            
            // Personal patterns
            if (lowerSentence.contains(Regex("\\b(i|me|my|myself)\\b")) && 
                lowerSentence.contains(Regex("(feel|think|believe|remember|want|need)"))) {
                // The pronoun test and the verb test must both pass in the same sentence: i think
                // scores 1.5, while think without a first-person pronoun scores nothing here.
                personalScore += 1.5
            }
            if (lowerSentence.contains(Regex("(family|friends|home|personal|life)"))) {
                personalScore += 1.0
            }
        }
        
        return mapOf(
            NoteCategory.TECHNICAL to technicalScore,
            NoteCategory.CREATIVE to creativeScore,
            NoteCategory.MEETING to meetingScore,
            NoteCategory.PERSONAL to personalScore
        )
    }
    
    /**
     * Calculate structural score based on content structure
     */
    private fun calculateStructuralScore(content: String): Map<NoteCategory, Double> {
        // Blank lines are dropped before counting, so empty lines between paragraphs do not lower
        // the average words per line.
        val lines = content.split("\n").filter { it.trim().isNotEmpty() }
        val wordCount = content.split("\\s+".toRegex()).size
        // One brace, parenthesis or semicolon anywhere is enough, so a single parenthetical remark
        // in prose also gives technical 2.0.
        val hasCodeSyntax = content.contains(Regex("[{}();]"))
        val hasComments = content.contains("//") || content.contains("/*")
        // Requires at least three lines that, after trimming, start with a dash or with digits
        // followed by a dot, such as 1. or 12.
        val hasLists = lines.count { it.trim().startsWith("-") || it.trim().matches(Regex("^\\d+\\..*")) } > 2

        // Technical indicators
        val technicalScore = if (hasCodeSyntax || hasComments) 2.0 else 0.0

        // Long-form content might be creative
        val avgWordsPerLine = if (lines.isEmpty()) 0.0 else wordCount.toDouble() / lines.size
        // A note of 64 words on 4 non-empty lines averages 16 and gets creative 1.0 and personal
        // 0.5; 60 words on 4 lines averages exactly 15 and gets neither.
        var creativeScore = if (avgWordsPerLine > 15) 1.0 else 0.0

        // Meeting notes often have lists
        var meetingScore = if (hasLists) 1.5 else 0.0

        // Personal notes tend to be more narrative
        var personalScore = if (avgWordsPerLine > 15) 0.5 else 0.0

        // Questions might indicate personal reflection
        val questionCount = content.count { it == '?' }
        // Three or more question marks anywhere in the note add 1.0.
        if (questionCount > 2) personalScore += 1.0

        return mapOf(
            NoteCategory.TECHNICAL to technicalScore,
            NoteCategory.CREATIVE to creativeScore,
            NoteCategory.MEETING to meetingScore,
            NoteCategory.PERSONAL to personalScore
        )
    }
    
    /**
     * Combine all scores into a weighted score per category
     */
    private fun combineScores(
        keywordScores: Map<NoteCategory, Double>,
        semanticScores: Map<NoteCategory, Double>,
        structuralScores: Map<NoteCategory, Double>
    ): Map<NoteCategory, Double> {
        // UNKNOWN is left out, so it never competes in classifyNote; the map keeps enum order,
        // TECHNICAL, CREATIVE, PERSONAL, MEETING, which decides ties later.
        val categories = NoteCategory.entries.filter { it != NoteCategory.UNKNOWN }
        val finalScores = mutableMapOf<NoteCategory, Double>()
        
        categories.forEach { category ->
            val keywordWeight = 0.4
            val semanticWeight = 0.4
            val structuralWeight = 0.2
            
            // A missing entry counts as 0.0. Example: keyword 3, semantic 2.5 and structural 2.0
            // give 1.2 + 1.0 + 0.4 = 2.6.
            val finalScore = (keywordScores[category] ?: 0.0) * keywordWeight +
                           (semanticScores[category] ?: 0.0) * semanticWeight +
                           (structuralScores[category] ?: 0.0) * structuralWeight
            
            finalScores[category] = finalScore
        }
        
        return finalScores
    }
    
    /**
     * Identify the language of the content
     */
    private suspend fun identifyLanguage(content: String): String {
        // Turns the ML Kit Task callbacks into a suspend call; on failure it resumes with en
        // instead of throwing, so identification errors never reach the catch in classifyNote.
        return suspendCoroutine { continuation ->
            languageIdentifier.identifyLanguage(content)
                .addOnSuccessListener { languageCode ->
                    continuation.resume(languageCode)
                }
                .addOnFailureListener { exception ->
                    Timber.w(exception, "Language identification failed, defaulting to 'en'")
                    continuation.resume("en")
                }
        }
    }
    
    /**
     * Preprocess content for analysis
     */
    private fun preprocessContent(content: String): String {
        // Every character other than ASCII letters, digits and whitespace, including accented
        // letters and all punctuation, becomes a space, so c/o becomes c o; keywords pass through
        // this same function before phrase matching.
        return content
            .lowercase()
            .replace(Regex("[^a-zA-Z0-9\\s]"), " ") // Remove special characters
            .replace(Regex("\\s+"), " ") // Normalize whitespace
            .trim()
    }
    
    
    /**
     * Classify a note's content and return the most appropriate category
     */
    suspend fun classifyNote(content: String): NoteCategory = withContext(Dispatchers.IO) {
        // Blank input skips language identification and scoring entirely.
        if (content.isBlank()) {
            return@withContext NoteCategory.UNKNOWN
        }
        
        try {
            // Preprocess content
            val cleanContent = preprocessContent(content)
            
            // Identify language
            val language = identifyLanguage(cleanContent)
            Timber.d("Identified language: $language for content classification")
            
            // Calculate scores
            val keywordScores = calculateKeywordScores(cleanContent)
            val semanticScores = calculateSemanticScore(content)
            // The keyword scorer gets the preprocessed text. The semantic and structural scorers
            // get the original note, with its newlines and punctuation.
            val structuralScores = calculateStructuralScore(content)
            
            // Combine scores
            val finalScores = combineScores(keywordScores, semanticScores, structuralScores)
            
            // Return category with highest score
            val bestCategory = finalScores.maxByOrNull { it.value }?.key ?: NoteCategory.UNKNOWN
            
            Timber.d("Note classified as: $bestCategory with scores: $finalScores")
            // maxByOrNull keeps the first of equal maxima, so a note matching nothing scores 0.0
            // everywhere and comes back as TECHNICAL; UNKNOWN comes only from blank input or an
            // exception.
            return@withContext bestCategory
            
        } catch (e: Exception) {
            // Any exception thrown during preprocessing or scoring is logged and mapped to UNKNOWN
            // rather than passed to the caller.
            Timber.e(e, "Error classifying note content")
            return@withContext NoteCategory.UNKNOWN
        }
    }
    
    /**
     * Classify multiple notes in batch
     */
    suspend fun classifyNotes(notes: List<String>): List<NoteCategory> = withContext(Dispatchers.IO) {
        // Notes are classified one after another, and the result has the same size and order as
        // the input; blank entries yield UNKNOWN.
        notes.map { content ->
            classifyNote(content)
        }
    }
    
    /**
     * Clean up resources
     */
    fun close() {
        // Releases the identifier client held by this instance; call it once the classifier is no
        // longer needed.
        languageIdentifier.close()
    }
}

/**
 * Suspends until the Task completes, then resumes with its exception if one was set and otherwise
 * with its result.
 */
private suspend fun <T> Task<T>.await(): T = suspendCoroutine { cont ->
    addOnCompleteListener { task ->
        if (task.exception != null) {
            cont.resumeWithException(task.exception!!)
        } else {
            cont.resume(task.result)
        }
    }
}
