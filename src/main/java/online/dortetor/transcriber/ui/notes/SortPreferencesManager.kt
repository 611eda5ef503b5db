/*
 * Persists sort settings in a Preferences DataStore and exposes them as a Flow of SortPreferences.
 * Reads decode the stored criteria name back into a SortCriteria and fill absent keys with
 * defaults, so a fresh or cleared store yields the same values as SortPreferences(). Writes go
 * through DataStore edit transactions, and each single-field update touches one key while leaving
 * the others as stored. Every write method logs and swallows exceptions instead of rethrowing, so
 * callers get no signal that a save failed.
 */
package online.dortetor.transcriber.ui.notes

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber

// DataStore extension
val Context.sortPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = "note_sort_preferences")

/**
 * Manager for persisting sort preferences using DataStore.
 */
class SortPreferencesManager(private val context: Context) {
    
    // These key names identify values on disk; renaming one orphans previously saved values, which
    // then read back as defaults.
    companion object {
        private val SORT_CRITERIA_KEY = stringPreferencesKey("sort_criteria")
        private val GROUP_BY_CATEGORY_KEY = booleanPreferencesKey("group_by_category")
        private val SHOW_EMPTY_CATEGORIES_KEY = booleanPreferencesKey("show_empty_categories")
    }
    
    /**
     * Flow of sort preferences
     */
    val sortPreferencesFlow: Flow<SortPreferences> = context.sortPreferencesDataStore.data
        .catch { exception ->
            Timber.e(exception, "Error reading sort preferences")
            // Replacing a read failure with empty Preferences means collectors receive one
            // all-default SortPreferences instead of an exception.
            emit(emptyPreferences())
        }
        .map { preferences ->
            val criteriaName = preferences[SORT_CRITERIA_KEY]
            // A missing key gives CREATED_DESC, and so does a stored name that is no longer a
            // SortCriteria constant, because valueOf throws IllegalArgumentException for it.
            val criteria = if (criteriaName != null) {
                try {
                    SortCriteria.valueOf(criteriaName)
                } catch (e: IllegalArgumentException) {
                    Timber.w("Invalid sort criteria: $criteriaName, using default")
                    SortCriteria.CREATED_DESC
                }
            } else {
                SortCriteria.CREATED_DESC
            }
            
            // Absent boolean keys default to false, matching the SortPreferences constructor
            // defaults.
            SortPreferences(
                criteria = criteria,
                groupByCategory = preferences[GROUP_BY_CATEGORY_KEY] ?: false,
                showEmptyCategories = preferences[SHOW_EMPTY_CATEGORIES_KEY] ?: false
            )
        }
    
    /**
     * Save sort preferences
     */
    suspend fun saveSortPreferences(preferences: SortPreferences) {
        try {
            // All three keys are written in one edit transaction, so readers never see a
            // half-applied save.
            context.sortPreferencesDataStore.edit { store ->
                store[SORT_CRITERIA_KEY] = preferences.criteria.name
                store[GROUP_BY_CATEGORY_KEY] = preferences.groupByCategory
                store[SHOW_EMPTY_CATEGORIES_KEY] = preferences.showEmptyCategories
            }
            Timber.d("Sort preferences saved: $preferences")
        } catch (e: Exception) {
            Timber.e(e, "Error saving sort preferences")
        }
    }
    
    /**
     * Update only sort criteria
     */
    suspend fun updateSortCriteria(criteria: SortCriteria) {
        // Only the criteria key changes; both category flags keep their stored values.
        try {
            context.sortPreferencesDataStore.edit { store ->
                store[SORT_CRITERIA_KEY] = criteria.name
            }
        } catch (e: Exception) {
            Timber.e(e, "Error updating sort criteria")
        }
    }
    
    /**
     * Update group by category setting
     */
    suspend fun updateGroupByCategory(groupByCategory: Boolean) {
        try {
            context.sortPreferencesDataStore.edit { store ->
                store[GROUP_BY_CATEGORY_KEY] = groupByCategory
            }
        } catch (e: Exception) {
            Timber.e(e, "Error updating group by category setting")
        }
    }
    
    /**
     * Update show empty categories setting
     */
    suspend fun updateShowEmptyCategories(showEmptyCategories: Boolean) {
        try {
            context.sortPreferencesDataStore.edit { store ->
                store[SHOW_EMPTY_CATEGORIES_KEY] = showEmptyCategories
            }
        } catch (e: Exception) {
            Timber.e(e, "Error updating show empty categories setting")
        }
    }
    
    /**
     * Reset preferences to default values
     */
    suspend fun resetToDefaults() {
        try {
            // Clearing removes every key rather than writing default values, so later reads take
            // the fallback branches and produce SortPreferences().
            context.sortPreferencesDataStore.edit { store ->
                store.clear()
            }
            Timber.d("Sort preferences reset to defaults")
        } catch (e: Exception) {
            Timber.e(e, "Error resetting sort preferences")
        }
    }
    
    /**
     * Get current preferences
     */
    suspend fun getCurrentPreferences(): SortPreferences {
        return try {
            // Repeats the decoding of sortPreferencesFlow without logging unknown names; keep both
            // in step when adding fields or changing defaults. first() takes the current snapshot
            // and ends collection.
            val preferences = context.sortPreferencesDataStore.data
                .catch { emit(emptyPreferences()) }
                .map { prefs ->
                    val criteriaName = prefs[SORT_CRITERIA_KEY]
                    val criteria = criteriaName?.let {
                        try {
                            SortCriteria.valueOf(it)
                        } catch (e: IllegalArgumentException) {
                            SortCriteria.CREATED_DESC
                        }
                    } ?: SortCriteria.CREATED_DESC
                    
                    SortPreferences(
                        criteria = criteria,
                        groupByCategory = prefs[GROUP_BY_CATEGORY_KEY] ?: false,
                        showEmptyCategories = prefs[SHOW_EMPTY_CATEGORIES_KEY] ?: false
                    )
                }
                .first()
            
            preferences
        } catch (e: Exception) {
            Timber.e(e, "Error getting current preferences")
            // Any other failure yields the constructor defaults, the same result as reading an
            // empty store.
            SortPreferences()
        }
    }
}
