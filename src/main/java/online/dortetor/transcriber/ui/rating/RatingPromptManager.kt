/*
 * Stores the counters and flags that decide when to ask the user for a rating, in a Preferences
 * DataStore shared through one process-wide instance. A flow maps the stored keys to a RatingState
 * and uses defaults for missing keys or a failed read. Callers record events such as a successful
 * transcription, a shown or dismissed prompt, a rating or a permanent opt-out, each with one
 * atomic edit. shouldShowPrompt reads the latest state and combines the opt-out, threshold and
 * cooldown rules. The suspend methods log their exceptions rather than throwing them.
 */
package online.dortetor.transcriber.ui.rating

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber

/**
 * It is declared at top level so the delegate gives one DataStore per process for this file name,
 * since DataStore does not allow two active instances on one file.
 */
private val Context.ratingDataStore: DataStore<Preferences> by preferencesDataStore(name = "rating_preferences")

class RatingPromptManager private constructor(private val context: Context) {

    companion object {
        private const val PROMPT_THRESHOLD = 3
        private const val COOLDOWN_DAYS = 30L
        private val COOLDOWN_MILLIS = TimeUnit.DAYS.toMillis(COOLDOWN_DAYS)

        private val SUCCESSFUL_TRANSCRIPTIONS_KEY = intPreferencesKey("successful_transcriptions")
        private val LAST_PROMPT_TIME_KEY = longPreferencesKey("last_prompt_time")
        private val PERMANENTLY_DISMISSED_KEY = booleanPreferencesKey("permanently_dismissed")
        private val HAS_RATED_KEY = booleanPreferencesKey("has_rated")

        /**
         * Volatile lets a thread that reads instance outside the lock see a fully built object,
         * and the second null check inside synchronized stops two threads from each creating one.
         */
        @Volatile
        private var instance: RatingPromptManager? = null

        fun getInstance(context: Context): RatingPromptManager {
            return instance ?: synchronized(this) {
                // The application context is stored so the singleton does not keep an Activity
                // alive.
                instance ?: RatingPromptManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val dataStore: DataStore<Preferences> = context.ratingDataStore

    private val ratingStateFlow: Flow<RatingState> = dataStore.data
        .catch { exception ->
            Timber.e(exception, "Error reading rating preferences")
            // A failed read becomes empty preferences, so the map below yields all defaults
            // instead of ending the flow with an error.
            emit(emptyPreferences())
        }
        .map { preferences ->
            RatingState(
                successfulTranscriptions = preferences[SUCCESSFUL_TRANSCRIPTIONS_KEY] ?: 0,
                lastPromptTime = preferences[LAST_PROMPT_TIME_KEY] ?: 0L,
                permanentlyDismissed = preferences[PERMANENTLY_DISMISSED_KEY] ?: false,
                hasRated = preferences[HAS_RATED_KEY] ?: false
            )
        }

    fun getRatingStateFlow(): Flow<RatingState> = ratingStateFlow

    suspend fun shouldShowPrompt(): Boolean {
        return try {
            val state = ratingStateFlow.first()

            // Never show if permanently dismissed or user has rated
            if (state.permanentlyDismissed || state.hasRated) {
                return false
            }

            // Need at least 3 successful transcriptions
            if (state.successfulTranscriptions < PROMPT_THRESHOLD) {
                return false
            }

            // Check cooldown period (30 days after last prompt)
            val timeSinceLastPrompt = System.currentTimeMillis() - state.lastPromptTime
            // A stored time of 0 means no prompt was ever recorded, which skips the cooldown. For
            // example, with a count of 5 and a last prompt 10 days ago, the gap is 864,000,000 ms,
            // which is under the 2,592,000,000 ms cooldown, so the result is false. After 31 days
            // the result is true.
            if (state.lastPromptTime > 0 && timeSinceLastPrompt < COOLDOWN_MILLIS) {
                return false
            }

            true
        } catch (e: Exception) {
            Timber.e(e, "Error checking if should show prompt")
            false
        }
    }

    suspend fun recordSuccessfulTranscription() {
        try {
            // edit runs the read and the increment as one transaction, so concurrent calls each
            // add one instead of overwriting each other.
            dataStore.edit { preferences ->
                val currentCount = preferences[SUCCESSFUL_TRANSCRIPTIONS_KEY] ?: 0
                preferences[SUCCESSFUL_TRANSCRIPTIONS_KEY] = currentCount + 1
            }
            Timber.d("RatingPrompt: Recorded successful transcription")
        } catch (e: Exception) {
            Timber.e(e, "Error recording successful transcription")
        }
    }

    suspend fun recordPromptShown() {
        try {
            dataStore.edit { preferences ->
                preferences[LAST_PROMPT_TIME_KEY] = System.currentTimeMillis()
            }
            Timber.d("RatingPrompt: Recorded prompt shown")
        } catch (e: Exception) {
            Timber.e(e, "Error recording prompt shown")
        }
    }

    suspend fun recordPromptDismissed() {
        // A dismissal only restarts the cooldown and keeps the count, so the prompt can return
        // once 30 days have passed.
        recordPromptShown()
        Timber.d("RatingPrompt: Recorded prompt dismissed")
    }

    suspend fun recordPermanentlyDismissed() {
        try {
            dataStore.edit { preferences ->
                preferences[PERMANENTLY_DISMISSED_KEY] = true
                preferences[LAST_PROMPT_TIME_KEY] = System.currentTimeMillis()
            }
            Timber.d("RatingPrompt: Recorded permanently dismissed")
        } catch (e: Exception) {
            Timber.e(e, "Error recording permanently dismissed")
        }
    }

    // Setting hasRated makes shouldShowPrompt return false whatever the count or time, until
    // resetRatingState clears it.
    suspend fun recordRated() {
        try {
            dataStore.edit { preferences ->
                preferences[HAS_RATED_KEY] = true
                preferences[LAST_PROMPT_TIME_KEY] = System.currentTimeMillis()
            }
            Timber.d("RatingPrompt: Recorded user rated app")
        } catch (e: Exception) {
            Timber.e(e, "Error recording rated")
        }
    }

    suspend fun getCurrentState(): RatingState {
        return try {
            ratingStateFlow.first()
        } catch (e: Exception) {
            Timber.e(e, "Error getting current state")
            RatingState()
        }
    }

    // Clearing every key returns the flow to zero count, zero time and both flags false, so
    // prompting starts over from the threshold.
    suspend fun resetRatingState() {
        try {
            dataStore.edit { preferences ->
                preferences.clear()
            }
            Timber.d("RatingPrompt: Reset rating state")
        } catch (e: Exception) {
            Timber.e(e, "Error resetting rating state")
        }
    }
}
