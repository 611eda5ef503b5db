/*
 * Turns a transcription string into a NoteSummaryData by combining ML Kit language identification
 * with keyword and regex heuristics for the summary, key points, action items, tags, topics and
 * importance. summarizeNotes initializes on first use: initialize pre-warms the identifier and
 * sets isInitialized. The analysis steps then run one after another on the IO dispatcher.
 * Importance is computed from the key points and action items produced earlier, so those steps
 * must run first. Exceptions thrown inside initialize and summarizeNotes are caught and returned
 * as MLKitResult.Error, and release closes the identifier.
 */
package online.dortetor.transcriber.mlkit

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.Locale

/**
 * MLKit Note Summarizer for generating intelligent summaries from transcribed content.
 * Provides extractive summarization, keyword extraction, and action item identification.
 */
class MLKitNoteSummarizer(private val context: Context) {

    /**
     * Set only after the pre-warm call succeeds; summarizeNotes reads it to decide whether to run
     * initialize first.
     */
    private var isInitialized = false

    /**
     * Created on first access, which is normally the pre-warm call in initialize.
     */
    private val languageIdentifier: LanguageIdentifier by lazy {
        LanguageIdentification.getClient()
    }

    /**
     * Initialize MLKit components for note summarization.
     */
    suspend fun initialize(): MLKitResult<Unit> = withContext(Dispatchers.IO) {
        // Tasks.await blocks the current thread until the task finishes, which is why this runs on
        // Dispatchers.IO; any exception from the task marks initialization as failed.
        try {
            // Pre-warm language identifier
            Tasks.await(languageIdentifier.identifyLanguage("test"))

            isInitialized = true
            Timber.d("MLKit Note Summarizer initialized successfully")
            MLKitResult.Success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "Failed to initialize MLKit Note Summarizer")
            MLKitResult.Error("Initialization failed: ${e.message}")
        }
    }

    /**
     * Generate comprehensive summary from transcribed text.
     */
    suspend fun summarizeNotes(
        transcriptionContent: String,
        extractionMode: SummaryExtractionMode = SummaryExtractionMode.COMPREHENSIVE
    ): MLKitResult<NoteSummaryData> = withContext(Dispatchers.IO) {

        if (!isInitialized) {
            val initResult = initialize()
            // An initialization failure ends summarization and passes the initialization error
            // message through unchanged.
            if (initResult is MLKitResult.Error) return@withContext initResult
        }

        // This check comes after initialization, so even blank input triggers the pre-warm call.
        if (transcriptionContent.isBlank()) {
            return@withContext MLKitResult.Error("Transcription content is empty")
        }

        try {
            // The timer covers language detection and every extraction step, but not
            // initialization.
            val startTime = System.currentTimeMillis()

            // Detect language
            val detectedLanguage = detectLanguage(transcriptionContent)

            // Generate MLKit summary
            val generatedSummary = generateMLKitSummary(transcriptionContent)

            // Extract key points
            val keyPoints = extractKeyPoints(transcriptionContent)

            // Extract action items
            val actionItems = extractActionItems(transcriptionContent)

            // Assess importance
            val importance = assessImportance(transcriptionContent, keyPoints, actionItems)

            // Generate suggested tags
            val suggestedTags = generateSuggestedTags(transcriptionContent, keyPoints)

            // Extract main topics
            val mainTopics = extractMainTopics(transcriptionContent)

            val processingTime = System.currentTimeMillis() - startTime

            // The performance flag compares the measured time with 2000 ms, so a run of 1500 ms
            // gives true and a run of 2500 ms gives false.
            val summaryData = NoteSummaryData(
                originalText = transcriptionContent,
                summary = generatedSummary,
                keyPoints = keyPoints,
                actionItems = actionItems,
                suggestedTags = suggestedTags,
                mainTopics = mainTopics,
                detectedLanguage = detectedLanguage,
                importance = importance,
                processingTimeMs = processingTime,
                extractionMode = extractionMode,
                meetsPerformanceTarget = processingTime <= 2000 // Enhanced if <= 2 seconds
            )

            Timber.d("Note summarization completed in ${processingTime}ms")
            MLKitResult.Success(summaryData)

        } catch (e: Exception) {
            Timber.e(e, "Error during note summarization")
            MLKitResult.Error("Note summarization failed: ${e.message}")
        }
    }

    /**
     * Generate MLKit-enhanced summary.
     */
    private suspend fun generateMLKitSummary(text: String): String = withContext(Dispatchers.IO) {
        // Use intelligent summarization algorithm
        generateIntelligentSummary(text)
    }

    /**
     * Extract key points from the text.
     */
    private fun extractKeyPoints(content: String): List<String> {
        // Runs of terminal punctuation split the text, so "Wait... really?!" yields "Wait",
        // "really" and an empty piece after trimming; decimals such as "3.5" are split too, and
        // only fragments longer than 20 characters are kept.
        val sentences = content.split(Regex("[.!?]+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.length > 20 }

        // Matching is by substring, so "key" also matches "monkey". For example, "The key item is
        // due in 2 days" scores 3 for "key" plus 1 for the digit, giving 4. The sort is stable, so
        // equal scores keep text order, and at most three sentences are returned.
        return sentences
            .sortedByDescending { sentence ->
                // Score based on importance indicators
                var score = 0
                if (sentence.contains("important", ignoreCase = true) ||
                    sentence.contains("key", ignoreCase = true)) score += 3
                if (sentence.contains("decided", ignoreCase = true) ||
                    sentence.contains("conclusion", ignoreCase = true)) score += 2
                if (sentence.contains("?")) score += 1
                if (sentence.contains(Regex("\\d+"))) score += 1
                score
            }
            .take(3)
    }

    /**
     * Extract action items from content.
     */
    private fun extractActionItems(content: String): List<ActionItem> {
        // Unlike key point extraction, there is no length filter, so even very short sentences can
        // become action items.
        val sentences = content.split(Regex("[.!?]+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        // Sentences are kept in text order and the first three matches are returned. Each item is
        // typed TASK. Its priority is HIGH when "urgent" appears anywhere in the sentence, and
        // MEDIUM otherwise.
        return sentences
            .filter { sentence ->
                Regex("\\b(need to|should|must|please|remember|don't forget)\\b", RegexOption.IGNORE_CASE)
                    .containsMatchIn(sentence)
            }
            .map { task ->
                ActionItem(
                    text = task,
                    type = ActionType.TASK,
                    priority = if (task.contains("urgent", true)) ActionPriority.HIGH else ActionPriority.MEDIUM,
                    hasDeadline = containsTimeReference(task)
                )
            }
            .take(3)
    }

    private fun containsTimeReference(text: String): Boolean {
        // Any listed word counts as a deadline, including the common word "by". Numeric dates such
        // as "12/05/2024" or "1-2-24" match the second pattern.
        return Regex("\\b(by|before|until|deadline|due|today|tomorrow|next week|this week)\\b", RegexOption.IGNORE_CASE)
            .containsMatchIn(text) ||
               text.contains(Regex("\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4}")) // date patterns
    }

    /**
     * Find the most frequent significant word as the main topic.
     */
    private fun extractMainTopic(text: String): String {
        // Words are split on whitespace only, so punctuation stays attached; "project." fails the
        // letters-only filter and is not counted.
        val words = text.lowercase(Locale.getDefault()).split(Regex("\\s+"))
        val wordFreq = words
            .filter { it.length > 3 && it !in setOf("the", "and", "or", "but", "in", "on", "at", "to", "for", "of", "with", "by", "is", "are", "was", "were", "a", "an", "this", "that", "these", "those", "i", "you", "we", "they", "he", "she", "it") }
            .filter { it.matches(Regex("^[a-z]+$")) }
            .groupingBy { it }
            .eachCount()

        // eachCount keeps first-seen order, and maxByOrNull returns the first maximum, so ties go
        // to the word that appears earliest. For example, "alpha beta alpha" gives "Alpha". With
        // no qualifying words, the result is "general topics".
        return wordFreq.maxByOrNull { it.value }?.key?.replaceFirstChar { it.uppercase() } ?: "general topics"
    }

    private fun extractMainTopics(text: String): List<String> {
        val topics = mutableListOf<String>()
        // Matching is by substring, so "reviewed" adds Review and "updates" adds Update; topics
        // appear in this fixed order.
        val lowerText = text.lowercase()

        if (lowerText.contains("meeting")) topics.add("Meeting")
        if (lowerText.contains("project")) topics.add("Project")
        if (lowerText.contains("decision")) topics.add("Decision")
        if (lowerText.contains("review")) topics.add("Review")
        if (lowerText.contains("update")) topics.add("Update")

        // When no keyword matches, a single default topic is returned so the list is never empty.
        return topics.ifEmpty { listOf("General Discussion") }
    }

    /**
     * Generate a summary based on word count and sentence scoring.
     */
    private fun generateIntelligentSummary(text: String): String {
        // Splitting on whitespace picks the branch: under 30 words, under 100 words, or longer;
        // leading whitespace adds one empty token to the count.
        val wordCount = text.split(Regex("\\s+")).size
        val sentences = text.split(Regex("[.!?]+")).filter { it.trim().isNotEmpty() }

        return when {
            // For example, a 20-word note of 150 characters becomes "Brief note: " plus its first
            // 100 characters and "...".
            wordCount < 30 -> {
                // Very short notes - return first part
                "Brief note: ${text.take(100)}${if (text.length > 100) "..." else ""}"
            }
            wordCount < 100 -> {
                // Short notes - extract main topic
                val mainTopic = extractMainTopic(text)
                // The first sentence is capped at 80 characters, and "..." is appended whether or
                // not anything was cut.
                val firstSentence = sentences.firstOrNull()?.trim()?.take(80) ?: ""
                "Summary: $firstSentence... (Topic: $mainTopic)"
            }
            else -> {
                // Longer notes - intelligent extraction
                val mainTopic = extractMainTopic(text)
                // This scoring differs from extractKeyPoints: it adds "main" and a bonus for
                // sentences over 50 characters, and ignores digits and question marks. Sentences
                // are ranked untrimmed.
                val importantSentences = sentences
                    .sortedByDescending { sentence ->
                        var score = 0
                        if (sentence.contains("important", ignoreCase = true)) score += 3
                        if (sentence.contains("key", ignoreCase = true) ||
                            sentence.contains("main", ignoreCase = true)) score += 2
                        if (sentence.contains("decided", ignoreCase = true) ||
                            sentence.contains("conclusion", ignoreCase = true)) score += 2
                        if (sentence.length > 50) score += 1
                        score
                    }
                    .take(2)

                // Each of the up to two sentences is trimmed and cut to 60 characters, then "..."
                // is appended even if it was shorter.
                val summary = importantSentences.joinToString(" ") { it.trim().take(60) + "..." }
                "Summary ($mainTopic): $summary"
            }
        }
    }

    /**
     * Fallback summary; delegates to the intelligent summary.
     */
    private fun generateFallbackSummary(text: String): String {
        return generateIntelligentSummary(text)
    }

    /**
     * Generate suggested tags based on content analysis.
     */
    private fun generateSuggestedTags(content: String, keyPoints: List<String>): List<String> {
        // Tags are checked in a fixed order and only the first three matches are kept, so "note"
        // is dropped whenever three earlier tags already matched.
        val tags = mutableListOf<String>()

        // Add tags based on content analysis
        if (content.contains("meeting", ignoreCase = true)) tags.add("meeting")
        if (content.contains("project", ignoreCase = true)) tags.add("project")
        if (content.contains("urgent", ignoreCase = true)) tags.add("urgent")
        if (content.contains("decision", ignoreCase = true)) tags.add("decision")
        if (content.contains("task", ignoreCase = true)) tags.add("task")
        if (content.contains("note", ignoreCase = true)) tags.add("note")

        return tags.take(3)
    }

    /**
     * Assess importance level based on content analysis.
     */
    private fun assessImportance(
        content: String,
        keyPoints: List<String>,
        actionItems: List<ActionItem>
    ): NoteImportance {
        val urgentKeywords = listOf("urgent", "asap", "critical", "important", "emergency")

        // An urgent word anywhere in the whole content counts, not only inside action items.
        val hasUrgentKeywords = urgentKeywords.any { content.contains(it, ignoreCase = true) }
        val hasHighPriorityItems = actionItems.any { it.priority == ActionPriority.HIGH }
        val hasDeadlines = actionItems.any { it.hasDeadline }

        return when {
            // The high-priority flag and the deadline flag may come from different action items.
            hasUrgentKeywords || (hasHighPriorityItems && hasDeadlines) -> NoteImportance.HIGH
            // For example, three "should" sentences with no urgent words produce three items,
            // giving MEDIUM.
            hasHighPriorityItems || actionItems.size > 2 || keyPoints.size > 3 -> NoteImportance.MEDIUM
            else -> NoteImportance.LOW
        }
    }

    /**
     * Detect language of the content.
     */
    private suspend fun detectLanguage(text: String): String = withContext(Dispatchers.IO) {
        try {
            val languageCode = Tasks.await(languageIdentifier.identifyLanguage(text))
            // Both an undetermined result and any failure fall back to "en", so language detection
            // never makes summarization fail.
            if (languageCode == "und") {
                // "und" means undetermined, default to English
                "en"
            } else {
                languageCode
            }
        } catch (e: Exception) {
            Timber.w(e, "Language detection failed, defaulting to English")
            "en"
        }
    }

    /**
     * Release resources.
     */
    fun release() {
        try {
            // Reading the lazy property here creates the client if it was never used, then closes
            // it; errors are only logged.
            languageIdentifier.close()
            Timber.d("MLKit Note Summarizer released")
        } catch (e: Exception) {
            Timber.w(e, "Error releasing MLKit Note Summarizer")
        }
    }
}
