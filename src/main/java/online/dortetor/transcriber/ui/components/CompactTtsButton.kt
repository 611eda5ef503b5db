/*
 * Draws a small circular speaker button that reads the given text aloud through a TtsManager and,
 * once tapped, a gradient player panel pinned to the bottom of the surrounding full-size box.
 * Playback state lives in remembered MutableState holders: uiState holds the initialized, playing,
 * paused and error flags, and selectedSpeed holds the rate. One DisposableEffect creates the
 * engine, loads the saved speed, wires listeners and shuts the engine down; a LaunchedEffect
 * applies language changes, and a lifecycle observer pauses or stops speech. Handlers call the
 * manager first, then update uiState, and speed changes are also persisted.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch
import online.dortetor.transcriber.tts.TtsManager
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager

/**
 * Compact TTS button that opens a player panel at the bottom of its container.
 */
@Composable
fun CompactTtsButton(
    text: String,
    language: String = "en",
    modifier: Modifier = Modifier,
    onWordHighlight: (start: Int, end: Int) -> Unit = { _, _ -> }
) {
    // Blank or whitespace-only text draws nothing and returns before any state, engine or effect
    // is created, so no TtsManager exists for such text.
    if (text.isBlank()) return
    
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The scope is tied to this composable, so the speed load and the speed saves launched on it
    // are cancelled when the button leaves composition.
    val scope = rememberCoroutineScope()
    
    // showControls decides whether the bottom panel exists at all; it becomes true on any tap of
    // the small button and false only through the panel's stop button.
    val showControls = remember { mutableStateOf(false) }
    // showExpandedControls drives the collapsible speed section and is reset to false every time
    // the small button opens the panel.
    val showExpandedControls = remember { mutableStateOf(false) }
    val uiState = remember { mutableStateOf(TextToSpeechUiState()) }
    // Starts at 1.0 and is replaced by the stored rate once the launched load finishes, so the
    // first frames can show "1.0x" before the saved value arrives.
    val selectedSpeed = remember { mutableStateOf(1.0f) }
    // Set from the init callback's success flag. It records that the engine started, separately
    // from isInitialized, which also requires the language to be supported.
    val engineReady = remember { mutableStateOf(false) }
    // The init callback runs later than this composition, so it reads currentLanguage to get the
    // latest language rather than the one captured when the effect started.
    val currentLanguage by rememberUpdatedState(language)
    // Remembered once per instance of this composable; the same manager is shut down in the first
    // effect's onDispose.
    val ttsManager = remember { TtsManager(context) }
    val settingsManager = remember { SettingsPreferencesManager(context) }
    
    // Set up the TTS engine, its listeners and cleanup
    DisposableEffect(Unit) {
        // Load the saved speech rate
        scope.launch {
            selectedSpeed.value = settingsManager.getTtsSpeed()
            if (engineReady.value) ttsManager.setSpeechRate(selectedSpeed.value)
        }
        
        // Initialize TTS engine
        ttsManager.initialize { success ->
            engineReady.value = success
            if (success) {
                // isInitialized ends up true only when the engine started and setLanguage reports
                // the language as supported. The play handlers check isInitialized, so with an
                // unsupported language every tap does nothing except open the panel.
                val languageSupported = ttsManager.setLanguage(currentLanguage)
                ttsManager.setSpeechRate(selectedSpeed.value)
                
                uiState.value = if (languageSupported) {
                    uiState.value.copy(
                        isInitialized = true,
                        error = null
                    )
                } else {
                    uiState.value.copy(
                        isInitialized = false,
                        error = TtsError.LanguageNotSupported(currentLanguage)
                    )
                }
            } else {
                // Engine start failure leaves isInitialized false and records an
                // InitializationFailed error, so playback stays disabled for the life of this
                // instance.
                uiState.value = uiState.value.copy(
                    isInitialized = false,
                    error = TtsError.InitializationFailed("Failed to initialize TTS engine")
                )
            }
        }
        
        // Set up callbacks
        ttsManager.setOnInterruptionListener {
            // An interruption reported by the manager is shown as paused, not stopped. The play
            // button then shows the speak icon, and tapping it calls speak(text) again.
            uiState.value = uiState.value.copy(
                isPaused = true,
                isPlaying = false
            )
        }
        
        // Highlight ranges are forwarded unchanged as start and end positions to the caller's
        // onWordHighlight.
        ttsManager.setOnWordHighlightListener { startPos, endPos ->
            onWordHighlight(startPos, endPos)
        }
        
        // Releases the engine when this composable leaves composition; the lifecycle observer
        // below only pauses or stops speech and never shuts the engine down.
        onDispose {
            ttsManager.shutdown()
        }
    }
    
    // Applies a changed language to the already running engine
    LaunchedEffect(language) {
        // This effect also runs on first composition. At that point engineReady is normally still
        // false, and the initial language is handled by the init callback instead. Later language
        // changes on a ready engine re-run setLanguage and may switch playback on or off through
        // isInitialized.
        if (engineReady.value) {
            val languageSupported = ttsManager.setLanguage(language)
            uiState.value = if (languageSupported) {
                uiState.value.copy(isInitialized = true, error = null)
            } else {
                uiState.value.copy(
                    isInitialized = false,
                    error = TtsError.LanguageNotSupported(language)
                )
            }
        }
    }
    
    // Lifecycle handling for TTS pause/stop
    DisposableEffect(lifecycleOwner) {
        // Reads uiState.value at event time, so it always sees the current playing flag even
        // though the observer is created only once per lifecycleOwner.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Pauses only if speech is playing. A paused or idle state is left as it is, so
                // repeated ON_PAUSE events do not call pause() again.
                Lifecycle.Event.ON_PAUSE -> {
                    // Pause TTS when app goes to background
                    if (uiState.value.isPlaying) {
                        ttsManager.pause()
                        uiState.value = uiState.value.copy(
                            isPaused = true,
                            isPlaying = false
                        )
                    }
                }
                Lifecycle.Event.ON_RESUME -> {
                    // Don't auto-resume, let user manually resume
                }
                // ON_STOP calls stop() even when nothing is playing and clears both flags. The
                // panel stays open, because showControls is not changed here.
                Lifecycle.Event.ON_STOP -> {
                    // Stop TTS completely when app is stopped
                    ttsManager.stop()
                    uiState.value = uiState.value.copy(
                        isPlaying = false,
                        isPaused = false
                    )
                }
                else -> { /* No action needed for other events */ }
            }
        }
        
        // The observer is removed and added again whenever lifecycleOwner changes, because that
        // owner is this effect's key.
        lifecycleOwner.lifecycle.addObserver(observer)
        
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    
    val infiniteTransition = rememberInfiniteTransition(label = "compact_tts_pulse")
    val scale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_scale"
    )
    
    // Main container that takes the full size
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Small TTS button
        Box(
            modifier = modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.95f))
                .then(
                    if (uiState.value.isPlaying) {
                        // With scale at 1.15 the 32 dp button draws at about 36.8 dp.
                        // graphicsLayer scales only the drawing, so the layout size stays 32 dp
                        // and neighbours do not move.
                        Modifier.graphicsLayer(scaleX = scale, scaleY = scale)
                    } else {
                        Modifier
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // A tap always opens the panel with the speed section collapsed. Speech starts only
            // when the engine is initialized and not already playing; a paused state also calls
            // speak(text).
            IconButton(
                onClick = {
                    showControls.value = true
                    showExpandedControls.value = false
                    if (uiState.value.isInitialized) {
                        if (!uiState.value.isPlaying) {
                            // The completion callback clears both flags, so the pulse stops and
                            // the panel's play button shows the speak icon again when speech ends.
                            ttsManager.speak(text) {
                                uiState.value = uiState.value.copy(isPlaying = false, isPaused = false)
                            }
                            // The flags change after speak() returns; a completion callback that
                            // has already fired would be overwritten by this playing state.
                            uiState.value = uiState.value.copy(isPlaying = true, isPaused = false)
                        }
                    }
                },
                modifier = Modifier.size(32.dp)
            ) {
                SpeakIcon(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        }
        
        // Player controls at the bottom of the container
        if (showControls.value) {
            // Aligned to the bottom of the full-size outer Box, so the panel sits at the bottom of
            // the caller's container, not under the small button.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The card container is transparent, so the gradient Box inside supplies the
                // colour. The shadow uses the same top-rounded shape and clip = false, so the
                // shadow can fall outside the card.
                androidx.compose.material3.Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            Modifier.shadow(
                                elevation = 12.dp,
                                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                                clip = false
                            )
                        ),
                    shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.Transparent
                    )
                ) {
                    // Compose replaces an infinite end offset with the drawing size, so the
                    // green-to-blue gradient runs diagonally from the top-left corner to the
                    // bottom-right corner whatever the panel's height.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                brush = androidx.compose.ui.graphics.Brush.linearGradient(
                                    colors = listOf(
                                        Color(0xFF4CAF50),
                                        Color(0xFF2196F3)
                                    ),
                                    start = androidx.compose.ui.geometry.Offset(0f, 0f),
                                    end = androidx.compose.ui.geometry.Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                                )
                            ),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Main controls row
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Play/Pause button
                                IconButton(
                                    onClick = {
                                        if (uiState.value.isInitialized) {
                                            // Toggles between pause and speak. Resuming from pause
                                            // calls speak(text) with the full text again, and the
                                            // same completion callback clears the flags when
                                            // speech ends.
                                            if (uiState.value.isPlaying) {
                                                ttsManager.pause()
                                                uiState.value = uiState.value.copy(isPlaying = false, isPaused = true)
                                            } else {
                                                ttsManager.speak(text) {
                                                    uiState.value = uiState.value.copy(isPlaying = false, isPaused = false)
                                                }
                                                uiState.value = uiState.value.copy(isPlaying = true, isPaused = false)
                                            }
                                        }
                                    },
                                    modifier = Modifier
                                        .size(48.dp)
                                        .clip(CircleShape)
                                        .background(Color.White.copy(alpha = 0.25f))
                                ) {
                                    // The icon follows isPlaying alone, so a paused and an idle
                                    // player look the same.
                                    if (uiState.value.isPlaying) {
                                        androidx.compose.material3.Icon(
                                            imageVector = androidx.compose.material.icons.Icons.Default.Pause,
                                            contentDescription = "Pause text-to-speech",
                                            tint = Color.White,
                                            modifier = Modifier.size(24.dp)
                                        )
                                    } else {
                                        SpeakIcon(
                                            modifier = Modifier.size(24.dp),
                                            color = Color.White
                                        )
                                    }
                                }
                                
                                // Speed display and controls
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Compact speed display
                                    androidx.compose.material3.Text(
                                        text = "${selectedSpeed.value}x",
                                        color = Color.White,
                                        fontSize = 16.sp,
                                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                                    )
                                    
                                    // Expand/Collapse button
                                    IconButton(
                                        onClick = { showExpandedControls.value = !showExpandedControls.value }
                                    ) {
                                        // Receives the MutableState holder itself rather than its
                                        // Boolean value.
                                        ExpandCollapseIcon(
                                            isExpanded = showExpandedControls,
                                            modifier = Modifier.size(20.dp)
                                        )
                                    }
                                    
                                    // Stop button
                                    IconButton(
                                        onClick = {
                                            showControls.value = false
                                            ttsManager.stop()
                                            uiState.value = uiState.value.copy(isPlaying = false, isPaused = false)
                                        }
                                    ) {
                                        // The stop button's click hides the whole panel, stops the
                                        // engine and clears both flags. Tapping the small button
                                        // again reopens the panel and starts speaking from the
                                        // beginning.
                                        StopIcon(
                                            modifier = Modifier.size(20.dp)
                                        )
                                    }
                                }
                            }
                            
                            // Collapsible expanded controls
                            AnimatedVisibility(
                                visible = showExpandedControls.value,
                                enter = expandVertically(),
                                exit = shrinkVertically()
                            ) {
                                // Only composed while showExpandedControls is true;
                                // expandVertically and shrinkVertically animate its height in and
                                // out.
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // Separator line
                                    androidx.compose.material3.Divider(
                                        color = Color.White.copy(alpha = 0.3f),
                                        thickness = 1.dp,
                                        modifier = Modifier.padding(vertical = 4.dp)
                                    )
                                    
                                    // Speed controls row
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        // Speed moves in 0.25 steps between 0.5 and 3.0. Each
                                        // change is applied to the engine at once and then saved
                                        // in a coroutine, so a failed save does not undo the rate
                                        // now in use.
                                        Row(
                                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            androidx.compose.material3.Text(
                                                text = "Speed:",
                                                style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                                                color = Color.White,
                                                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
                                            )
                                            
                                            // Speed increase/decrease
                                            IconButton(
                                                onClick = { 
                                                    val newSpeed = (selectedSpeed.value - 0.25f).coerceAtLeast(0.5f)
                                                    selectedSpeed.value = newSpeed
                                                    ttsManager.setSpeechRate(newSpeed)
                                                    scope.launch { settingsManager.setTtsSpeed(newSpeed) }
                                                },
                                                modifier = Modifier
                                                    .size(32.dp)
                                                    .clip(CircleShape)
                                                    .background(Color.White.copy(alpha = 0.2f))
                                            ) {
                                                // Decrease path, for example 1.0 → 0.75 → 0.5, then
                                                // stays at 0.5 because coerceAtLeast holds the
                                                // floor.
                                                androidx.compose.material3.Icon(
                                                    imageVector = androidx.compose.material.icons.Icons.Default.Remove,
                                                    contentDescription = "Decrease speed",
                                                    tint = Color.White,
                                                    modifier = Modifier.size(16.dp)
                                                )
                                            }
                                            
                                            // Uses Float.toString, so the label reads "1.0x",
                                            // "1.25x" or "0.5x". Steps of 0.25 are exact in binary
                                            // floating point, so repeated clicks do not add
                                            // rounding digits.
                                            androidx.compose.material3.Text(
                                                text = "${selectedSpeed.value}x",
                                                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                                                color = Color.White,
                                                fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold
                                            )
                                            
                                            // Increase path, for example 2.5 → 2.75 → 3.0, then
                                            // stays at 3.0 because coerceAtMost holds the ceiling.
                                            IconButton(
                                                onClick = { 
                                                    val newSpeed = (selectedSpeed.value + 0.25f).coerceAtMost(3.0f)
                                                    selectedSpeed.value = newSpeed
                                                    ttsManager.setSpeechRate(newSpeed)
                                                    scope.launch { settingsManager.setTtsSpeed(newSpeed) }
                                                },
                                                modifier = Modifier
                                                    .size(32.dp)
                                                    .clip(CircleShape)
                                                    .background(Color.White.copy(alpha = 0.2f))
                                            ) {
                                                androidx.compose.material3.Icon(
                                                    imageVector = androidx.compose.material.icons.Icons.Default.Add,
                                                    contentDescription = "Increase speed",
                                                    tint = Color.White,
                                                    modifier = Modifier.size(16.dp)
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Speaker icon shared by the small button and the panel's play button. Both callers pass their own
 * size and tint, and it defaults to white.
 */
@Composable
internal fun SpeakIcon(modifier: Modifier = Modifier, color: Color = Color.White) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.VolumeUp,
        contentDescription = "Read text aloud",
        modifier = modifier,
        tint = color
    )
}

/**
 * Stop icon for the panel's stop button. It is always tinted white, so it stays visible against
 * the gradient background.
 */
@Composable
internal fun StopIcon(modifier: Modifier = Modifier) {
    Icon(
        imageVector = Icons.Default.Stop,
        contentDescription = "Stop text-to-speech",
        modifier = modifier,
        tint = Color.White
    )
}
