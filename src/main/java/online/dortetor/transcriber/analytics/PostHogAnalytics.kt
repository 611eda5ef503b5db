/*
 * Sends anonymous product analytics to PostHog while honouring an opt-out that defaults to
 * granted. init must run first: it opens the preference file, applies the cached consent, starts
 * watching the consent flow, and registers the app tags as super properties. Every public helper
 * goes through capture or captureError, which drop the event while consent is off. The same
 * preference file also holds a running note count and one-time flags that drive the activation,
 * milestone and premium-first-open events. Durations, sizes, counts, speeds and throwables are
 * turned into small fixed sets of strings before they are sent.
 */
package online.dortetor.transcriber.analytics

import android.content.Context
import android.content.SharedPreferences
import com.posthog.PostHog
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.collectLatest

/**
 * Thin wrapper around PostHog so call sites never deal with SDK plumbing.
 *
 * Every event is tagged with `app_name`, `app_flavor` and `app_version`.
 *
 * Consent is enabled by default; users can opt out of the anonymous product
 * analytics.
 */
object PostHogAnalytics {

    /**
     * The preference file is opened in private mode and stores the consent cache, the note counter
     * and the one-time flags under the keys below.
     */
    private const val PREFS_NAME = "dortetor_posthog"
    private const val KEY_CONSENT_CACHE = "analytics_consent"
    private const val KEY_NOTES_CREATED = "notes_created"
    private const val KEY_ACTIVATION_SENT = "activation_sent"
    private const val KEY_PREMIUM_FIRST_OPEN_SENT = "premium_first_open_sent"
    const val APP_NAME = "transcriber"

    /**
     * Returns a fixed value, so every event is tagged with the same flavor.
     */
    private fun appFlavor(): String = "premium"

    /**
     * Null until init runs. While it is null the counter returns 0 and markOnce returns false, so
     * no activation, milestone or premium-first-open event can fire.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    /**
     * Volatile because the consent collector writes it on an IO thread while callers on other
     * threads read it.
     */
    @Volatile
    private var consentGranted: Boolean = true

    fun init(context: Context) {
        val appCtx = context.applicationContext
        // prefs has to be set before applyConsent runs, so the consent value read from the cache
        // can also be written back to it.
        prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Seed the in-memory flag from the synchronous cache so the very first
        // events fired before the consent flow emits still respect opt-out.
        applyConsent(prefs?.getBoolean(KEY_CONSENT_CACHE, true) ?: true)
        observeConsent(appCtx)

        // The super properties and user properties below are registered only if consent is on when
        // init runs. capture still adds the three app tags to each event, so events sent later
        // still carry them.
        if (!canSend()) return

        // Super properties — automatically attached to every capture().
        PostHog.register("app_name", APP_NAME)
        PostHog.register("app_flavor", appFlavor())
        PostHog.register("app_version", "1.19.0-premium")
        // userPropertiesSetOnce records the version only the first time it is seen for a person
        // and never overwrites it. The plain userProperties are updated on each launch.
        PostHog.capture(
            event = "\$set",
            userProperties = mapOf(
                "app_name" to APP_NAME,
                "app_flavor" to appFlavor(),
            ),
            userPropertiesSetOnce = mapOf(
                "first_app_version" to "1.19.0-premium",
            ),
        )
    }

    /**
     * Applies the consent to the in-memory flag, the prefs cache and the
     * PostHog SDK.
     */
    private fun applyConsent(granted: Boolean) {
        // The flag is set first so canSend reflects the new choice at once, even if the cache
        // write or the SDK call fails afterwards.
        consentGranted = granted
        prefs?.edit()?.putBoolean(KEY_CONSENT_CACHE, granted)?.apply()
        // Any exception from the SDK opt-in or opt-out call is swallowed. The flag and the cache
        // stay updated either way.
        runCatching { if (granted) PostHog.optIn() else PostHog.optOut() }
    }

