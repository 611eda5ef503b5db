/*
 * Shows a read-aloud player card that speaks the given text through a TtsManager and tracks a
 * small UI state: initialized, playing, paused and error. TextToSpeechPlayer owns the engine, the
 * saved-settings reader, the speech rate and that state. It initializes the engine once, reapplies
 * the language when it changes, pauses or stops on lifecycle events and shuts the engine down when
 * it leaves composition. TextToSpeechContent draws the controls but holds no playback state: each
 * button calls the manager and then reports a new state copy upward through onStateChange. The
 * speed value travels both ways between the two through speechRate and onSpeechRateChange.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import online.dortetor.transcriber.R
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch
import online.dortetor.transcriber.tts.TtsManager
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager

/**
 * Callers pass the text and a language code. onWordHighlight receives the start and end offsets
 * reported by the manager's word listener, and the close button is drawn only when onClose is
 * non-null.
 */
@Composable
fun TextToSpeechPlayer(
    text: String,
    language: String = "en",
    modifier: Modifier = Modifier,
    onWordHighlight: (start: Int, end: Int) -> Unit = { _, _ -> },
    onClose: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Single source of playback state for the card; every writer replaces it with a copy instead
    // of changing fields in place.
    var ttsState by remember { mutableStateOf(TextToSpeechUiState()) }
    val ttsManager = remember { TtsManager(context) }
    val settings = remember { SettingsPreferencesManager(context) }
    // Starts at 1f and is replaced by the saved speed once the coroutine below reads it.
    var speechRate by remember { mutableStateOf(1f) }
    // Set only by the initialize callback. The speed coroutine and the language effect check it so
    // they only configure an engine that reported success.
    var engineReady by remember { mutableStateOf(false) }
    // Read inside the initialize callback, which may fire after later recompositions, so it sees
    // the newest language rather than the first one.
    val currentLanguage by rememberUpdatedState(language)

    // Load saved settings at startup
    DisposableEffect(Unit) {
        // Loading the saved speed and starting the engine can finish in either order, so both
        // paths apply the rate. Example: if the engine is ready first, the callback sets 1f and
        // this coroutine then sets the saved 1.5; if 1.5 loads first, the callback applies 1.5
        // itself.
        scope.launch {
            speechRate = settings.getTtsSpeed()
            if (engineReady) ttsManager.setSpeechRate(speechRate)
        }

        ttsManager.initialize { success ->
            engineReady = success
            if (success) {
                // A language the engine rejects leaves isInitialized false, which disables the
                // play and stop buttons.
                val languageSet = ttsManager.setLanguage(currentLanguage)
                ttsManager.setSpeechRate(speechRate)
                // Copies the latest state so fields set elsewhere, such as isPlaying, are kept and
                // only isInitialized and error change.
                val currentState = ttsState
                ttsState = if (languageSet) {
                    currentState.copy(isInitialized = true, error = null)
                } else {
                    currentState.copy(isInitialized = false, error = TtsError.LanguageNotSupported(currentLanguage))
                }
            } else {
                val currentState = ttsState
                ttsState = currentState.copy(isInitialized = false, error = TtsError.InitializationFailed("Failed to initialize TTS engine"))
            }
        }
        // An interruption reported by the manager is shown as paused, not stopped.
        ttsManager.setOnInterruptionListener {
            val currentState = ttsState
            ttsState = currentState.copy(isPlaying = false, isPaused = true)
        }
        ttsManager.setOnWordHighlightListener { start, end -> onWordHighlight(start, end) }

        // Keyed on Unit, so the engine is created and initialized once and shut down only when the
        // player leaves composition.
        onDispose { ttsManager.shutdown() }
    }

    // Applies a changed language to the already running engine
    LaunchedEffect(language) {
        // This also runs on the first composition, but engineReady is still false then; the
        // initialize callback sets the first language itself.
        if (engineReady) {
            val languageSet = ttsManager.setLanguage(language)
            ttsState = if (languageSet) {
                ttsState.copy(isInitialized = true, error = null)
            } else {
                ttsState.copy(isInitialized = false, error = TtsError.LanguageNotSupported(language))
            }
        }
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Pausing only interrupts active playback and sets isPaused. ON_STOP, which
                // follows once the screen is no longer visible, stops the engine and clears both
                // flags.
                Lifecycle.Event.ON_PAUSE -> {
                    if (ttsState.isPlaying) {
                        ttsManager.pause()
                        val cs = ttsState; ttsState = cs.copy(isPlaying = false, isPaused = true)
                    }
                }
                Lifecycle.Event.ON_STOP -> {
                    ttsManager.stop()
                    val cs = ttsState; ttsState = cs.copy(isPlaying = false, isPaused = false)
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Keyed on the owner, so a new owner gets the observer and the old one has it removed.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Simple animations
    val infiniteTransition = rememberInfiniteTransition(label = "tts_animations")
    // Scales from 1 to 1.12 over 1000 ms and back again, a two-second cycle. It is applied to the
    // play button only while playing.
    val pulseAnimation by infiniteTransition.animateFloat(initialValue = 1f, targetValue = 1.12f, animationSpec = infiniteRepeatable(animation = tween(1000, easing = EaseInOut), repeatMode = RepeatMode.Reverse), label = "pulse_animation")

    // Card styling
    Box(modifier = modifier.fillMaxWidth().shadow(elevation = 12.dp, shape = RoundedCornerShape(24.dp)), contentAlignment = Alignment.TopStart) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color.Transparent)
        ) {
            // The content gets the state and setters but not ownership. It reports each new state
            // through onStateChange and each speed through onSpeechRateChange.
            TextToSpeechContent(
                ttsManager = ttsManager,
                scope = scope,
                settings = settings,
                onClose = onClose,
                ttsState = ttsState,
                onStateChange = { ttsState = it },
                pulseAnimation = pulseAnimation,
                text = text,
                speechRate = speechRate,
                onSpeechRateChange = { speechRate = it }
            )
        }
    }
}

