/*
 * Keeps one SharingPreferences object as a single JSON string in SharedPreferences and mirrors it
 * in a StateFlow that callers can observe. The constructor loads the stored JSON once. Each
 * mutator reads the current in-memory value, builds a changed copy and passes it to
 * updatePreferences. That method stamps the copy, writes it and then publishes it to the flow. The
 * query methods, such as blocked checks and score boosts, read only the in-memory value and never
 * touch storage.
 */
package online.dortetor.transcriber.sharing

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import timber.log.Timber

/**
 * Manager for user preferences related to sharing behavior.
 * Includes import/export capabilities.
 */
class SharingPreferencesManager(private val context: Context) {
    
    companion object {
        private const val PREFS_NAME = "sharing_preferences"
        private const val KEY_SHARING_PREFERENCES = "preferences_data"
    }
    
    /**
     * Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, 0)
    
    /**
     * ignoreUnknownKeys lets stored JSON with fields this class lacks still decode. encodeDefaults
     * writes fields even when they equal their defaults, so the stored string holds every field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    
    // State flow for reactive updates
    private val _sharingPreferences = MutableStateFlow(SharingPreferences())
    /**
     * Being a StateFlow, this gives each new collector the latest value at once, then every value
     * published later by updatePreferences.
     */
    val sharingPreferences: Flow<SharingPreferences> = _sharingPreferences.asStateFlow()
    
    init {
        // Runs during construction, so no caller can see the default value before the stored one
        // replaces it.
        loadPreferences()
    }
    
    /**
     * Load preferences from storage.
     */
    private fun loadPreferences() {
        try {
            val storedData = preferences.getString(KEY_SHARING_PREFERENCES, null)
            // Null means nothing has been saved yet, and the defaults stay in place.
            if (storedData != null) {
                val loadedPrefs = json.decodeFromString<SharingPreferences>(storedData)
                _sharingPreferences.value = loadedPrefs
            }
        } catch (e: Exception) {
            // If decoding fails, the defaults remain and the bad string stays stored until the
            // next successful save overwrites it.
            Timber.e(e, "Failed to load sharing preferences")
        }
    }
    
    /**
     * Save preferences to storage.
     */
    private fun updatePreferences(newPreferences: SharingPreferences) {
        try {
            // Every save restamps lastModified, including import and reset, so an imported
            // object's own timestamp is not kept.
            val stampedPreferences = newPreferences.copy(lastModified = System.currentTimeMillis())
            val serializedData = json.encodeToString(stampedPreferences)
            // apply() writes to disk asynchronously. If encoding throws first, neither storage nor
            // the flow changes.
            preferences.edit().putString(KEY_SHARING_PREFERENCES, serializedData).apply()
            _sharingPreferences.value = stampedPreferences
        } catch (e: Exception) {
            Timber.e(e, "Failed to save sharing preferences")
        }
    }
    
    /**
     * Set priority for a specific app.
     */
    fun setAppPriority(packageName: String, appName: String, priority: AppPriority) {
        val currentPrefs = _sharingPreferences.value
        // The copy lets the new map differ from the one in the current value. The old value stays
        // as it was, and the flow receives a new object.
        val updatedPriorities = currentPrefs.customAppPriorities.toMutableMap()
        // An existing entry for the same package is replaced, not merged.
        updatedPriorities[packageName] = CustomAppPriority(
            packageName = packageName,
            appName = appName,
            priority = priority,
            lastModified = System.currentTimeMillis()
        )
        updatePreferences(currentPrefs.copy(customAppPriorities = updatedPriorities))
        Timber.d("Set app priority: $appName -> $priority")
    }
    
    /**
     * Remove custom priority for an app (reverts to default scoring).
     */
    fun removeAppPriority(packageName: String) {
        val currentPrefs = _sharingPreferences.value
        val updatedPriorities = currentPrefs.customAppPriorities.toMutableMap()
        // Removing a package that has no entry changes nothing in the map, but the preferences are
        // still saved and restamped.
        updatedPriorities.remove(packageName)
        updatePreferences(currentPrefs.copy(customAppPriorities = updatedPriorities))
        Timber.d("Removed custom priority for: $packageName")
    }
    
    /**
     * Block an app from appearing in suggestions.
     */
    fun blockApp(packageName: String, appName: String) {
        val currentPrefs = _sharingPreferences.value
        val updatedBlocked = currentPrefs.blockedApps.toMutableMap()
        // Blocking an already blocked app replaces its entry and resets blockedAt.
        updatedBlocked[packageName] = BlockedApp(
            packageName = packageName,
            appName = appName,
            blockedAt = System.currentTimeMillis()
        )
        updatePreferences(currentPrefs.copy(blockedApps = updatedBlocked))
        Timber.d("Blocked app: $appName")
    }
    
