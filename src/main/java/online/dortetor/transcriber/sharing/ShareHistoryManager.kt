/*
 * Keeps per-app share counts, last-use times, hourly use and content types as one JSON list in
 * SharedPreferences, and ranks them to suggest quick share targets. Each change reads the whole
 * list from preferences, edits it, writes it back, then recomputes the top three by score into a
 * StateFlow. getTopDestinations reads that flow, not storage. The init block loads the stored list
 * at construction, so the flow is filled before any call. The score adds recency, capped frequency
 * and the share of use at the current hour.
 */
package online.dortetor.transcriber.sharing

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import timber.log.Timber

/**
 * Service for managing share history and usage-based ranking
 */
class ShareHistoryManager(private val context: Context) {
    
    /**
     * Holds only the MAX_QUICK_DESTINATIONS best entries as scored at the last load, record or
     * remove. Scores are not recomputed as time passes, so the order can go stale until the next
     * change.
     */
    private val _frequentDestinations = MutableStateFlow<List<ShareDestination>>(emptyList())
    val frequentDestinations: Flow<List<ShareDestination>> = _frequentDestinations.asStateFlow()
    
    private val preferences: SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    /**
     * ignoreUnknownKeys lets stored JSON with fields ShareDestination lacks still decode.
     * encodeDefaults writes default-valued fields too.
     */
    private val json = Json { 
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    
    companion object {
        private const val PREFS_NAME = "share_history"
        private const val KEY_SHARE_HISTORY = "share_destinations"
        private const val MAX_QUICK_DESTINATIONS = 3
    }
    
    init {
        loadShareHistory()
    }
    
    /**
     * Record a share action for usage tracking
     */
    fun recordShare(
        packageName: String,
        appName: String,
        shareType: ShareType = ShareType.TEXT,
        contentType: ContentType = ContentType.GENERAL
    ) {
        try {
            // Reads from preferences rather than the flow because the flow holds only the top
            // three, and saving it back would drop every other entry.
            val currentHistory = loadShareHistoryFromPrefs().toMutableList()
            val currentTime = System.currentTimeMillis()
            // Hour 0 to 23 in the device's default time zone, used as the key into hourlyUsage.
            val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            
            // packageName is the identity, so each package has at most one entry however its
            // appName changes.
            val existingIndex = currentHistory.indexOfFirst { it.packageName == packageName }
            
            if (existingIndex >= 0) {
                val existing = currentHistory[existingIndex]
                val updatedHourlyUsage = existing.hourlyUsage.toMutableMap().apply {
                    this[currentHour] = (this[currentHour] ?: 0) + 1
                }
                
                // distinct keeps first-seen order and stops a repeated content type from being
                // stored twice.
                val updatedContentTypes = (existing.contentTypes + contentType).distinct()
                
                // shareTypes keeps its first recorded value; shareType only applies to
                // new entries.
                currentHistory[existingIndex] = existing.copy(
                    shareCount = existing.shareCount + 1,
                    lastUsed = currentTime,
                    hourlyUsage = updatedHourlyUsage,
                    contentTypes = updatedContentTypes,
                    appName = appName // Update app name in case it changed
                )
            } else {
                // Add new destination
                val newDestination = ShareDestination(
                    packageName = packageName,
                    appName = appName,
                    shareCount = 1,
                    lastUsed = currentTime,
                    shareTypes = listOf(shareType),
                    hourlyUsage = mapOf(currentHour to 1),
                    contentTypes = listOf(contentType)
                )
                currentHistory.add(newDestination)
            }
            
            // saveShareHistoryToPrefs catches and logs its own errors, so the flow is still
            // updated even when nothing was persisted.
            saveShareHistoryToPrefs(currentHistory)
            updateFrequentDestinations(currentHistory)
            
            Timber.d("Recorded share to $appName ($packageName) - count: ${currentHistory.find { it.packageName == packageName }?.shareCount}")
        } catch (e: Exception) {
            Timber.e(e, "Failed to record share history")
        }
    }
    
    /**
     * Get top destinations with scoring algorithm
     */
    fun getTopDestinations(
        limit: Int = MAX_QUICK_DESTINATIONS,
        contentType: ContentType? = null
    ): List<ShareDestination> {
        // Ranking works only within the cached top three. A limit above 3 still returns at most
        // three entries, and contentType can only reorder them, never bring in others.
        val history = _frequentDestinations.value
        
        return if (contentType != null) {
            // Rank by content type compatibility
            history.map { destination ->
                val contentTypeScore = if (contentType in destination.contentTypes) 2.0 else 1.0
                // A matching content type doubles the score. For example, a matching app scoring
                // 12 becomes 24 and outranks a non-matching app scoring 20.
                destination to (getDestinationScore(destination) * contentTypeScore)
            }.sortedByDescending { it.second }.map { it.first }
        } else {
            history // Already sorted by score
        }.take(limit)
    }
    
    /**
     * Clear all share history
     */
    fun clearHistory() {
        try {
            // apply writes in the background, while the flow is emptied at once.
            preferences.edit().remove(KEY_SHARE_HISTORY).apply()
            _frequentDestinations.value = emptyList()
            Timber.d("Share history cleared")
        } catch (e: Exception) {
            Timber.e(e, "Failed to clear share history")
        }
    }
    
    /**
     * Get all share history
     */
    fun getAllHistory(): List<ShareDestination> = loadShareHistoryFromPrefs()
    
    /**
     * Remove a specific destination from history
     */
    fun removeDestination(packageName: String) {
        try {
            // An unknown package leaves the list unchanged, but it is still rewritten and
            // re-ranked.
            val currentHistory = loadShareHistoryFromPrefs().filter { it.packageName != packageName }
            saveShareHistoryToPrefs(currentHistory)
            updateFrequentDestinations(currentHistory)
            Timber.d("Removed destination $packageName from share history")
        } catch (e: Exception) {
            Timber.e(e, "Failed to remove destination from share history")
        }
    }
    
    private fun loadShareHistory() {
        val history = loadShareHistoryFromPrefs()
        updateFrequentDestinations(history)
    }
    
    private fun loadShareHistoryFromPrefs(): List<ShareDestination> {
        return try {
            val jsonString = preferences.getString(KEY_SHARE_HISTORY, null)
            if (jsonString != null) {
                // If decoding fails, the catch returns an empty list. A later recordShare would
                // then save a fresh list over the unreadable data.
                json.decodeFromString<List<ShareDestination>>(jsonString)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to load share history from preferences")
            emptyList()
        }
    }
    
    private fun saveShareHistoryToPrefs(history: List<ShareDestination>) {
        try {
            val jsonString = json.encodeToString(ListSerializer(ShareDestination.serializer()), history)
            preferences.edit().putString(KEY_SHARE_HISTORY, jsonString).apply()
        } catch (e: Exception) {
            Timber.e(e, "Failed to save share history to preferences")
        }
    }
    
    private fun updateFrequentDestinations(history: List<ShareDestination>) {
        // sortedByDescending is stable, so entries with equal scores keep their stored order,
        // which is insertion order.
        val topDestinations = history
            .map { it to getDestinationScore(it) }
            .sortedByDescending { it.second }
            .map { it.first }
            .take(MAX_QUICK_DESTINATIONS)
            
        _frequentDestinations.value = topDestinations
    }
    
    /**
     * Calculate a scoring algorithm for destination ranking
     * Considers recency, frequency, and time-of-day patterns
     */
    private fun getDestinationScore(destination: ShareDestination): Double {
        val currentTime = System.currentTimeMillis()
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        
        // Recency score (higher for more recent usage)
        val daysSinceLastUse = (currentTime - destination.lastUsed) / (24 * 60 * 60 * 1000)
        // daysSinceLastUse uses Long division, so partial days are cut off. A use 36 hours ago
        // counts as 1 day and scores 7.0. A use 23 hours ago counts as 0 and scores 10.0.
        val recencyScore = when {
            daysSinceLastUse < 1 -> 10.0
            daysSinceLastUse < 7 -> 7.0
            daysSinceLastUse < 30 -> 4.0
            else -> 1.0
        }
        
        // Frequency score (higher for more frequent usage)
        val frequencyScore = minOf(destination.shareCount * 2.0, 20.0)
        
        // Time-of-day score (favor apps typically used at current hour)
        val timeScore = destination.hourlyUsage[currentHour]?.let { hourUsage ->
            val totalUsage = destination.hourlyUsage.values.sum()
            // This is the fraction of all recorded shares made in this hour, scaled to at most 5.
            // With hourlyUsage {9:3, 20:1} at hour 9, the score is 3/4 × 5 = 3.75. Hours with no
            // entry score 0.
            if (totalUsage > 0) (hourUsage.toDouble() / totalUsage) * 5.0 else 0.0
        } ?: 0.0
        
        // Frequency stops rising after 10 shares (20.0), so recency and hour can still reorder
        // heavy users. Example: used today (10.0), 4 shares (8.0) and 3.75 for the hour give
        // 21.75.
        return recencyScore + frequencyScore + timeScore
    }
}