/**
 * Body of the player card: title and close, play/pause and stop, and the speed section behind
 * an expand toggle.
 */
@Composable
private fun TextToSpeechContent(
    ttsManager: TtsManager,
    scope: CoroutineScope,
    settings: SettingsPreferencesManager,
    onClose: (() -> Unit)?,
    ttsState: TextToSpeechUiState,
    onStateChange: (TextToSpeechUiState) -> Unit,
    pulseAnimation: Float,
    text: String,
    speechRate: Float,
    onSpeechRateChange: (Float) -> Unit
) {
    // Callbacks that run after this composition read the latest state, not the one they captured.
    val latestState = rememberUpdatedState(ttsState)
    // Rebuilt whenever ttsState changes, because ttsState is the remember key, so PlayPauseIcon
    // reads a holder that mirrors the current state.
    val uiState = remember(ttsState) { mutableStateOf(ttsState) }
    val isExpanded = remember { mutableStateOf(false) }
    // Local speed holder shared with TtsSpeedSection. The first effect copies a new speechRate in,
    // and the second reports each change of the holder back up. Example: the holder becomes 1.5,
    // onSpeechRateChange(1.5) sets the parent's speechRate to 1.5, the first effect writes 1.5
    // again, the value is unchanged and the loop ends.
    val currentSpeed = remember { mutableFloatStateOf(speechRate) }
    LaunchedEffect(speechRate) { currentSpeed.floatValue = speechRate }
    LaunchedEffect(currentSpeed.floatValue) { onSpeechRateChange(currentSpeed.floatValue) }

    // Infinite end offsets make the gradient run from the top-left to the bottom-right corner of
    // whatever size the box gets.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(Color(0xFF4CAF50), Color(0xFF2196F3)),
                    start = Offset(0f, 0f),
                    end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                )
            )
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                SpeakIcon(modifier = Modifier.size(20.dp), color = Color.White)
                Text(
                    text = "Read aloud",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                if (onClose != null) {
                    // Uses latestState because the click can come after recompositions this lambda
                    // did not see. The engine is stopped and the flags cleared before onClose
                    // hands control to the caller.
                    IconButton(onClick = {
                        ttsManager.stop()
                        onStateChange(latestState.value.copy(isPlaying = false, isPaused = false))
                        onClose()
                    }) {
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close), tint = Color.White)
                    }
                }
            }

            // Each error kind maps to one message; InitializationFailed and PlaybackFailed show
            // their own message text.
            ttsState.error?.let { error ->
                Text(
                    text = when (error) {
                        is TtsError.EngineNotAvailable -> "Text-to-speech engine not available"
                        is TtsError.InitializationFailed -> error.message
                        is TtsError.LanguageNotSupported -> "Language not supported: ${error.language}"
                        is TtsError.PlaybackFailed -> error.message
                    },
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Works as a toggle that is enabled only when isInitialized is true. While playing
                // it pauses. Otherwise it calls speak with the whole text, whether the state was
                // idle or paused, and marks the state as playing at once.
                IconButton(
                    onClick = {
                        if (ttsState.isPlaying) {
                            ttsManager.pause()
                            onStateChange(ttsState.copy(isPlaying = false, isPaused = true))
                        } else {
                            // The completion callback runs when playback ends, later than this
                            // click. It copies latestState rather than the captured ttsState, so
                            // changes to error or isInitialized made in the meantime are kept.
                            ttsManager.speak(text) {
                                onStateChange(latestState.value.copy(isPlaying = false, isPaused = false))
                            }
                            onStateChange(ttsState.copy(isPlaying = true, isPaused = false))
                        }
                    },
                    enabled = ttsState.isInitialized,
                    modifier = Modifier
                        .size(56.dp)
                        .graphicsLayer(
                            scaleX = if (ttsState.isPlaying) pulseAnimation else 1f,
                            scaleY = if (ttsState.isPlaying) pulseAnimation else 1f
                        )
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.25f))
                ) {
                    PlayPauseIcon(uiState = uiState)
                }
                // Stop clears both flags, so the UI leaves the paused state as well as the playing
                // one.
                IconButton(
                    onClick = {
                        ttsManager.stop()
                        onStateChange(ttsState.copy(isPlaying = false, isPaused = false))
                    },
                    enabled = ttsState.isInitialized
                ) {
                    StopIcon(modifier = Modifier.size(24.dp))
                }
                // Shows the float as Kotlin prints it, such as 1.0x or 1.5x.
                Text(
                    text = "${currentSpeed.floatValue}x",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // The expanded flag lives only in this composable and resets to collapsed when it
                // leaves composition.
                IconButton(onClick = { isExpanded.value = !isExpanded.value }) {
                    ExpandCollapseIcon(isExpanded = isExpanded)
                }
            }

            AnimatedVisibility(
                visible = isExpanded.value,
                enter = expandVertically(),
                exit = shrinkVertically()
            ) {
                // Receives the same currentSpeed holder, so the speed label in the row above
                // follows any value written to it here.
                TtsSpeedSection(
                    ttsManager = ttsManager,
                    coroutineScope = scope,
                    settingsManager = settings,
                    currentSpeed = currentSpeed
                )
            }
        }
    }
}
