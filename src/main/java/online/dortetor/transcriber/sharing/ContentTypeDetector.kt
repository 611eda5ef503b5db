package online.dortetor.transcriber.sharing

import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import timber.log.Timber

/**
 * Detects the content type of transcribed text using multiple analysis techniques
 * Provides confidence scoring and supports various content types
 */
class ContentTypeDetector {

    private val languageIdentifier: LanguageIdentifier by lazy {
        LanguageIdentification.getClient()
    }


    /**
     * Performs keyword-based content analysis
     * @param content The text content to analyze
     * @return Map of ContentType to confidence scores
     */
    private fun analyzeKeywords(content: String): Map<ContentType, Float> {
        val contentLower = content.lowercase()
        val scores = mutableMapOf<ContentType, Float>()

        // Technical content keywords
        val technicalKeywords = listOf(
            "function", "class", "method", "variable", "array", "object", "string", "boolean",
            "api", "http", "json", "xml", "database", "query", "sql", "code", "script",
            "error", "exception", "debug", "log", "console", "terminal", "command",
            "git", "commit", "branch", "merge", "pull", "push", "repository",
            "framework", "library", "dependency", "package", "module", "import",
            "server", "client", "backend", "frontend", "deployment", "config"
        )

        // Creative content keywords
        val creativeKeywords = listOf(
            "story", "narrative", "character", "plot", "scene", "chapter",
            "creative", "artistic", "design", "visual", "aesthetic", "style",
            "emotion", "feeling", "thought", "idea", "inspiration", "imagine",
            "beautiful", "amazing", "wonderful", "fantastic", "incredible",
            "journey", "adventure", "experience", "memory", "dream", "hope"
        )

        // Social content keywords
        val socialKeywords = listOf(
            "hashtag", "trending", "viral", "share", "like", "follow", "retweet",
            "post", "update", "status", "story", "dm", "mention", "tag",
            "lol", "omg", "btw", "imo", "fyi", "tbh", "smh"
        )

        // Calculate scores based on keyword presence
        val technicalCount = technicalKeywords.count { contentLower.contains(it) }
        val creativeCount = creativeKeywords.count { contentLower.contains(it) }
        val socialCount = socialKeywords.count { contentLower.contains(it) }

        // Splitting on whitespace always yields at least one element, so the divisions below never
        // divide by zero. Leading whitespace adds an empty first token to the count.
        val wordCount = content.split(Regex("\\s+")).size.toFloat()

        // Normalize scores based on content length and keyword presence
        scores[ContentType.TECHNICAL] = (technicalCount / wordCount * 10).coerceAtMost(1.0f)
        // Each keyword counts at most once, however often it appears, and matches as a substring
        // inside longer words. "story" is in both the creative and social lists, so it raises both
        // scores. Example: 2 creative hits in 20 words gives 2 / 20 * 10 = 1.0.
        scores[ContentType.CREATIVE] = (creativeCount / wordCount * 10).coerceAtMost(1.0f)
        // The factor is 15 instead of 10, so fewer social hits reach the cap. 2 hits in 30 words
        // gives 1.0.
        scores[ContentType.SOCIAL] = (socialCount / wordCount * 15).coerceAtMost(1.0f)

        return scores
    }

