/*
 * Wraps an Android TextToSpeech engine so text can be spoken while holding audio focus only for
 * the length of an utterance. initialize must run first; its asynchronous callback sets
 * isInitialized and attaches a progress listener, and until then speak, pause, stop and
 * setSpeechRate do nothing, and setLanguage returns false. speak requests transient focus,
 * installs a completion callback that releases focus, then flushes the queue with one fixed
 * utterance id. Progress events pass word ranges to the highlight listener and send (-1, -1) to
 * clear it on completion, error or stop. Losing focus stops playback and notifies the interruption
 * listener.
 */
package online.dortetor.transcriber.tts

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale

class TtsManager(
    private val context: Context,
) {
    companion object {
        private const val TAG = "TtsManager"
        /**
         * Every utterance uses this id, so progress callbacks cannot tell one speak call from
         * another.
         */
        private const val UTTERANCE_ID = "dortetor_tts_utterance"
    }

    private var textToSpeech: TextToSpeech? = null
    private var isInitialized = false
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Both requestAudioFocus and abandonAudioFocus check this flag, so repeated calls neither
     * request focus twice nor abandon a request that is not held.
     */
    private var hasAudioFocus = false

    // Callback for when engine initialization finishes
    private var onInitListener: ((Boolean) -> Unit)? = null

    // Callback for when playback completes
    private var onPlaybackCompleteListener: (() -> Unit)? = null

    // Callback for when word boundary is reached
    private var onWordHighlightListener: ((start: Int, end: Int) -> Unit)? = null

    // Callback for when playback is interrupted by audio focus
    private var onInterruptionListener: (() -> Unit)? = null

    /**
     * All three kinds of loss, including the duckable one, go through pause, which also abandons
     * focus. Gaining focus only logs, so playback does not resume by itself.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Log.d(TAG, "Audio focus lost: $focusChange")
                // Stop TTS playback - TTS is not ducked, but stopped on focus loss
                pause()
                onInterruptionListener?.invoke()
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                Log.d(TAG, "Audio focus gained")
            }
        }
    }

    fun initialize(onInit: (Boolean) -> Unit) {
        onInitListener = onInit
        // The status callback fires asynchronously. Until it reports SUCCESS, isInitialized stays
        // false and the public methods return early.
        textToSpeech =
            TextToSpeech(context) { status ->
                isInitialized = status == TextToSpeech.SUCCESS
                if (isInitialized) {
                    textToSpeech?.setOnUtteranceProgressListener(
                        object : UtteranceProgressListener() {
                            override fun onStart(utteranceId: String?) {
                                Log.d(TAG, "TTS playback started")
                            }

                            override fun onDone(utteranceId: String?) {
                                Log.d(TAG, "TTS playback completed")
                                onWordHighlightListener?.invoke(-1, -1) // Clear highlight
                                onPlaybackCompleteListener?.invoke()
                            }

                            override fun onError(utteranceId: String?) {
                                Log.e(TAG, "TTS playback error")
                                onWordHighlightListener?.invoke(-1, -1) // Clear highlight on error
                                // Errors take the same completion path as onDone, so focus is
                                // released and the caller's onComplete runs on failure too.
                                onPlaybackCompleteListener?.invoke()
                            }

                            override fun onRangeStart(
                                utteranceId: String?,
                                start: Int,
                                end: Int,
                                frame: Int,
                            ) {
                                // This callback is invoked for each word/token as it is spoken
                                Log.v(TAG, "Word boundary: start=$start, end=$end")
                                onWordHighlightListener?.invoke(start, end)
                            }
                        },
                    )
                    Log.d(TAG, "TTS engine initialized successfully")
                } else {
                    Log.e(TAG, "TTS engine initialization failed")
                }
                onInitListener?.invoke(isInitialized)
            }
    }

    private fun requestAudioFocus(): Boolean {
        // If focus is already held, the existing request is kept and no new request object is
        // built.
        if (hasAudioFocus) return true

        val audioAttributes =
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

        // TTS uses AUDIOFOCUS_GAIN_TRANSIENT (not MAY_DUCK)
        audioFocusRequest =
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .build()

        // A denied request leaves hasAudioFocus false, which makes speak log and return without
        // speaking.
        val result = audioManager.requestAudioFocus(audioFocusRequest!!)
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        Log.d(TAG, "Audio focus request result: $hasAudioFocus")
        return hasAudioFocus
    }

    private fun abandonAudioFocus() {
        if (!hasAudioFocus) return
        audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        hasAudioFocus = false
        Log.d(TAG, "Audio focus abandoned")
    }

    fun speak(
        text: String,
        onComplete: (() -> Unit)? = null,
    ) {
        if (!isInitialized || text.isBlank()) {
            Log.w(TAG, "Cannot speak - TTS not initialized or text is blank")
            return
        }

        // Request audio focus before speaking
        if (!requestAudioFocus()) {
            Log.w(TAG, "Failed to gain audio focus")
            return
        }

        // This is replaced on each call, so only the latest onComplete is kept. It abandons focus
        // before invoking the caller's callback.
        onPlaybackCompleteListener = {
            abandonAudioFocus()
            onComplete?.invoke()
        }

        textToSpeech?.speak(
            text,
            TextToSpeech.QUEUE_FLUSH,
            null,
            UTTERANCE_ID,
        )

        Log.d(TAG, "Speaking text: ${text.take(50)}...")
    }

    /**
     * This does the same as stop except that it leaves the current word highlight in place,
     * because it sends no (-1, -1) clear signal.
     */
    fun pause() {
        if (!isInitialized) return

        textToSpeech?.stop()
        abandonAudioFocus()
        Log.d(TAG, "TTS playback paused/stopped")
    }

    fun stop() {
        if (!isInitialized) return

        textToSpeech?.stop()
        abandonAudioFocus()
        onWordHighlightListener?.invoke(-1, -1) // Clear highlight
        Log.d(TAG, "TTS playback stopped")
    }

    /**
     * There is no isInitialized check here, so this also cleans up after a failed initialization.
     * The listeners are nulled so later engine events reach nothing, and initialize must be called
     * again before speaking.
     */
    fun shutdown() {
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        abandonAudioFocus()
        textToSpeech = null
        isInitialized = false
        onInitListener = null
        onPlaybackCompleteListener = null
        onInterruptionListener = null
        onWordHighlightListener = null
        Log.d(TAG, "TTS engine shutdown")
    }

    fun isSpeaking(): Boolean {
        return textToSpeech?.isSpeaking ?: false
    }

    /**
     * @param rate Speech rate where 1.0 is normal speed
     * Range: 0.5 (half speed) to 2.0 (double speed)
     */
    fun setSpeechRate(rate: Float) {
        if (!isInitialized) {
            Log.w(TAG, "Cannot set speech rate - TTS not initialized")
            return
        }

        // For example, 3.0 becomes 2.0 and 0.2 becomes 0.5.
        val clampedRate = rate.coerceIn(0.5f, 2.0f)
        textToSpeech?.setSpeechRate(clampedRate)
        Log.d(TAG, "Speech rate set to: ${clampedRate}x")
    }

    /**
     * @param language BCP-47 language code (e.g., "cs", "en", "cs-CZ")
     * @return false if the language data is missing or the language is not supported
     */
    fun setLanguage(language: String): Boolean {
        if (!isInitialized) {
            return false
        }

        val locale = Locale.forLanguageTag(language)
        val result = textToSpeech?.setLanguage(locale)

        // Any other result code from the engine counts as success.
        return result != TextToSpeech.LANG_MISSING_DATA &&
            result != TextToSpeech.LANG_NOT_SUPPORTED
    }

    fun setOnInterruptionListener(onInterruption: () -> Unit) {
        onInterruptionListener = onInterruption
    }

    /**
     * The callback receives start and end offsets for each spoken range from onRangeStart, or (-1,
     * -1) meaning the highlight should be cleared.
     */
    fun setOnWordHighlightListener(onWordHighlight: (start: Int, end: Int) -> Unit) {
        onWordHighlightListener = onWordHighlight
    }
}
