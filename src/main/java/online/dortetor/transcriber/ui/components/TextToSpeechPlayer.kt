package online.dortetor.transcriber.ui.components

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

    var ttsState by remember { mutableStateOf(TextToSpeechUiState()) }
    val ttsManager = remember { TtsManager(context) }
    val settings = remember { SettingsPreferencesManager(context) }
    var speechRate by remember { mutableStateOf(1f) }

    // Load saved settings at startup
    DisposableEffect(Unit) {
        scope.launch {
            speechRate = settings.getSpeechRate()
        }

        ttsManager.initialize { success ->
            if (success) {
                val languageSet = ttsManager.setLanguage(language)
                // Applies whatever speechRate holds when the engine reports ready. It stays 1f
                // until the coroutine launched above has loaded the saved rate.
                ttsManager.setSpeechRate(speechRate)
                // Copies the latest state so fields set elsewhere, such as isPlaying, are kept and
                // only isReady and error change.
                val currentState = ttsState
                ttsState = if (languageSet) {
                    currentState.copy(isReady = true, error = null)
                } else {
                    currentState.copy(isReady = false, error = TtsError.LanguageNotSupported(language))
                }
            } else {
                val currentState = ttsState
                ttsState = currentState.copy(isReady = false, error = TtsError.InitializationFailed("Failed to initialize TTS engine"))
            }
        }
        ttsManager.setOnInterruptionListener {
            // An interruption leaves the player paused, not stopped, so the UI can offer to
            // resume.
            val currentState = ttsState
            ttsState = currentState.copy(isPlaying = false, isPaused = true)
        }
        ttsManager.setOnWordHighlightListener { start, end -> onWordHighlight(start, end) }

        // The manager is remembered once for this composition and is shut down when the player
        // leaves it.
        onDispose { ttsManager.shutdown() }
    }

    // Keyed on the owner, so the observer moves to a new owner and is always removed from the old
    // one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // Only a playing engine is paused, so an idle player is never marked as
                    // paused.
                    if (ttsState.isPlaying) {
                        ttsManager.pause()
                        val cs = ttsState; ttsState = cs.copy(isPlaying = false, isPaused = true)
                    }
                }
                Lifecycle.Event.ON_STOP -> {
                    // Unlike ON_PAUSE, this runs even when nothing is playing and clears isPaused
                    // as well.
                    ttsManager.stop()
                    val cs = ttsState; ttsState = cs.copy(isPlaying = false, isPaused = false)
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Simple animations
    val infiniteTransition = rememberInfiniteTransition(label = "tts_animations")
    // Scales between 1.0 and 1.12 over 1000 ms each way, so one full pulse takes 2 s.
    val pulseAnimation by infiniteTransition.animateFloat(initialValue = 1f, targetValue = 1.12f, animationSpec = infiniteRepeatable(animation = tween(1000, easing = EaseInOut), repeatMode = RepeatMode.Reverse), label = "pulse_animation")

    // Card styling
    Box(modifier = modifier.fillMaxWidth().shadow(elevation = 12.dp, shape = RoundedCornerShape(24.dp)), contentAlignment = Alignment.TopStart) {
        // Uses the same 24dp shape as the Box shadow, so the shadow follows the card's corners.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color.Transparent)
        ) {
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
