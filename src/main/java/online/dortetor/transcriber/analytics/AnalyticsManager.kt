/*
 * Sends app activity to Firebase Analytics as events and user properties, through one instance
 * shared by the whole process. Each public log method packs its arguments into a Bundle and calls
 * logEvent. logEvent blocks on logEventWithConsent, which checks the master switch in
 * AnalyticsConsent, then rewrites the bundle through anonymizeEventData (hashing note ids,
 * stripping paths from error messages, shortening navigation paths, dropping unsupported value
 * types) before calling FirebaseAnalytics.logEvent. The user-property methods go straight to
 * FirebaseAnalytics.setUserProperty, and several first turn raw numbers into bucket labels.
 * initializeUserProperties fills the device and variant properties, and AnalyticsConsent is only
 * built when the first event passes through logEventWithConsent.
 */
package online.dortetor.transcriber.analytics

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import java.security.MessageDigest
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Central manager for all analytics tracking
 * Handles Firebase Analytics initialization, event logging, and user properties
 */
class AnalyticsManager private constructor(private val context: Context) {
    
    /**
     * Obtained once at construction from the application context held by the singleton, and shared
     * by every event and user-property call below.
     */
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    
    // Lazy initialization of AnalyticsConsent
    private val analyticsConsent: AnalyticsConsent by lazy {
        // Built on first access, which happens inside logEventWithConsent; construction and
        // testFirebaseConnection in init never touch it.
        AnalyticsConsent(context)
    }
    