    /**
     * Unblock a previously blocked app.
     */
    fun unblockApp(packageName: String) {
        val currentPrefs = _sharingPreferences.value
        val updatedBlocked = currentPrefs.blockedApps.toMutableMap()
        updatedBlocked.remove(packageName)
        updatePreferences(currentPrefs.copy(blockedApps = updatedBlocked))
        Timber.d("Unblocked app: $packageName")
    }
    
    /**
     * Set preferred content types for an app.
     */
    fun setAppContentTypes(packageName: String, appName: String, contentTypes: List<ContentType>) {
        val currentPrefs = _sharingPreferences.value
        val updatedAssociations = currentPrefs.contentTypeAssociations.toMutableMap()
        updatedAssociations[packageName] = ContentTypeAssociation(
            packageName = packageName,
            appName = appName,
            preferredContentTypes = contentTypes,
            lastModified = System.currentTimeMillis()
        )
        updatePreferences(currentPrefs.copy(contentTypeAssociations = updatedAssociations))
        Timber.d("Set content type preferences for $appName: $contentTypes")
    }
    
    /**
     * Check if an app is blocked.
     */
    fun isAppBlocked(packageName: String): Boolean {
        // Checks only blockedApps. A package given NEVER priority is not reported as blocked here.
        return _sharingPreferences.value.blockedApps.containsKey(packageName)
    }
    
    /**
     * Get custom priority boost for an app (-1000.0 to 10.0).
     */
    fun getAppPriorityBoost(packageName: String): Double {
        val customPriority = _sharingPreferences.value.customAppPriorities[packageName]
        // For example, HIGH yields 3.0, while a package with no entry yields 0.0, the same as
        // NORMAL.
        return when (customPriority?.priority) {
            AppPriority.ALWAYS -> 10.0
            AppPriority.HIGH -> 3.0
            AppPriority.NORMAL -> 0.0
            AppPriority.LOW -> -2.0
            AppPriority.NEVER -> -1000.0 // Effectively blocks the app
            null -> 0.0 // No custom priority, use default
        }
    }
    
    /**
     * Get content type preference boost for an app.
     */
    fun getContentTypeBoost(packageName: String, contentType: ContentType): Double {
        val association = _sharingPreferences.value.contentTypeAssociations[packageName]
        // Comparing with true treats a missing association as not preferred, so the result is 0.0.
        return if (association?.preferredContentTypes?.contains(contentType) == true) {
            2.0
        } else {
            0.0
        }
    }
    
    /**
     * Update sharing behavior preferences.
     */
    fun updateSharingBehavior(
        enableSmartSuggestions: Boolean = _sharingPreferences.value.enableSmartSuggestions,
        enableTimeAwareness: Boolean = _sharingPreferences.value.enableTimeAwareness,
        enableUsagePatterns: Boolean = _sharingPreferences.value.enableUsagePatterns,
        maxQuickActions: Int = _sharingPreferences.value.maxQuickActions
    ) {
        // The default arguments read the current value at call time, so callers pass only the
        // settings they want to change.
        val currentPrefs = _sharingPreferences.value
        // maxQuickActions is clamped before saving: 0 becomes 1 and 8 becomes 5.
        updatePreferences(
            currentPrefs.copy(
                enableSmartSuggestions = enableSmartSuggestions,
                enableTimeAwareness = enableTimeAwareness,
                enableUsagePatterns = enableUsagePatterns,
                maxQuickActions = maxQuickActions.coerceIn(1, 5)
            )
        )
        Timber.d("Updated sharing behavior preferences")
    }
    
    /**
     * Export the current preferences.
     */
    fun exportPreferences(): SharingPreferences {
        // Returns the current snapshot object. Later mutators publish a new object and do not
        // alter this one.
        return _sharingPreferences.value
    }
    
    /**
     * Import preferences, replacing the current ones.
     */
    fun importPreferences(preferences: SharingPreferences) {
        // The imported object is stored as given apart from the new lastModified. No clamping like
        // that in updateSharingBehavior is applied.
        updatePreferences(preferences)
        Timber.d("Imported sharing preferences")
    }
    
    /**
     * Reset all preferences to defaults.
     */
    fun resetToDefaults() {
        // The defaults are saved, so storage holds a full default object rather than being
        // cleared.
        updatePreferences(SharingPreferences())
        Timber.d("Reset sharing preferences to defaults")
    }
    
    /**
     * Get preferences version.
     */
    fun getPreferencesVersion(): Long {
        // Holds the milliseconds of the last save, or the stored or default value if nothing has
        // been saved since.
        return _sharingPreferences.value.lastModified
    }
}