    /**
     * The only gate used by the capture paths and by isFeatureEnabled.
     */
    private fun canSend(): Boolean = consentGranted

    /** Whether anonymous product analytics is currently allowed to send. */
    fun isConsentGranted(): Boolean = consentGranted

    private fun incrementNoteCount(): Int {
        val sharedPrefs = prefs ?: return 0
        // Read, add one, write back. Two concurrent calls can read the same value, and apply()
        // writes asynchronously while the in-memory value updates at once.
        val updated = sharedPrefs.getInt(KEY_NOTES_CREATED, 0) + 1
        sharedPrefs.edit().putInt(KEY_NOTES_CREATED, updated).apply()
        return updated
    }

    /**
     * Returns true only on the first call for a key, and records that call so later calls return
     * false.
     */
    private fun markOnce(key: String): Boolean {
        val sharedPrefs = prefs ?: return false
        if (sharedPrefs.getBoolean(key, false)) return false
        sharedPrefs.edit().putBoolean(key, true).apply()
        return true
    }

    private fun observeConsent(context: Context) {
        // Follows the analytics-consent flow on IO; `runCatching` keeps a
        // failing flow from crashing the app.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            runCatching {
                // collectLatest applies each emitted consent value in order. The scope has no
                // owner and is never cancelled, so this runs for the life of the process.
                AnalyticsConsent(context).getConsentFlow().collectLatest { applyConsent(it.analyticsEnabled) }
            }
        }
    }

    fun capture(event: String, properties: Map<String, Any> = emptyMap()) {
        if (!canSend()) return
        // The app tags sit on the right of the plus, so they replace any caller keys with the same
        // names, for example a caller-supplied app_name.
        PostHog.capture(
            event = event,
            properties = properties + mapOf(
                "app_name" to APP_NAME,
                "app_flavor" to appFlavor(),
                "app_version" to "1.19.0-premium",
            ),
        )
    }

    /** Captures a throwable to PostHog error tracking with a feature tag. */
    fun captureError(throwable: Throwable, where: String) {
        // When consent is off the throwable is not reported. The runCatching block keeps a
        // reporting failure from throwing into the caller's error handling.
        if (!canSend()) return
        runCatching {
            PostHog.captureException(
                throwable,
                mapOf(
                    "app_name" to APP_NAME,
                    "app_flavor" to appFlavor(),
                    "where" to where,
                ),
            )
        }
    }

    /**
     * Callers pass names from Screens, and the name is sent as the screen property.
     */
    fun screen(name: String) {
        capture(Events.SCREEN_VIEWED, mapOf("screen" to name))
    }

    // ---- Lifecycle ----

    fun appOpened() {
        capture(Events.APP_OPENED)
    }

    // ---- Models ----

    fun modelSelected(model: String, previousModel: String) {
        capture(
            Events.MODEL_SELECTED,
            mapOf("model" to model, "previous_model" to previousModel),
        )
    }

    fun modelDownloadStarted(model: String) {
        capture(Events.MODEL_DOWNLOAD_STARTED, mapOf("model" to model))
    }

    fun modelDownloadCompleted(model: String) {
        capture(Events.MODEL_DOWNLOAD_COMPLETED, mapOf("model" to model))
    }

    fun modelDownloadFailed(model: String, reason: String) {
        capture(
            Events.MODEL_DOWNLOAD_FAILED,
            mapOf("model" to model, "reason" to reason),
        )
    }

    // ---- Transcription ----

    fun transcriptionStarted(model: String, source: String) {
        capture(
            Events.TRANSCRIPTION_STARTED,
            mapOf("model" to model, "source" to source),
        )
    }

    /**
     * Raw millisecond values are never sent. Only their buckets are, and speed is derived from the
     * same two inputs.
     */
    fun transcriptionCompleted(
        model: String,
        audioLengthMs: Long,
        latencyMs: Long,
        source: String,
    ) {
        capture(
            Events.TRANSCRIPTION_COMPLETED,
            mapOf(
                "model" to model,
                "source" to source,
                "audio_length" to durationBucket(audioLengthMs),
                "latency" to durationBucket(latencyMs),
                "speed" to speedBucket(audioLengthMs, latencyMs),
            ),
        )
    }

    fun transcriptionFailed(model: String, reason: String, source: String) {
        capture(
            Events.TRANSCRIPTION_FAILED,
            mapOf("model" to model, "reason" to reason, "source" to source),
        )
    }

    /**
     * A null or blank language is left out of the properties instead of being sent empty.
     */
    fun noteCreated(source: String, model: String, language: String? = null) {
        val props = mutableMapOf<String, Any>(
            "source" to source,
            "model" to model,
        )
        if (!language.isNullOrBlank()) {
            props["language"] = language
        }

        capture(Events.NOTE_CREATED, props)

        // The counter advances on every call, whether or not the capture above was sent.
        val notesCreated = incrementNoteCount()
        // Only the first note ever recorded in this preference file produces an activation event.
        // On that first call the count is 1, so the milestone event for 1 fires right after it.
        if (markOnce(KEY_ACTIVATION_SENT)) {
            capture(Events.ACTIVATION, mapOf("source" to source))
        }
        // For example, the third note gives a count of 3, which is in the set, so note_milestone
        // is sent with count 3. The fourth note sends nothing extra.
        if (notesCreated in NOTE_MILESTONES) {
            capture(Events.NOTE_MILESTONE, mapOf("count" to notesCreated))
        }
    }

    // ---- Audio recording ----

    fun recordingStarted(model: String) {
        capture(Events.RECORDING_STARTED, mapOf("model" to model))
    }

    fun recordAudioTapped(forBackground: String) {
        capture(Events.RECORD_AUDIO_TAPPED, mapOf("for" to forBackground))
    }

    fun recordingCompleted(durationMs: Long) {
        capture(
            Events.RECORDING_COMPLETED,
            mapOf("duration" to durationBucket(durationMs)),
        )
    }

    // ---- Imports ----

    fun importStarted(source: String) {
        capture(Events.IMPORT_STARTED, mapOf("source" to source))
    }

    fun importCompleted(source: String, fileSizeBytes: Long) {
        capture(
            Events.IMPORT_COMPLETED,
            mapOf("source" to source, "file_size" to sizeBucket(fileSizeBytes)),
        )
    }

    fun importFailed(source: String, reason: String) {
        capture(
            Events.IMPORT_FAILED,
            mapOf("source" to source, "reason" to reason),
        )
    }

    // ---- Notes ----

    fun noteShared(target: String) {
        capture(Events.NOTE_SHARED, mapOf("target" to target))
    }

    fun noteExported(format: String, noteCount: Int) {
        capture(
            Events.NOTE_EXPORTED,
            mapOf("format" to format, "note_count" to countBucket(noteCount)),
        )
    }

    // ---- Quick actions ----

    fun quickActionSelected(action: String, context: String) {
        capture(
            Events.QUICK_ACTION_SELECTED,
            mapOf("action" to action, "menu_context" to context),
        )
    }

    // ---- Monetization ----

    fun upgradeClicked(source: String) {
        capture(Events.UPGRADE_CLICKED, mapOf("source" to source))
    }

    fun paywallViewed(trigger: String, noteCount: Int) {
        capture(
            Events.PAYWALL_VIEWED,
            mapOf("trigger" to trigger, "note_count" to countBucket(noteCount)),
        )
    }

    fun featureBlockedFree(feature: String) {
        capture(Events.FEATURE_BLOCKED_FREE, mapOf("feature" to feature))
    }

    fun premiumFirstOpenIfNeeded() {
        // markOnce records the flag before capture runs, so the event is attempted at most once
        // per install.
        if (!markOnce(KEY_PREMIUM_FIRST_OPEN_SENT)) return
        capture(Events.PREMIUM_FIRST_OPEN)
    }

    fun isFeatureEnabled(flag: String, default: Boolean = false): Boolean {
        if (!canSend()) return default
        // Falls back to the caller's default when consent is off or the SDK call throws.
        return runCatching { PostHog.isFeatureEnabled(flag, default) }.getOrDefault(default)
    }

    // ---- Bucketing helpers (keep properties low-cardinality) ----

    fun durationBucket(ms: Long): String {
        // Zero and negative values map to "unknown". Each bucket includes its lower bound, so
        // 15_000 gives "15-60s" and 45_000 also gives "15-60s".
        if (ms <= 0) return "unknown"
        return when {
            ms < 15_000L -> "0-15s"
            ms < 60_000L -> "15-60s"
            ms < 5 * 60_000L -> "1-5m"
            ms < 15 * 60_000L -> "5-15m"
            ms < 60 * 60_000L -> "15-60m"
            else -> "60m+"
        }
    }

    fun sizeBucket(bytes: Long): String {
        if (bytes <= 0) return "unknown"
        // One binary megabyte (1024 × 1024 bytes). For example, 5_000_000 bytes is about 4.8 MB
        // and lands in "1-10MB".
        val mb = 1_048_576L
        return when {
            bytes < 1 * mb -> "0-1MB"
            bytes < 10 * mb -> "1-10MB"
            bytes < 50 * mb -> "10-50MB"
            bytes < 200 * mb -> "50-200MB"
            bytes < 500 * mb -> "200-500MB"
            else -> "500MB+"
        }
    }

    fun countBucket(count: Int): String {
        // Each upper bound is inclusive, so 5 gives "2-5" and 6 gives "6-20".
        if (count <= 0) return "0"
        return when {
            count == 1 -> "1"
            count <= 5 -> "2-5"
            count <= 20 -> "6-20"
            count <= 50 -> "21-50"
            count <= 200 -> "51-200"
            else -> "200+"
        }
    }

    /**
     * Buckets speed as a ratio of audio length to transcription latency.
     */
    private fun speedBucket(audioLengthMs: Long, latencyMs: Long): String {
        // Guarding against zero latency also prevents dividing by zero.
        if (audioLengthMs <= 0 || latencyMs <= 0) return "unknown"
        // A ratio above 1 means faster than real time. For example, 60_000 ms of audio processed
        // in 20_000 ms gives 3.0, which is "3-10x_realtime". The same audio taking 150_000 ms
        // gives 0.4, which is "slower_than_2x_realtime".
        val ratio = audioLengthMs.toDouble() / latencyMs.toDouble()
        return when {
            ratio < 0.5 -> "slower_than_2x_realtime"
            ratio < 1.0 -> "slower_than_realtime"
            ratio < 3.0 -> "1-3x_realtime"
            ratio < 10.0 -> "3-10x_realtime"
            else -> "10x+_realtime"
        }
    }

    // ---- Error reason bucketing (low-cardinality, no raw exception names) ----

    /** Maps a throwable to a coarse reason bucket for PostHog. */
    fun reasonOf(throwable: Throwable?): String = when {
        throwable == null -> Reasons.UNKNOWN
        throwable is OutOfMemoryError -> Reasons.OUT_OF_MEMORY
        // FileNotFoundException is an IOException, so it has to be matched before the generic IO
        // branch.
        throwable is FileNotFoundException -> Reasons.NOT_FOUND
        // SocketTimeoutException extends InterruptedIOException, so it is checked first. Otherwise
        // timeouts would be reported as cancelled.
        throwable is SocketTimeoutException -> Reasons.TIMEOUT
        throwable is InterruptedIOException -> Reasons.CANCELLED
        throwable is SecurityException -> Reasons.SECURITY
        throwable is IOException -> Reasons.IO
        // CancellationException is a subclass of IllegalStateException, so it has to be checked
        // first or cancellations would be reported as illegal_state.
        throwable is CancellationException -> Reasons.CANCELLED
        throwable is IllegalStateException -> Reasons.ILLEGAL_STATE
        // Throwables that match none of the branches above are classified by their cause. The
        // identity check stops a throwable that names itself as its own cause from recursing
        // forever.
        throwable.cause != null && throwable.cause !== throwable -> reasonOf(throwable.cause)
        else -> Reasons.UNKNOWN
    }

    // ---- Event names ----

    object Events {
        /**
         * Event names sent as the PostHog event field. Renaming one changes how its events are
         * grouped from then on.
         */
        const val APP_OPENED = "app_opened"
        const val SCREEN_VIEWED = "screen_viewed"
        const val MODEL_SELECTED = "model_selected"
        const val MODEL_DOWNLOAD_STARTED = "model_download_started"
        const val MODEL_DOWNLOAD_COMPLETED = "model_download_completed"
        const val MODEL_DOWNLOAD_FAILED = "model_download_failed"
        const val TRANSCRIPTION_STARTED = "transcription_started"
        const val TRANSCRIPTION_COMPLETED = "transcription_completed"
        const val TRANSCRIPTION_FAILED = "transcription_failed"
        const val NOTE_CREATED = "note_created"
        const val NOTE_MILESTONE = "note_milestone"
        const val ACTIVATION = "activation"
        const val RECORDING_STARTED = "recording_started"
        const val RECORDING_COMPLETED = "recording_completed"
        const val RECORD_AUDIO_TAPPED = "record_audio_tapped"
        const val IMPORT_STARTED = "import_started"
        const val IMPORT_COMPLETED = "import_completed"
        const val IMPORT_FAILED = "import_failed"
        const val NOTE_SHARED = "note_shared"
        const val NOTE_EXPORTED = "note_exported"
        const val QUICK_ACTION_SELECTED = "quick_action_selected"
        const val UPGRADE_CLICKED = "upgrade_clicked"
        const val PAYWALL_VIEWED = "paywall_viewed"
        const val FEATURE_BLOCKED_FREE = "feature_blocked_free"
        const val PREMIUM_FIRST_OPEN = "premium_first_open"
    }

    // ---- Screens ----

    object Screens {
        /**
         * Values passed to screen, which sends them as the screen property.
         */
        const val MODEL_SELECTION = "model_selection"
        const val RECORDING = "recording"
        const val TRANSCRIPTION = "transcription"
        const val NOTES_LIST = "notes_list"
        const val NOTE_DETAIL = "note_detail"
        const val NOTE_EDIT = "note_edit"
        const val SETTINGS = "settings"
        const val ABOUT_US = "about_us"
        const val PRIVACY_POLICY = "privacy_policy"
    }

    // ---- Sources ----

    object Sources {
        /**
         * Values callers pass as the source property of note, transcription and import events.
         */
        const val MANUAL_TEXT = "manual_text"
        const val IMAGE_IMPORT = "image_import"
        const val VIDEO_IMPORT = "video_import"
        const val AUDIO_IMPORT = "audio_import"
        const val SHARE_INTENT = "share_intent"
        const val RECORDING = "recording"
    }

    /**
     * The fixed set of reason strings that reasonOf can return.
     */
    object Reasons {
        const val OUT_OF_MEMORY = "out_of_memory"
        const val NOT_FOUND = "not_found"
        const val TIMEOUT = "timeout"
        const val CANCELLED = "cancelled"
        const val SECURITY = "security"
        const val IO = "io"
        const val ILLEGAL_STATE = "illegal_state"
        const val UNKNOWN = "unknown"
    }

    /**
     * Counts at which noteCreated sends note_milestone. Counts between these values send nothing
     * extra.
     */
    private val NOTE_MILESTONES = setOf(1, 3, 10, 25, 50, 100, 250)
}