    /**
     * Holds the process-wide instance; the constructor is private, so getInstance is the only way
     * to obtain an AnalyticsManager.
     */
    companion object {
        @Volatile
        private var INSTANCE: AnalyticsManager? = null
        
        /**
         * Double-checked locking: the fast path reads INSTANCE without locking, and only a null
         * result enters the synchronized block, where INSTANCE is read again so two racing threads
         * cannot both construct one. Only the first caller's context is used; later arguments are
         * ignored once INSTANCE is set.
         */
        fun getInstance(context: Context): AnalyticsManager {
            return INSTANCE ?: synchronized(this) {
                // applicationContext is stored rather than the argument, so an Activity passed in
                // is not kept alive by the singleton.
                INSTANCE ?: AnalyticsManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
    
    /**
     * Runs once, when getInstance first constructs the instance, so the test event below is sent
     * once per process.
     */
    init {
        Timber.d("Analytics: AnalyticsManager initialized")
        Log.d("Analytics", "AnalyticsManager initialized successfully")
        
        // Test Firebase connection by logging a test event
        testFirebaseConnection()
    }
    
    /**
     * Test Firebase connection by logging a test event
     */
    private fun testFirebaseConnection() {
        // Any exception from building the bundle or logging is caught and logged, so a failure
        // here never stops the constructor from finishing.
        try {
            Timber.d("Analytics: Testing Firebase connection...")
            Log.d("Analytics", "Testing Firebase connection...")
            
            // The timestamp is the wall-clock time when the singleton is created.
            val testEvent = Bundle().apply {
                putString("test_param", "connection_test")
                putLong("timestamp", System.currentTimeMillis())
            }
            // Calls Firebase directly instead of going through logEvent, so neither
            // AnalyticsConsent nor anonymizeEventData is involved here.
            firebaseAnalytics.logEvent("analytics_test_connection", testEvent)
            
            Timber.d("Analytics: Test connection event logged")
            Log.d("Analytics", "Test connection event logged successfully")
        } catch (e: Exception) {
            Timber.e(e, "Analytics: Failed to test Firebase connection")
            Log.e("Analytics", "CRITICAL: Failed to test Firebase connection", e)
        }
    }
    
    // =============================================================================
    // EVENT LOGGING
    // =============================================================================
    
    /**
     * Anonymize event data to protect user privacy
     */
    private fun anonymizeEventData(parameters: Bundle?): Bundle? {
        // A null bundle stays null, and Firebase then receives the event with no parameters.
        if (parameters == null) return null
        
        // A fresh Bundle is filled instead of changing the caller's bundle, so the caller's values
        // stay untouched.
        val anonymized = Bundle()
        // Bundle.get(key) returns the untyped value, so each key is dispatched below on both its
        // name and its runtime type.
        parameters.keySet().forEach { key ->
            val value = parameters.get(key)
            // Branch order matters: the key-specific branches come first, so a String "note_id" is
            // hashed rather than copied by the generic String branch. A non-String note_id, such
            // as an Int, skips them and is copied unchanged by its type branch.
            when {
                // Hash identifiers to create anonymous IDs
                key == "note_id" && value is String -> {
                    // The same id always hashes to the same 16 hex characters, so events about one
                    // note can still be grouped without sending the raw id.
                    anonymized.putString(key, hashIdentifier(value))
                }
                // Sanitize error messages to remove personal paths
                key == "error_message" && value is String -> {
                    // error_message values from logTranscriptionError, logBackgroundTranscription,
                    // logError and the Whisper and ML Kit error methods all pass through here.
                    anonymized.putString(key, sanitizeErrorMessage(value))
                }
                // Shorten long navigation paths
                key == "navigation_path" && value is String -> {
                    // None of the public methods in this class put a navigation_path key; it only
                    // arrives through a bundle handed to logNavigationEvent.
                    anonymized.putString(key, sanitizeNavigationPath(value))
                }
                // Only supported bundle value types
                value is String -> anonymized.putString(key, value)
                // Int, Long, Boolean, Float and Double keep their exact type, so Firebase receives
                // the same numeric type the caller put in.
                value is Int -> anonymized.putInt(key, value)
                value is Long -> anonymized.putLong(key, value)
                value is Boolean -> anonymized.putBoolean(key, value)
                value is Float -> anonymized.putFloat(key, value)
                value is Double -> anonymized.putDouble(key, value)
                // Skip unsupported types
                else -> {
                    // Values of any other type, such as arrays, nested Bundles or Parcelables, are
                    // left out of the result, so that key is missing from the logged event.
                    Timber.w("Analytics: Skipping unknown parameter type for key: $key")
                }
            }
        }
        
        return anonymized
    }
    
    /**
     * Hash identifier to create anonymous ID
     */
    private fun hashIdentifier(id: String): String {
        // SHA-256 gives 32 bytes, and the fold below turns each byte into two lowercase hex
        // digits, so the full string is 64 characters before truncation.
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            // String.toByteArray() in Kotlin encodes as UTF-8, so the same id hashes the same way
            // on every device.
            val hashBytes = digest.digest(id.toByteArray())
            // "%02x" pads each byte to two digits, so a byte of 10 becomes "0a" and every byte
            // adds exactly two characters.
            val hash = hashBytes.fold("", { str, it -> str + "%02x".format(it) })
            // Keeping 16 hex characters keeps 64 bits of the digest.
            hash.take(16) // Truncate to 16 hex characters
        } catch (e: Exception) {
            // If hashing throws, the value sent is "anonymized_" followed by the first four
            // characters of the raw id; an id shorter than four characters is kept whole.
            Timber.e(e, "Failed to hash identifier")
            "anonymized_${id.take(4)}" // Fallback to short prefix
        }
    }
    
    /**
     * Sanitize error messages to remove personal information
     */
    private fun sanitizeErrorMessage(message: String): String {
        // Replacements run in this order, then the result is cut to 200 characters and trimmed.
        // Example: "Open failed: /data/user/0/pkg/files/a.wav" becomes "Open failed: files/a.wav",
        // since only the prefix through the package folder is removed. A frame such as "at
        // com.x.Foo(Foo.kt:12)" is deleted outright. Trimming runs after truncation, so the result
        // can be shorter than 200.
        return message
            .replace(Regex("/data/user/\\d+/[^/]+/"), "") // Remove file paths
            .replace(Regex("/storage/emulated/\\d+/"), "") // Remove storage paths
            .replace(Regex("at [a-zA-Z0-9.\$_]+\\([^)]+\\)"), "") // Remove stack trace frames
            .take(200) // Limit length
            .trim()
    }
    
    /**
     * Sanitize navigation paths by limiting their length
     */
    private fun sanitizeNavigationPath(path: String): String {
        // Splits on the exact " > " separator. "A > B > C > D > E > F" has 6 steps and becomes "B
        // > C > D > E > F". A path of 5 or fewer steps, or one with no separator, is returned
        // unchanged.
        return path
            .split(" > ")
            .let { pathArray ->
                if (pathArray.size > 5) {
                    // Keep only the last 5 steps
                    pathArray.takeLast(5)
                        .joinToString(" > ")
                } else {
                    // Returns the original string rather than re-joining, so the spacing is kept
                    // exactly as given.
                    path
                }
            }
    }

    /**
     * Log an event to Firebase Analytics with consent checking and data anonymization
     * Uses runBlocking for an immediate consent check
     */
    private fun logEvent(eventName: String, parameters: Bundle? = null) {
        // runBlocking blocks the calling thread until the consent check and the Firebase call
        // return, so every public event method is synchronous, including on the main thread. The
        // category is always null on this path, so only the master consent gates these events.
        try {
            // logEventWithConsent catches its own exceptions, so this outer catch only sees
            // failures from runBlocking itself.
            runBlocking {
                logEventWithConsent(eventName, parameters, null)
            }
        } catch (e: Exception) {
            Timber.e(e, "Analytics: Failed to log event '$eventName'")
            Log.e("Analytics", "FAILED to log event: $eventName", e)
        }
    }
    
    /**
     * Log event with category-based consent checking
     */
    private suspend fun logEventWithConsent(
        eventName: String, 
        parameters: Bundle? = null, 
        category: AnalyticsCategory? = null
    ) {
        // Order of steps: master consent, then category consent, then anonymization, then the
        // Firebase call. If either check fails, the method returns before the bundle is read at
        // all.
        try {
            // Check master analytics consent
            val analyticsEnabled = analyticsConsent.isAnalyticsEnabled()
            
            if (!analyticsEnabled) {
                Timber.d("Analytics: Event '$eventName' not logged - analytics disabled")
                return
            }
            
            // Check category-specific consent
            val categoryEnabled = when (category) {
                AnalyticsCategory.USER_PROPERTIES -> analyticsConsent.isUserPropertiesEnabled()
                AnalyticsCategory.NAVIGATION -> analyticsConsent.isNavigationTrackingEnabled()
                AnalyticsCategory.FEATURE_USAGE -> analyticsConsent.isFeatureUsageEnabled()
                AnalyticsCategory.PERFORMANCE -> analyticsConsent.isPerformanceTrackingEnabled()
                AnalyticsCategory.ERROR_REPORTING -> analyticsConsent.isErrorReportingEnabled()
                // A null category adds no check beyond the master consent above.
                null -> true // No category specified, allow if master analytics enabled
            }
            
            if (!categoryEnabled) {
                Timber.d("Analytics: Event '$eventName' not logged - category ${category?.name} disabled")
                return
            }
            
            // Anonymize event data before logging
            val anonymizedParameters = anonymizeEventData(parameters)
            
            Timber.d("Analytics: Logging event '$eventName' with params: ${anonymizedParameters?.keySet()?.joinToString(", ") ?: "none"}")
            // A null anonymizedParameters here means the caller passed no bundle, and the event is
            // then sent with no parameters.
            firebaseAnalytics.logEvent(eventName, anonymizedParameters)
            Timber.d("Analytics: Successfully logged event '$eventName'")
            
            // Log to Android Log
            val paramString = anonymizedParameters?.keySet()?.joinToString(", ") { key ->
                "$key=${anonymizedParameters.get(key)}"
            } ?: "none"
            Log.d("Analytics", "EVENT: $eventName | PARAMS: $paramString")
            
        } catch (e: Exception) {
            Timber.e(e, "Analytics: Failed to log event '$eventName'")
            Log.e("Analytics", "FAILED to log event: $eventName", e)
        }
    }
    
    // =============================================================================
    // APP LIFECYCLE EVENTS
    // =============================================================================
    
    /**
     * Log app start event
     */
    fun logAppStart() {
        // logEvent catches its own exceptions, so the debug line after it always runs.
        Timber.d("Analytics: About to log app_start event")
        logEvent("app_start")
        Timber.d("Analytics: app_start event logged successfully")
    }
    
    /**
     * Log app backgrounded event
     */
    fun logAppBackgrounded() {
        logEvent("app_backgrounded")
    }
    
    // =============================================================================
    // RECORDING SESSION EVENTS
    // =============================================================================
    
    /**
     * Log recording session started event with audio source details
     */
    fun logRecordingSessionStarted(
        audioSource: String,
        isBluetoothActive: Boolean = false,
        sessionType: String? = null
    ) {
        // sessionType is only added when it is non-null; the timestamp is the wall-clock time when
        // this method runs.
        val params = Bundle().apply {
            putString("audio_source", audioSource)
            putBoolean("bluetooth_active", isBluetoothActive)
            sessionType?.let { putString("session_type", it) }
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("recording_session_started", params)
    }
    
    /**
     * Log recording session completed event with audio source details
     */
    fun logRecordingSessionCompleted(
        durationMs: Long,
        audioSource: String,
        sampleCount: Int? = null,
        wasInterrupted: Boolean = false
    ) {
        // sample_count is omitted when null instead of being sent as zero.
        val params = Bundle().apply {
            putLong("duration_ms", durationMs)
            putString("audio_source", audioSource)
            sampleCount?.let { putInt("sample_count", it) }
            putBoolean("was_interrupted", wasInterrupted)
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("recording_session_completed", params)
    }
    
    // =============================================================================
    // LEGACY RECORDING EVENTS
    // =============================================================================
    
    /**
     * Log recording started event
     */
    fun logRecordingStarted(
        sessionType: String? = null
    ) {
        // With a null sessionType the bundle is empty but not null, so the event is sent with no
        // parameters.
        val params = Bundle().apply {
            sessionType?.let { putString("session_type", it) }
        }
        logEvent("recording_started", params)
    }
    
    /**
     * Log recording stopped event
     */
    fun logRecordingStopped(
        duration: Long? = null,
        wordCount: Int? = null
    ) {
        // Either value can be absent; each one is only put when it is non-null.
        val params = Bundle().apply {
            duration?.let { putLong("recording_duration_ms", it) }
            wordCount?.let { putInt("word_count", it) }
        }
        logEvent("recording_stopped", params)
    }
    
    /**
     * Log transcription completed event
     */
    fun logTranscriptionCompleted(
        duration: Long? = null,
        wordCount: Int? = null,
        processingTime: Long? = null,
        engine: String? = null
    ) {
        // Each optional argument maps to its own key and is skipped when null, so the event can
        // have anywhere from zero to four parameters.
        val params = Bundle().apply {
            duration?.let { putLong("audio_duration_ms", it) }
            wordCount?.let { putInt("word_count", it) }
            processingTime?.let { putLong("processing_time_ms", it) }
            engine?.let { putString("transcription_engine", it) }
        }
        logEvent("transcription_completed", params)
    }
    
    /**
     * Log transcription error event
     */
    fun logTranscriptionError(
        error: String,
        engine: String? = null
    ) {
        // The raw error text goes under error_message, so anonymizeEventData strips paths and
        // stack frames from it and cuts it to 200 characters.
        val params = Bundle().apply {
            putString("error_message", error)
            engine?.let { putString("transcription_engine", it) }
        }
        logEvent("transcription_error", params)
    }
    
    /**
     * Log background transcription completed event
     */
    fun logBackgroundTranscription(
        fileType: String,
        fileSizeMb: Float,
        processingTimeMs: Long,
        success: Boolean,
        errorMessage: String? = null
    ) {
        // fileSizeMb is passed through as a Float.
        val params = Bundle().apply {
            putString("file_type", fileType)
            putFloat("file_size_mb", fileSizeMb)
            putLong("processing_time_ms", processingTimeMs)
            putBoolean("success", success)
            // The message is cut to 200 characters here and cut again after sanitizing in
            // anonymizeEventData, so the sent value is at most 200 characters.
            errorMessage?.let { putString("error_message", it.take(200)) }
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("background_transcription_completed", params)
    }
    
    // =============================================================================
    // TAP INTERACTION EVENTS
    // =============================================================================
    
    /**
     * Log tap interaction event with coordinates and screen context
     */
    fun logTapInteraction(
        tapX: Float,
        tapY: Float,
        screenName: String,
        timestamp: Long,
        deviceInfo: String? = null,
        elementId: String? = null
    ) {
        // Coordinates are sent as given, in whatever units the caller measured; the timestamp
        // comes from the caller, not the clock.
        val params = Bundle().apply {
            putFloat("tap_x", tapX)
            putFloat("tap_y", tapY)
            putString("screen_name", screenName)
            putLong("timestamp", timestamp)
            deviceInfo?.let { putString("device_info", it) }
            elementId?.let { putString("element_id", it) }
        }
        logEvent("ui_tap_interaction", params)
        
        // Also log detailed tap info
        Timber.d("TAP_INTERACTION: screen=$screenName, x=$tapX, y=$tapY, time=$timestamp, device=$deviceInfo")
    }
    
    // =============================================================================
    // PREMIUM EVENTS
    // =============================================================================
    
    /**
     * Log premium feature accessed by user
     */
    fun logPremiumFeatureAccessed(
        feature: String
    ) {
        // Only the feature name is sent; this method adds no timestamp.
        val params = Bundle().apply {
            putString("premium_feature", feature)
        }
        logEvent("premium_feature_accessed", params)
    }
    
    /**
     * Log paywall shown event
     */
    fun logPaywallShown(
        trigger: String,
        featureBlocked: String? = null,
        currentNoteCount: Int? = null
    ) {
        // trigger is required; the blocked feature and the note count are optional and skipped
        // when null.
        val params = Bundle().apply {
            putString("paywall_trigger", trigger)
            featureBlocked?.let { putString("feature_blocked", it) }
            currentNoteCount?.let { putInt("current_note_count", it) }
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("paywall_shown", params)
    }
    
    /**
     * Log upgrade action event
     */
    fun logUpgradeAction(
        action: String,
        source: String,
        priceTier: String? = null
    ) {
        // Both action and source are required; price_tier is only added when known.
        val params = Bundle().apply {
            putString("upgrade_action", action)
            putString("upgrade_source", source)
            priceTier?.let { putString("price_tier", it) }
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("upgrade_action", params)
    }
    
    // =============================================================================
    // NOTE MANAGEMENT EVENTS
    // =============================================================================
    
    /**
     * Log note created event
     */
    fun logNoteCreated(
        noteId: String,
        wordCount: Int,
        characterCount: Int,
        source: String,
        hasAudio: Boolean = false,
        modelUsed: String? = null,
        confidence: Float? = null,
        language: String? = null
    ) {
        // noteId is sent under note_id, so anonymizeEventData replaces it with its 16-character
        // hash.
        val params = Bundle().apply {
            putString("note_id", noteId)
            putInt("word_count", wordCount)
            putInt("character_count", characterCount)
            putString("source", source)
            putBoolean("has_audio", hasAudio)
            modelUsed?.let { putString("model_used", it) }
            confidence?.let { putFloat("confidence_score", it) }
            language?.let { putString("language", it) }
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("note_created", params)
    }
    
    /**
     * Log note viewed event
     */
    fun logNoteViewed(
        noteId: String,
        wordCount: Int,
        timeSpentMs: Long,
        source: String
    ) {
        // view_source is the key used here for the source argument, while logNoteCreated sends its
        // source under "source".
        val params = Bundle().apply {
            putString("note_id", noteId)
            putInt("word_count", wordCount)
            putLong("time_spent_ms", timeSpentMs)
            putString("view_source", source)
            
            // Calculate reading engagement
            val wordsPerMinute = 200
            // Both divisions below are integer divisions. Example: 450 words gives 450 / 200 = 2,
            // times 60 = 120 expected seconds; 90 000 ms spent gives 90 seconds, and 90 / 120 *
            // 100 = 75%.
            val timeSpentSeconds = timeSpentMs / 1000
            val expectedReadingSeconds = wordCount / wordsPerMinute * 60
            // When fewer than 200 words make expected seconds 0, the percentage is sent as 0
            // rather than divided by zero.
            val engagementPercent = if (expectedReadingSeconds > 0) {
                (timeSpentSeconds.toFloat() / expectedReadingSeconds * 100).coerceIn(0f, 200f)
            } else 0f
            putFloat("reading_engagement_percentage", engagementPercent)
            
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("note_viewed", params)
    }
    
    /**
     * Log note updated event
     */
    fun logNoteUpdated(
        noteId: String,
        previousWordCount: Int,
        newWordCount: Int,
        editType: String,
        editMagnitude: String? = null
    ) {
        // noteId is hashed by anonymizeEventData before sending, as in the other note events.
        val params = Bundle().apply {
            putString("note_id", noteId)
            putInt("previous_word_count", previousWordCount)
            putInt("new_word_count", newWordCount)
            putString("edit_type", editType)
            // Negative when words were removed; for example, 120 to 100 gives -20.
            val wordChange = newWordCount - previousWordCount
            putInt("word_change", wordChange)
            
            // A magnitude supplied by the caller is used as is; otherwise it is derived from the
            // relative change in word count.
            val magnitude = editMagnitude ?: run {
                // Uses the absolute change over the previous count. Example: 100 to 115 gives 15%,
                // which is "moderate"; 100 to 105 gives 5%, "minor". A previous count of 0 is
                // treated as 100%, so an edit of a previously empty note is always "major".
                val changePercent = if (previousWordCount > 0) {
                    abs(wordChange).toFloat() / previousWordCount * 100
                } else 100f
                when {
                    changePercent < 10f -> "minor"
                    changePercent < 30f -> "moderate"
                    else -> "major"
                }
            }
            putString("edit_magnitude", magnitude)
            
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("note_updated", params)
    }
    
    /**
     * Log note deleted event
     */
    fun logNoteDeleted(
        noteId: String,
        wordCount: Int,
        ageInDays: Int,
        source: String,
        hadAudio: Boolean
    ) {
        // This overload and the one-argument logNoteDeleted further down both send "note_deleted",
        // with different parameter sets.
        val params = Bundle().apply {
            putString("note_id", noteId)
            putInt("word_count", wordCount)
            putInt("age_in_days", ageInDays)
            putString("delete_source", source)
            putBoolean("had_audio", hadAudio)
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("note_deleted", params)
    }
    
    /**
     * Log note shared event
     */
    fun logNoteShared(
        noteId: String,
        shareMethod: String,
        shareTarget: String? = null,
        wordCount: Int,
        includeAudio: Boolean = false
    ) {
        // shareTarget has a default but sits before wordCount, so positional callers must pass it;
        // callers who skip it have to name wordCount. The two-argument logNoteShared further down
        // sends the same event name with fewer keys.
        val params = Bundle().apply {
            putString("note_id", noteId)
            putString("share_method", shareMethod)
            shareTarget?.let { putString("share_target", it) }
            putInt("word_count", wordCount)
            putBoolean("include_audio", includeAudio)
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("note_shared", params)
    }
    
    /**
     * Log transcription pipeline completed event
     * Tracks the complete recording -> whisper -> mlkit pipeline
     */
    fun logTranscriptionPipelineCompleted(
        totalDurationMs: Long,
        recordingDurationMs: Long,
        whisperProcessingMs: Long,
        mlkitProcessingMs: Long,
        modelUsed: String,
        finalWordCount: Int,
        finalConfidence: Float,
        enhancementApplied: Boolean,
        audioSource: String
    ) {
        // The two processing times are stored separately and also summed under
        // total_processing_overhead_ms.
        val params = Bundle().apply {
            putLong("total_pipeline_duration_ms", totalDurationMs)
            putLong("recording_duration_ms", recordingDurationMs)
            putLong("whisper_processing_ms", whisperProcessingMs)
            putLong("mlkit_processing_ms", mlkitProcessingMs)
            putString("model_used", modelUsed)
            putInt("final_word_count", finalWordCount)
            putFloat("final_confidence", finalConfidence)
            putBoolean("enhancement_applied", enhancementApplied)
            putString("audio_source", audioSource)
            putLong("total_processing_overhead_ms", whisperProcessingMs + mlkitProcessingMs)
            
            // Calculate pipeline efficiency metrics
            if (recordingDurationMs > 0) {
                // Example: whisper 3000 ms plus ML Kit 500 ms over a 10 000 ms recording gives
                // 0.35. The ratio is only put when the recording duration is positive, so a zero
                // duration sends no ratio instead of an infinite or NaN value.
                val processingRatio = (whisperProcessingMs + mlkitProcessingMs).toFloat() / recordingDurationMs.toFloat()
                putFloat("pipeline_efficiency_ratio", processingRatio)
            }
            
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("transcription_pipeline_completed", params)
    }
    
    /**
     * Log smart sharing feature usage
     */
    fun logSmartSharingUsed(
        noteId: String,
        analysisTimeMs: Long,
        suggestionsCount: Int,
        selectedSuggestion: String? = null
    ) {
        // note_id is hashed on the way out; the selected suggestion is sent as given.
        val params = Bundle().apply {
            putString("note_id", noteId)
            putLong("analysis_time_ms", analysisTimeMs)
            putInt("suggestions_count", suggestionsCount)
            selectedSuggestion?.let { putString("selected_suggestion", it) }
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("smart_sharing_used", params)
    }
    
    /**
     * Log settings change
     */
    fun logSettingsChanged(
        setting: String,
        value: String
    ) {
        // Both name and value are sent as strings; this method adds no timestamp, unlike
        // logSettingChanged below.
        val params = Bundle().apply {
            putString("setting_name", setting)
            putString("setting_value", value)
        }
        logEvent("settings_changed", params)
    }
    
    /**
     * Log a single setting change with its previous and new value
     */
    fun logSettingChanged(
        settingName: String,
        previousValue: String,
        newValue: String,
        changeSource: String = "settings_screen"
    ) {
        // Sends "setting_changed" (singular), a different event name from logSettingsChanged's
        // "settings_changed".
        val params = Bundle().apply {
            putString("setting_name", settingName)
            putString("previous_value", previousValue)
            putString("new_value", newValue)
            putString("change_source", changeSource)
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("setting_changed", params)
    }
    
    /**
     * Log performance metrics
     */
    fun logPerformanceMetric(
        metric: String,
        value: Long,
        unit: String? = null
    ) {
        // metric_unit is optional and omitted when null.
        val params = Bundle().apply {
            putString("metric_name", metric)
            putLong("metric_value", value)
            unit?.let { putString("metric_unit", it) }
        }
        logEvent("performance_metric", params)
    }
    
    // =============================================================================
    // NAVIGATION EVENTS
    // =============================================================================
    
    /**
     * Log navigation event with context
     */
    fun logNavigationEvent(
        eventName: String,
        parameters: Bundle
    ) {
        // The caller's bundle goes through anonymizeEventData like any other event, so a
        // navigation_path value with more than five steps is cut to its last five.
        logEvent(eventName, parameters)
    }
    
    /**
     * Log app error event
     */
    fun logError(
        error: String,
        context: String? = null
    ) {
        // The context parameter here is an error-context string; it shadows the class's Context
        // field inside this method.
        val params = Bundle().apply {
            putString("error_message", error)
            context?.let { putString("error_context", it) }
        }
        logEvent("app_error", params)
    }
    
    /**
     * Log note search event
     */
    fun logSearchPerformed(
        query: String? = null,
        resultsCount: Int? = null
    ) {
        val params = Bundle().apply {
            // Only the first 100 characters of the query are kept, and search_query is not one of
            // the keys anonymizeEventData rewrites.
            query?.let { putString("search_query", it.take(100)) }
            resultsCount?.let { putInt("results_count", it) }
        }
        logEvent("search_performed", params)
    }
    
    // =============================================================================
    // USER PROPERTIES
    // =============================================================================
    
    /**
     * Set general user property
     */
    fun setUserProperty(name: String, value: String?) {
        // Calls Firebase directly, so user properties skip logEventWithConsent, and with it the
        // consent checks and anonymizeEventData.
        firebaseAnalytics.setUserProperty(name, value)
        Timber.d("Analytics: Set user property $name = $value")
    }

    /**
     * Set whether user is premium
     */
    fun setPremiumUser(isPremium: Boolean) {
        // Stored as the string "true" or "false", since setUserProperty takes only strings.
        setUserProperty("is_premium_user", isPremium.toString())
    }
    
    /**
     * Set total notes count for user segmentation
     */
    fun setTotalNotesCount(count: Int) {
        // Writes the same property name that updateUsagePatterns writes when it receives
        // totalNotes.
        setUserProperty("total_notes_count", count.toString())
    }
    
    /**
     * Update user property for usage patterns
     */
    fun updateUsagePatterns(
        totalNotes: Int? = null,
        sessionCount: Int? = null,
        avgSessionDurationMinutes: Int? = null,
        lastActiveTimestamp: Long? = null
    ) {
        // Every argument is optional; only the non-null ones update their properties, and any
        // exception ends the update and is logged instead of thrown.
        try {
            totalNotes?.let {
                setUserProperty("total_notes_count", it.toString())
                
                // Set user volume category
                val volumeCategory = when {
                    it < 10 -> "beginner"
                    it < 50 -> "regular"
                    it < 200 -> "power_user"
                    else -> "heavy_user"
                }
                setUserProperty("user_volume_category", volumeCategory)
            }
            
            sessionCount?.let {
                setUserProperty("total_sessions", it.toString())
            }
            
            avgSessionDurationMinutes?.let {
                setUserProperty("avg_session_duration_min", it.toString())
            }
            
            lastActiveTimestamp?.let {
                // Whole days by integer division: 86 400 000 ms per day fits in Int and the
                // subtraction is done in Long. Example: a timestamp 3.5 days ago gives 3, which is
                // "weekly"; anything under 24 hours gives 0, "daily".
                val daysSinceLastActive = ((System.currentTimeMillis() - it) / (1000 * 60 * 60 * 24)).toInt()
                val engagementLevel = when {
                    daysSinceLastActive == 0 -> "daily"
                    daysSinceLastActive < 7 -> "weekly"
                    daysSinceLastActive < 30 -> "monthly"
                    else -> "inactive"
                }
                setUserProperty("engagement_level", engagementLevel)
            }
            
            Timber.d("Analytics: Usage patterns updated")
        } catch (e: Exception) {
            Timber.e(e, "Analytics: Failed to update usage patterns")
        }
    }

    /**
     * Set device capability properties
     */
    private fun setDeviceCapabilities(context: Context) {
        // Called only from initializeUserProperties; the device manufacturer and model come
        // straight from Build.
        setUserProperty("has_bluetooth", detectBluetoothCapability(context).toString())
        setUserProperty("microphone_quality", detectMicrophoneQuality(context))
        setUserProperty("storage_category", detectStorageCategory(context))
        setUserProperty("device_sdk_version", Build.VERSION.SDK_INT.toString())
        setUserProperty("device_manufacturer", Build.MANUFACTURER)
        setUserProperty("device_model", Build.MODEL)
    }

    /**
     * Detect Bluetooth capability
     */
    private fun detectBluetoothCapability(context: Context): Boolean {
        // A missing service or a null adapter both count as having no Bluetooth; any exception
        // also yields false.
        return try {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) 
                as? BluetoothManager
            bluetoothManager?.adapter != null
        } catch (e: Exception) {
            Timber.w(e, "Analytics: Error detecting Bluetooth capability")
            false
        }
    }

    /**
     * Detect microphone quality based on device capabilities
     */
    private fun detectMicrophoneQuality(context: Context): String {
        // Checks in order: no microphone feature gives "none"; feature present without
        // RECORD_AUDIO granted gives "unknown_no_permission"; no AudioManager gives "unknown";
        // otherwise "high". No audio property is actually measured.
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) 
                as? AudioManager
            val hasMicrophonePermission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            
            when {
                !context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) -> "none"
                !hasMicrophonePermission -> "unknown_no_permission"
                audioManager == null -> "unknown"
                else -> "high"
            }
        } catch (e: Exception) {
            Timber.w(e, "Analytics: Error detecting microphone quality")
            "unknown"
        }
    }

    /**
     * Detect storage category based on available space
     */
    private fun detectStorageCategory(context: Context): String {
        return try {
            // Measures the partition holding the app's internal files directory.
            val stat = StatFs(context.filesDir.path)
            // Whole gibibytes by integer division, so 4.9 GiB free counts as 4 and falls in
            // "medium"; under 1 GiB is "low", 5 or more is "high".
            val availableGB = stat.availableBytes / (1024 * 1024 * 1024)
            
            when {
                availableGB < 1 -> "low"
                availableGB < 5 -> "medium"
                else -> "high"
            }
        } catch (e: Exception) {
            Timber.w(e, "Analytics: Error detecting storage category")
            "unknown"
        }
    }

    /**
     * Update user persona based on usage patterns
     */
    fun updateUserPersona(
        avgNoteLength: Int? = null,
        primaryUseTime: String? = null,
        featureUsagePattern: String? = null
    ) {
        // Thresholds: under 50 is "short_notes", under 200 is "medium_notes", otherwise
        // "long_form"; the other two arguments are sent as given.
        try {
            avgNoteLength?.let {
                val contentPreference = when {
                    it < 50 -> "short_notes"
                    it < 200 -> "medium_notes"
                    else -> "long_form"
                }
                setUserProperty("content_preference", contentPreference)
            }
            
            primaryUseTime?.let {
                setUserProperty("primary_use_time", it)
            }
            
            featureUsagePattern?.let {
                setUserProperty("feature_usage_pattern", it)
            }
            
            Timber.d("Analytics: User persona updated")
        } catch (e: Exception) {
            Timber.e(e, "Analytics: Failed to update user persona")
        }
    }

    /**
     * Set app variant user properties
     */
    private fun setAppVariantProperties() {
        // Both values are fixed, so every install running this code reports "premium" and "true"
        // no matter what it is actually entitled to.
        setUserProperty("app_variant", "premium")
        setUserProperty("is_premium", true.toString())
    }

    /**
     * Set user preference properties
     */
    fun updateUserPreferences(
        themeMode: String? = null,
        languageCode: String? = null,
        notificationsEnabled: Boolean? = null,
        selectedModel: String? = null
    ) {
        // Each non-null argument sets one property, and notificationsEnabled is sent as "true" or
        // "false".
        try {
            themeMode?.let {
                setUserProperty("theme_preference", it)
            }
            
            languageCode?.let {
                setUserProperty("language_preference", it)
            }
            
            notificationsEnabled?.let {
                setUserProperty("notifications_enabled", it.toString())
            }
            
            selectedModel?.let {
                setUserProperty("preferred_model", it)
            }
            
            Timber.d("Analytics: User preferences updated")
        } catch (e: Exception) {
            Timber.e(e, "Analytics: Failed to update user preferences")
        }
    }

    /**
     * Initialize all user properties at app startup
     */
    fun initializeUserProperties(context: Context) {
        // Fills the device-capability properties first, then the variant properties; an exception
        // in either stops the rest and is only logged.
        try {
            Timber.d("Analytics: Initializing user properties...")
            
            // Set device capabilities
            setDeviceCapabilities(context)
            
            // Set variant properties
            setAppVariantProperties()
            
            Timber.d("Analytics: User properties initialized successfully")
        } catch (e: Exception) {
            Timber.e(e, "Analytics: Failed to initialize user properties")
        }
    }

    // =============================================================================
    // ADVANCED FEATURES ANALYTICS
    // =============================================================================
    
    /**
     * Log note saved event
     */
    fun logNoteSaved(
        noteId: String? = null,
        wordCount: Int? = null,
        hasTitle: Boolean = false
    ) {
        // has_title is always sent; noteId and wordCount only when non-null.
        val params = Bundle().apply {
            noteId?.let { putString("note_id", it) }
            wordCount?.let { putInt("word_count", it) }
            putBoolean("has_title", hasTitle)
        }
        logEvent("note_saved", params)
    }
    
    /**
     * Log note deleted event
     */
    fun logNoteDeleted(noteId: String? = null) {
        // With no noteId this sends "note_deleted" with an empty bundle.
        val params = Bundle().apply {
            noteId?.let { putString("note_id", it) }
        }
        logEvent("note_deleted", params)
    }
    
    /**
     * Log note count milestone
     */
    fun logNoteCountMilestone(currentCount: Int, milestone: String) {
        // The milestone label is whatever string the caller passes; this method does not check it
        // against currentCount.
        val params = Bundle().apply {
            putInt("current_count", currentCount)
            putString("milestone", milestone)
        }
        logEvent("note_count_milestone", params)
    }
    
    /**
     * Log note search performed event
     */
    fun logNoteSearchPerformed(
        queryLength: Int,
        resultsCount: Int,
        searchDurationMs: Long,
        hadFilters: Boolean = false,
        filterTypes: List<String>? = null
    ) {
        // Only the query length is sent, not the query text itself.
        val params = Bundle().apply {
            putInt("query_length", queryLength)
            putInt("results_count", resultsCount)
            putLong("search_duration_ms", searchDurationMs)
            putBoolean("had_filters", hadFilters)
            // filter_types is the comma-joined list with no spaces, and filter_count is its size,
            // so an empty list sends "" and 0.
            filterTypes?.let { 
                putString("filter_types", it.joinToString(","))
                putInt("filter_count", it.size)
            }
            
            // Calculate effectiveness metrics
            val searchEffectiveness = when {
                resultsCount == 0 -> "no_results"
                resultsCount < 5 -> "few_results"
                resultsCount < 20 -> "moderate_results"
                else -> "many_results"
            }
            putString("search_effectiveness", searchEffectiveness)
            
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("note_search_performed", params)
    }
    
    /**
     * Log note shared event
     */
    fun logNoteShared(method: String, noteId: String? = null) {
        // Fewer keys than the five-argument logNoteShared above, but the same event name.
        val params = Bundle().apply {
            putString("share_method", method)
            noteId?.let { putString("note_id", it) }
        }
        logEvent("note_shared", params)
    }
    
    /**
     * Log note organized event
     */
    fun logNoteOrganized(
        noteId: String,
        organizationType: String,
        newValue: String? = null,
        previousValue: String? = null
    ) {
        // new_value and previous_value are each sent only when non-null, so a caller can report
        // only one side of a change.
        val params = Bundle().apply {
            putString("note_id", noteId)
            putString("organization_type", organizationType)
            newValue?.let { putString("new_value", it) }
            previousValue?.let { putString("previous_value", it) }
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("note_organized", params)
    }
    
    /**
     * Log settings screen viewed
     */
    fun logSettingsScreenViewed(
        timeSpentMs: Long,
        settingsViewed: List<String>? = null,
        changesCount: Int = 0
    ) {
        // settings_viewed is comma-joined with no spaces, and settings_viewed_count is the list
        // size.
        val params = Bundle().apply {
            putLong("time_spent_ms", timeSpentMs)
            putInt("changes_count", changesCount)
            settingsViewed?.let {
                putString("settings_viewed", it.joinToString(","))
                putInt("settings_viewed_count", it.size)
            }
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("settings_screen_viewed", params)
    }

    // =============================================================================
    // FEATURES & SETTINGS EVENTS
    // =============================================================================
    
    /**
     * Log whisper model selection event
     */
    fun logModelSelection(
        previousModel: String?,
        newModel: String,
        modelSize: String,
        selectionReason: String? = null
    ) {
        // previous_model is omitted when null, for example on the first selection.
        val params = Bundle().apply {
            previousModel?.let { putString("previous_model", it) }
            putString("new_model", newModel)
            putString("model_size", modelSize)
            selectionReason?.let { putString("selection_reason", it) }
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("whisper_model_selection", params)
    }

    // =============================================================================
    // WHISPER AI TRANSCRIPTION EVENTS
    // =============================================================================
    
    /**
     * Log Whisper transcription completed event
     */
    fun logWhisperTranscription(
        modelUsed: String,
        processingTimeMs: Long,
        audioLengthMs: Long,
        wordCount: Int,
        confidence: Float,
        language: String = "auto",
        segmentCount: Int? = null,
        meetsLatencyTarget: Boolean = false
    ) {
        // language defaults to "auto" when the caller passes none.
        val params = Bundle().apply {
            putString("whisper_model", modelUsed)
            putLong("processing_time_ms", processingTimeMs)
            putLong("audio_length_ms", audioLengthMs)
            putInt("word_count", wordCount)
            putFloat("confidence_score", confidence)
            putString("language", language)
            segmentCount?.let { putInt("segment_count", it) }
            putBoolean("meets_latency_target", meetsLatencyTarget)
            
            // Calculate performance metrics
            if (audioLengthMs > 0) {
                // Processing time over audio length; for example, 2000 ms for 8000 ms of audio
                // gives 0.25. It is skipped when the audio length is zero or negative.
                val processingRatio = processingTimeMs.toFloat() / audioLengthMs.toFloat()
                putFloat("performance_ratio", processingRatio)
            }
            
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("whisper_transcription_completed", params)
    }

    /**
     * Log Whisper transcription error event
     */
    fun logWhisperTranscriptionError(
        modelUsed: String?,
        errorMessage: String,
        audioLengthMs: Long? = null,
        errorContext: String? = null
    ) {
        val params = Bundle().apply {
            modelUsed?.let { putString("whisper_model", it) }
            // Cut to 200 characters here and again after sanitizing in anonymizeEventData.
            putString("error_message", errorMessage.take(200)) // Limit length
            audioLengthMs?.let { putLong("audio_length_ms", it) }
            errorContext?.let { putString("error_context", it) }
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("whisper_transcription_error", params)
    }

    // =============================================================================
    // ML KIT ENHANCEMENT EVENTS
    // =============================================================================

    /**
     * Log ML Kit enhancement performance
     */
    fun logMLKitEnhancement(
        processingTimeMs: Long,
        originalLength: Int,
        enhancedLength: Int,
        spellingCorrections: Int,
        grammarImprovements: Int,
        improvementScore: Float,
        enhancementType: String = "proofreading"
    ) {
        val params = Bundle().apply {
            putLong("mlkit_processing_time_ms", processingTimeMs)
            putInt("original_text_length", originalLength)
            putInt("enhanced_text_length", enhancedLength)
            putInt("spelling_corrections", spellingCorrections)
            putInt("grammar_improvements", grammarImprovements)
            putFloat("improvement_score", improvementScore)
            putString("enhancement_type", enhancementType)
            // Sends the sum of spelling and grammar fixes next to the two separate counts.
            putInt("total_improvements", spellingCorrections + grammarImprovements)
            // Negative when enhancement shortened the text; for example, 500 to 480 gives -20.
            putInt("length_change", enhancedLength - originalLength)
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("mlkit_enhancement_completed", params)
    }

    /**
     * Log ML Kit enhancement error
     */
    fun logMLKitEnhancementError(
        errorMessage: String,
        textLength: Int? = null,
        fallbackUsed: Boolean = false
    ) {
        val params = Bundle().apply {
            // As with the other error events, the text is cut here and later sanitized under
            // error_message.
            putString("error_message", errorMessage.take(200)) // Limit length
            textLength?.let { putInt("text_length", it) }
            putBoolean("fallback_used", fallbackUsed)
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("mlkit_enhancement_error", params)
    }

    // =============================================================================
    // ADVANCED CONVERSION TRACKING
    // =============================================================================

    /**
     * Log premium feature access attempt (not completion, just attempt)
     */
    fun logPremiumFeatureAttempt(
        featureName: String,
        isUserPremium: Boolean,
        accessGranted: Boolean,
        source: String
    ) {
        // Logs the attempt together with whether access was granted, so denied attempts are sent
        // too.
        val params = Bundle().apply {
            putString("feature_name", featureName)
            putBoolean("is_user_premium", isUserPremium)
            putBoolean("access_granted", accessGranted)
            putString("access_source", source)
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("premium_feature_attempt", params)
    }

    /**
     * Log premium feature successfully used
     */
    fun logPremiumFeatureUsed(
        featureName: String,
        usageDurationMs: Long? = null,
        usageMetadata: Map<String, Any>? = null
    ) {
        // Metadata keys go into the same bundle as feature_name, so a metadata key with the same
        // name overwrites it. timestamp is put afterwards and always wins. A metadata key named
        // "note_id" or "error_message" is rewritten by anonymizeEventData like any other.
        val params = Bundle().apply {
            putString("feature_name", featureName)
            usageDurationMs?.let { putLong("usage_duration_ms", it) }
            
            // Add custom metadata if provided
            usageMetadata?.forEach { (key, value) ->
                when (value) {
                    is String -> putString(key, value)
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                    is Float -> putFloat(key, value)
                    is Boolean -> putBoolean(key, value)
                    else -> { /* Skip unsupported types */ }
                }
            }
            
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("premium_feature_used", params)
    }

    /**
     * Log upgrade prompt shown to user
     */
    fun logUpgradePromptShown(
        context: String,
        noteCount: Int? = null
    ) {
        // upgrade_context comes from the String parameter named context, which shadows the class's
        // Context field inside this method.
        val params = Bundle().apply {
            putString("upgrade_context", context)
            noteCount?.let { putInt("current_note_count", it) }
        }
        logEvent("upgrade_prompt_shown", params)
    }

    /**
     * Log transcription accuracy feedback
     */
    fun logTranscriptionAccuracyFeedback(
        modelUsed: String,
        originalWordCount: Int,
        editedWordCount: Int,
        editDistance: Int? = null,
        userSatisfaction: String? = null
    ) {
        val params = Bundle().apply {
            putString("model_used", modelUsed)
            putInt("original_word_count", originalWordCount)
            putInt("edited_word_count", editedWordCount)
            editDistance?.let { putInt("edit_distance", it) }
            userSatisfaction?.let { putString("user_satisfaction", it) }
            
            // Calculate edit ratio
            if (originalWordCount > 0) {
                // Edited over original word count; for example, 90 edited words from 100 original
                // gives 0.9. It is only sent when the original count is positive.
                val editRatio = editedWordCount.toFloat() / originalWordCount.toFloat()
                putFloat("edit_ratio", editRatio)
            }
            
            putLong("timestamp", System.currentTimeMillis())
        }
        logEvent("transcription_accuracy_feedback", params)
    }

}