    /**
     * Performs structure-based analysis to identify content patterns
     * @param content The text content to analyze
     * @return Map of ContentType to confidence scores
     */
    private fun analyzeStructure(content: String): Map<ContentType, Float> {
        val scores = mutableMapOf<ContentType, Float>()
        val lines = content.lines()

        // Technical content patterns
        val codePatterns = listOf(
            Regex("^\\s*(function|class|interface|struct)\\s+\\w+"), // Function/class definitions
            Regex("^\\s*\\w+\\s*[=:]\\s*[{\\[]"), // Object/array assignments
            Regex("^\\s*[{}()\\[\\];]\\s*$"), // Standalone brackets/braces
            Regex("^\\s*//.*|/\\*.*\\*/|#.*"), // Comments
            Regex("\\b\\w+\\.\\w+\\(.*\\)"), // Method calls
            Regex("^\\s*import\\s+|^\\s*from\\s+.*import") // Import statements
        )

        // A line counts once even when several patterns match it. lines() returns at least one
        // line, so the ratio below never divides by zero.
        val codeLineCount = lines.count { line ->
            codePatterns.any { pattern -> pattern.containsMatchIn(line) }
        }

        // Email patterns
        val emailIndicators = listOf(
            content.startsWith("Subject:", ignoreCase = true) ||
            content.startsWith("Re:", ignoreCase = true),
            Regex("^(Dear|Hello|Hi)\\s+\\w+", RegexOption.MULTILINE).containsMatchIn(content),
            Regex("(Best regards|Sincerely|Thanks|Cheers)\\s*,\\s*$", RegexOption.MULTILINE).containsMatchIn(content)
        )

        // Calculate structure-based scores
        scores[ContentType.TECHNICAL] = (codeLineCount.toFloat() / lines.size).coerceAtMost(1.0f)

        // The indexes follow the list order above: 0 is the subject, 1 the greeting, 2 the
        // closing. The all-true case must be tested before the greeting-and-closing case, or a
        // full email would score only 0.7.
        val emailScore = when {
            emailIndicators.all { it } -> 0.9f  // Very high confidence with all indicators
            emailIndicators[1] && emailIndicators[2] -> 0.7f  // Greeting and closing without subject
            emailIndicators.none { it } -> 0.0f  // No confidence without indicators
            else -> 0.5f  // Medium confidence otherwise
        }
        scores[ContentType.EMAIL] = emailScore

        // Short content with social patterns
        if (content.split(Regex("\\s+")).size < 50 && Regex("[#@]\\w+").containsMatchIn(content)) {
            // SOCIAL is set here only for content under 50 words with a # or @ tag. Otherwise the
            // key is absent and is combined as 0.
            scores[ContentType.SOCIAL] = 0.8f
        }

        return scores
    }

    /**
     * Performs entity analysis using simple patterns
     * Detects URLs, email addresses and contact details
     * @param content The text content to analyze
     * @return Map of ContentType to confidence scores based on entities found
     */
    private fun analyzeEntitiesSimple(content: String): Map<ContentType, Float> {
        val scores = mutableMapOf<ContentType, Float>()

        // Count technical patterns
        val technicalPatterns = listOf(
            Regex("https?://[\\w\\-._~:/?#\\[\\]@!$&'()*+,;=%]+"), // URLs
            Regex("[\\w._%+-]+@[\\w.-]+\\.[A-Za-z]{2,}")          // Email addresses
        )

        val technicalMatches = technicalPatterns.sumOf { pattern ->
            pattern.findAll(content).count()
        }

        // Count contact/email patterns
        val contactPatterns = listOf(
            Regex("\\b(Mr|Mrs|Ms|Dr|Prof|Sir|Madam)\\.?\\s+[A-Z][a-z]+"), // Titles
            Regex("\\b\\d+\\s+[A-Z][a-z]+\\s+(Street|St|Avenue|Ave|Road|Rd|Drive|Dr)"), // Addresses
            Regex("(\\+?1?[\\s.-]?)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}") // Phone numbers
        )

        val contactMatches = contactPatterns.sumOf { pattern ->
            pattern.findAll(content).count()
        }

        // Calculate scores based on pattern frequency
        scores[ContentType.TECHNICAL] = (technicalMatches.toFloat() / 10).coerceAtMost(1.0f)
        // Title, address and phone matches feed EMAIL, and 5 matches reach the cap. URLs and email
        // addresses feed TECHNICAL instead, and need 10 matches to reach it.
        scores[ContentType.EMAIL] = (contactMatches.toFloat() / 5).coerceAtMost(1.0f)

        return scores
    }

