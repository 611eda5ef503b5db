package online.dortetor.transcriber.sharing

import android.content.Context
import androidx.collection.LruCache
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.analytics.AnalyticsManager
import timber.log.Timber

/**
 * Smart Sharing Service - Main orchestrator for smart sharing suggestions
 */
class SmartSharingService(
    private val context: Context,
    private val shareHistoryManager: ShareHistoryManager,
    private val contentTypeDetector: ContentTypeDetector,
    private val platformDetector: PlatformDetector,
    private val preferencesManager: SharingPreferencesManager
) {
    /**
     * Holds up to 50 result lists, evicting the least recently used. Each maxSuggestions value is
     * cached separately.
     */
    private val suggestionCache = LruCache<String, List<SmartSuggestion>>(50)
    private val cacheMutex = Mutex()

    // Created lazily on first use
    private val analyticsManager by lazy {
        // Obtained only when tracking first runs, not when the service is built.
        AnalyticsManager.getInstance(context)
    }

    /**
     * Get smart sharing suggestions for the given content
     * @param content The content to be shared (transcription text, summary, etc.)
     * @param maxSuggestions Maximum number of suggestions to return
     * @return List of smart suggestions with reasoning
     */
    suspend fun getSmartSuggestions(
        content: String,
        maxSuggestions: Int = 5
    ): List<SmartSuggestion> = withContext(Dispatchers.Default) {

        // Check cache first (with thread safety)
        val cacheKey = getCacheKey(content, maxSuggestions)
        // The lock covers only the lookup. Concurrent calls with the same key can each compute
        // results, and the later put replaces the earlier one.
        cacheMutex.withLock {
            suggestionCache.get(cacheKey)?.let { cached ->
                Timber.d("Returning cached suggestions for content (${cached.size} items)")
                return@withContext cached
            }
        }

        try {
            // Step 1: Detect content type
            val contentAnalysis = contentTypeDetector.detectContentType(content)
            Timber.d("Content analysis: ${contentAnalysis.type} (${contentAnalysis.confidence})")

            // Step 2: Get base suggestions from different sources
            val platformSuggestions = getPlatformSuggestionsForContent(contentAnalysis.type)
            // An app can appear in both lists and under several platforms. The merge below keeps
            // one entry per package: the fields of its highest-scoring entry, with the average
            // score. Scores of 9 and 5 give that entry a score of 7.
            val historyBasedSuggestions = getHistoryBasedSuggestions(contentAnalysis.type)

            // Step 3: Combine suggestions
            val allSuggestions = platformSuggestions + historyBasedSuggestions

            // Step 4: Apply contextual scoring and filtering
            val scoredSuggestions = applyContextualScoring(allSuggestions, contentAnalysis)

            // Step 5: Remove duplicates and sort by score
            val finalSuggestions = scoredSuggestions
                .groupBy { it.appInfo.packageName }
                .map { (_, suggestions) ->
                    // Keep the highest scoring suggestion for each app, with the average score
                    suggestions.maxByOrNull { it.score }!!.copy(
                        score = suggestions.sumOf { it.score } / suggestions.size
                    )
                }
                .sortedByDescending { it.score }
                .take(maxSuggestions)

            Timber.d("Generated ${finalSuggestions.size} smart suggestions with scores: ${finalSuggestions.map { "${it.appInfo.appName}(${it.score.toInt()})"}}")

            // Cache the results (with thread safety)
            cacheMutex.withLock {
                suggestionCache.put(cacheKey, finalSuggestions)
            }

            return@withContext finalSuggestions

        } catch (e: Exception) {
            Timber.e(e, "Failed to generate smart suggestions")
            return@withContext emptyList()
        }
    }

    /**
     * Get quick suggestions optimized for speed (fewer items, cached results)
     */
    suspend fun getQuickActionSuggestions(content: String): List<SmartSuggestion> {
        // Uses a different cache key from the default of 5, so results are not shared with full
        // requests.
        return getSmartSuggestions(content, maxSuggestions = 3)
    }

    /**
     * Record when a user successfully shares to a platform
     */
    fun recordSuccessfulShare(
        packageName: String,
        appName: String,
        contentType: ContentType
    ) {
        shareHistoryManager.recordShare(
            packageName = packageName,
            appName = appName,
            contentType = contentType
        )
    }

    /**
     * Get suggestions based on platforms suitable for the content type
     */
    private fun getPlatformSuggestionsForContent(contentType: ContentType): List<SmartSuggestion> {
        val targetPlatforms = when (contentType) {
            ContentType.TECHNICAL -> listOf(
                PlatformType.DEVELOPER_TOOLS to 1.0,
                PlatformType.DOCUMENTS to 0.8,
                PlatformType.EMAIL to 0.6
            )
            ContentType.CREATIVE -> listOf(
                PlatformType.DOCUMENTS to 1.0,
                PlatformType.SOCIAL_MEDIA to 0.8,
                PlatformType.EMAIL to 0.6
            )
            ContentType.SOCIAL -> listOf(
                PlatformType.SOCIAL_MEDIA to 1.0,
                PlatformType.MESSAGING to 0.8,
                PlatformType.DOCUMENTS to 0.4
            )
            ContentType.EMAIL -> listOf(
                PlatformType.EMAIL to 1.0,
                PlatformType.DOCUMENTS to 0.7,
                PlatformType.MESSAGING to 0.5
            )
            else -> listOf(
                PlatformType.DOCUMENTS to 0.8,
                PlatformType.MESSAGING to 0.7,
                PlatformType.EMAIL to 0.6
            )
        }

        // Base weights scale to a 0–10 range, so 0.8 becomes 8.0. Each app returned for a platform
        // yields its own entry, so an app listed under two platforms appears twice.
        return targetPlatforms.flatMap { (platform, baseScore) ->
            platformDetector.getSuggestedApps(platform).map { appInfo ->
                SmartSuggestion(
                    appInfo = appInfo,
                    score = baseScore * 10,
                    reason = "Good match for ${contentType.name.lowercase()} content",
                    suggestionType = SuggestionType.CONTENT_BASED
                )
            }
        }
    }

    /**
     * Get suggestions based on user's sharing history
     */
    private fun getHistoryBasedSuggestions(contentType: ContentType): List<SmartSuggestion> {
        val frequentDestinations = shareHistoryManager.getTopDestinations(
            limit = 8,
            contentType = contentType
        )

        // Rank decides frequency weight. Index 0 gives 8/8*5 = 5.0 and index 7 gives 0.625. With
        // recency (max 2.0) and time of day (max 3.0), a history score stays within 10.
        return frequentDestinations.mapIndexed { index, destination ->
            val frequencyScore = (8 - index) / 8.0 * 5
            val recencyBoost = getRecencyBoost(destination.lastUsed)
            val contextBoost = getTimeOfDayBoost(destination.hourlyUsage)

            SmartSuggestion(
                appInfo = AppInfo(
                    packageName = destination.packageName,
                    appName = destination.appName,
                    platformType = platformDetector.detectPlatformFromPackage(destination.packageName)
                ),
                score = frequencyScore + recencyBoost + contextBoost,
                reason = "You often share here (${destination.shareCount} times)",
                suggestionType = SuggestionType.USAGE_PATTERN
            )
        }
    }

    /**
     * Apply contextual scoring based on current context, user preferences, and content analysis
     */
    private suspend fun applyContextualScoring(
        suggestions: List<SmartSuggestion>,
        contentAnalysis: ContentTypeResult
    ): List<SmartSuggestion> {
        val availablePlatforms = platformDetector.getAvailableAppsByPlatform()
        // Read once so every suggestion in this pass uses the same hour.
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val prefs = preferencesManager.exportPreferences()

        return suggestions.mapNotNull { suggestion ->
            // Check if app is blocked
            if (preferencesManager.isAppBlocked(suggestion.appInfo.packageName)) {
                // Blocked apps are dropped before scoring, so they never reach the result even if
                // history favours them.
                return@mapNotNull null
            }

            var adjustedScore = suggestion.score

            // Apply user preference boosts
            adjustedScore += preferencesManager.getAppPriorityBoost(suggestion.appInfo.packageName)
            adjustedScore += preferencesManager.getContentTypeBoost(
                suggestion.appInfo.packageName,
                contentAnalysis.type
            )

            // Boost if the app is actually installed
            val platformApps = availablePlatforms[suggestion.appInfo.platformType]
            // The installed boost applies only when the package is listed under the same platform
            // type as the suggestion.
            if (platformApps?.any { it.packageName == suggestion.appInfo.packageName } == true) {
                adjustedScore += 2.0
            }

            // Time-aware boost only if enabled
            if (prefs.enableTimeAwareness) {
                // Hour 17 still counts as business hours, and hour 18 falls into the evening
                // branch. Hours 23 through 8 get no time boost.
                when {
                    // Business hours (9-18) - boost productivity apps
                    currentHour in 9..17 -> when (suggestion.appInfo.platformType) {
                        PlatformType.DEVELOPER_TOOLS -> adjustedScore += 1.5
                        PlatformType.EMAIL -> adjustedScore += 1.5
                        PlatformType.DOCUMENTS -> adjustedScore += 1.5
                        else -> {}
                    }
                    // Evening (18-22) - boost social/messaging
                    currentHour in 18..22 -> when (suggestion.appInfo.platformType) {
                        PlatformType.SOCIAL_MEDIA -> adjustedScore += 1.0
                        PlatformType.MESSAGING -> adjustedScore += 1.0
                        else -> {}
                    }
                }
            }

            // Content type confidence boost
            val confidenceBoost = contentAnalysis.confidence * 2.0
            // A confidence of 0.75 adds 1.5. The total is then clamped to 0–10, so boosts cannot
            // push a score past 10 or below 0.
            adjustedScore += confidenceBoost

            // Cap score at maximum
            adjustedScore = adjustedScore.coerceIn(0.0, 10.0)

            suggestion.copy(score = adjustedScore)
        }
    }

    /**
     * Get boost score based on how recently an app was used
     * @param lastUsed timestamp of last use in milliseconds
     * @return boost score (higher for more recent usage)
     */
    private fun getRecencyBoost(lastUsed: Long): Double {
        val current = System.currentTimeMillis()
        val dayMs = 24 * 60 * 60 * 1000L
        // Integer division truncates, so 23 hours ago counts as day 0 and gets the full 2.0 boost.
        // A future timestamp gives a negative count and also gets 2.0.
        val daysSinceLastUse = (current - lastUsed) / dayMs // ms to days

        return when {
            daysSinceLastUse < 1 -> 2.0 // Used today
            daysSinceLastUse < 7 -> 1.5 // Used this week
            daysSinceLastUse < 30 -> 1.0 // Used this month
            else -> 0.0 // Older than a month
        }
    }

    /**
     * Get boost score based on usage patterns at current time of day
     * @param hourlyUsage map of hour of day to usage count
     * @return boost score (higher for hours when app is commonly used)
     */
    private fun getTimeOfDayBoost(hourlyUsage: Map<Int, Int>): Double {
        // Hour in the device's default time zone, matching the keys of hourlyUsage.
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val totalUsage = hourlyUsage.values.sum()
        // An empty or all-zero map returns early, which avoids dividing by zero.
        if (totalUsage == 0) return 0.0

        val hourUsage = hourlyUsage[currentHour] ?: 0
        // Share of all recorded uses at this hour, scaled to at most 3.0. For example, 6 of 20
        // uses gives 0.9.
        return (hourUsage.toDouble() / totalUsage) * 3.0 // Convert to boost score
    }

    /**
     * Generate cache key for suggestion results
     */
    private fun getCacheKey(content: String, maxSuggestions: Int): String {
        val contentHash = content.hashCode().toString(16)
        // Include preferences version for cache invalidation when preferences change
        val prefsHash = preferencesManager.getPreferencesVersion()
        // The ranked share history is part of the key as well, so a share recorded through any
        // path is not answered from the cache.
        val historyHash = shareHistoryManager.getTopDestinations().hashCode()
        // The preferences version is part of the key, so after a change old entries are never
        // matched again and age out of the cache.
        return "${contentHash}_${maxSuggestions}_${prefsHash}_$historyHash"
    }

    /**
     * Track smart sharing usage and performance
     */
    fun trackSmartSharingUsed(
        noteId: String,
        analysisTimeMs: Long,
        suggestionsCount: Int,
        selectedSuggestion: String?
    ) {
        analyticsManager.logSmartSharingUsed(noteId, analysisTimeMs, suggestionsCount, selectedSuggestion)
    }

}