    /**
     * Combines all analysis results to determine the final content type
     * @param content Original content
     * @param keywordScores Results from keyword analysis
     * @param structureScores Results from structure analysis
     * @param entityScores Results from entity analysis
     * @return ContentTypeResult with the detected type and confidence
     */
    private fun combineAnalysisResults(
        content: String,
        keywordScores: Map<ContentType, Float>,
        structureScores: Map<ContentType, Float>,
        entityScores: Map<ContentType, Float>
    ): ContentTypeResult {
        val combinedScores = mutableMapOf<ContentType, Float>()

        // Weight different analysis methods
        val keywordWeight = 0.5f
        val structureWeight = 0.3f
        // The weights sum to 1.0 and every input score is capped at 1.0, so combined scores stay
        // within 0..1. Example: 1.0 * 0.5 + 0.5 * 0.3 + 0.2 * 0.2 = 0.69.
        val entityWeight = 0.2f

        // Only these four types are scored. GENERAL comes only from the threshold fallback below.
        // Insertion order is kept, so on a tie maxByOrNull picks the earliest type, TECHNICAL
        // first.
        setOf(ContentType.TECHNICAL, ContentType.CREATIVE, ContentType.SOCIAL, ContentType.EMAIL).forEach { type ->
            val keywordScore = keywordScores[type] ?: 0f
            val structureScore = structureScores[type] ?: 0f
            val entityScore = entityScores[type] ?: 0f

            val combinedScore = (keywordScore * keywordWeight) +
                               (structureScore * structureWeight) +
                               (entityScore * entityWeight)

            combinedScores[type] = combinedScore
        }

        // Find the content type with highest confidence
        val bestType = combinedScores.maxByOrNull { it.value }

        // The reported confidence is the best score even when the type falls back to GENERAL.
        val confidence = bestType?.value ?: 0f
        val finalType = if (confidence >= MIN_CONFIDENCE_THRESHOLD) {
            bestType?.key ?: ContentType.GENERAL
        } else {
            ContentType.GENERAL
        }
        val analysisDetails = buildString {
            appendLine("Analysis breakdown:")
            combinedScores.forEach { (type, score) ->
                appendLine("  $type: ${(score * 100).toInt()}%")
            }
        }

        // The breakdown lists all four scored types, including when the result is GENERAL.
        return ContentTypeResult(finalType, confidence, analysisDetails)
    }

    /**
     * Closes resources used by the detector (ML Kit clients)
     */
    fun close() {
        // Always close to ensure resources are cleaned up
        try {
            languageIdentifier.close()
        } catch (e: Exception) {
            Timber.w(e, "Error closing ML Kit resources")
        }
    }

    companion object {
        /**
         * Keyword analysis alone can contribute at most 0.5, so a strong keyword match passes this
         * threshold without any other evidence.
         */
        private const val MIN_CONFIDENCE_THRESHOLD = 0.3f
        // Maximum content length for analysis
        private const val MAX_CONTENT_SIZE = 10_000
    }

    /**
     * Detects the content type of the given text using multiple analysis methods
     * @param content The text content to analyze
     * @return ContentTypeResult with detected type and confidence score
     */
    suspend fun detectContentType(content: String): ContentTypeResult {
        if (content.isBlank()) {
            return ContentTypeResult(ContentType.GENERAL, 0f, "Empty content")
        }

        // Truncate overly long content before analysis
        val validatedContent = if (content.length > MAX_CONTENT_SIZE) {
            Timber.w("Content size ${content.length} exceeds limit $MAX_CONTENT_SIZE, truncating for analysis")
            // The analyzed text is MAX_CONTENT_SIZE + 3 characters, because "..." is appended
            // after truncation.
            content.take(MAX_CONTENT_SIZE) + "..."
        } else {
            content
        }

        return try {
            // Perform multiple types of analysis
            val keywordScores = analyzeKeywords(validatedContent)
            val structureScores = analyzeStructure(validatedContent)
            val entityScores = analyzeEntitiesSimple(validatedContent)

            // Combine results and return final determination
            val result = combineAnalysisResults(
                validatedContent, keywordScores, structureScores, entityScores
            )

            Timber.d("Content type detected: ${result.type} (confidence: ${result.confidence})")
            result
        } catch (error: Exception) {
            Timber.e(error, "Failed to detect content type")
            // Any exception from the analyzers yields GENERAL with zero confidence instead of
            // propagating.
            ContentTypeResult(ContentType.GENERAL, 0f, "Analysis failed: ${error.message}")
        }
    }
}
