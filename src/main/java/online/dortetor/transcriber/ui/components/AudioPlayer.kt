/*
 * Shows a card that plays one audio recording, given either as a path or as a bare file name that
 * is looked up in the app's recordings and temp folders. One MediaPlayer is held in Compose state.
 * An effect keyed on the path releases the old player, finds the file and prepares a new player
 * asynchronously, and that player's callbacks write into the shared AudioPlayerUiState. A second
 * effect keyed on isPlaying polls the player every 100 ms to move the position and the slider,
 * while the slider's drag callbacks set isUserSeeking so polling does not move the thumb during a
 * drag. The play button, the time labels and the slider all read that same state, and the player
 * is released when the card leaves the composition.
 */
package online.dortetor.transcriber.ui.components

import android.media.MediaPlayer
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.delay
import online.dortetor.transcriber.R

/**
 * With a null path only a placeholder card is drawn; otherwise the gradient player appears, with
 * its controls disabled until the file has been prepared.
 */
@Composable
fun AudioPlayer(
    audioFilePath: String?,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // This holds the loaded and playing flags, the position, the duration and the error text;
    // every callback writes a modified copy so that Compose recomposes.
    var playerState by remember { mutableStateOf(AudioPlayerUiState()) }
    // It is held in state so that listeners, effects and click handlers all reach the current
    // instance; it is null before a file is set up, after a load exception and after disposal.
    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    // This is the position in milliseconds that the slider and the left time label show; it is
    // kept apart from currentPosition so it can follow a drag before the seek is committed.
    var sliderPosition by remember { mutableFloatStateOf(0f) }
    // This is true from the first drag change until its release; while it is set, polling leaves
    // sliderPosition alone.
    var isUserSeeking by remember { mutableStateOf(false) }

    // Cleanup on dispose
    DisposableEffect(Unit) {
        // Because the effect is keyed on Unit, this runs only when the card leaves the
        // composition, not on path changes; the load effect below handles those.
        onDispose {
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    // Setup media player when file path changes
    LaunchedEffect(audioFilePath) {
        // The old player is released first so that switching recordings never leaves two native
        // players alive, and progress is reset so the old file's position does not carry over.
        mediaPlayer?.release()
        mediaPlayer = null
        // Only the flags and the position are reset here; duration and errorMessage keep their old
        // values until the new load's outcome replaces them.
        playerState = playerState.copy(isLoaded = false, isPlaying = false, currentPosition = 0)
        sliderPosition = 0f
        if (audioFilePath != null) {
            // Any slash makes the string a path used as is; for example "a/b.m4a" is opened
            // directly, while "b.m4a" is searched for in the two folders.
            val file = if (audioFilePath.contains("/")) {
                // Full path provided
                File(audioFilePath)
            } else {
                // Just filename, look in both audio_recordings and audio_temp directories
                val internalDir = File(context.filesDir, "audio_recordings")
                val tempDir = File(context.cacheDir, "audio_temp")
                // When neither copy exists, the internal candidate is returned, so the not-found
                // message below names the audio_recordings path.
                val internalFile = File(internalDir, audioFilePath)
                val tempFile = File(tempDir, audioFilePath)

                // Prefer internal file, fall back to temp
                if (internalFile.exists()) internalFile else if (tempFile.exists()) tempFile else internalFile
            }

            if (file.exists()) {
                try {
                    mediaPlayer?.release()
                    // setDataSource can throw for an unreadable file; the assignment then never
                    // completes, mediaPlayer stays null, and the catch shows the exception text.
                    mediaPlayer = MediaPlayer().apply {
                        setDataSource(file.absolutePath)
                        // prepareAsync returns at once, so isLoaded only turns true in the
                        // prepared callback, which also supplies the duration in milliseconds and
                        // clears any earlier error text.
                        prepareAsync()
                        setOnPreparedListener { mp ->
                            playerState = playerState.copy(
                                isLoaded = true,
                                duration = mp.duration,
                                errorMessage = ""
                            )
                        }
                        // At the end of playback, dropping isPlaying stops the polling loop and
                        // both positions return to zero; a later start() from this state plays
                        // again from the beginning.
                        setOnCompletionListener {
                            playerState = playerState.copy(
                                isPlaying = false,
                                currentPosition = 0
                            )
                            sliderPosition = 0f
                        }
                        // Clearing isLoaded disables the button and the slider, and lets the
                        // header show the error text.
                        setOnErrorListener { _, _, _ ->
                            playerState = playerState.copy(
                                isLoaded = false,
                                isPlaying = false,
                                errorMessage = "Failed to load audio"
                            )
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // go on to call the completion listener. isPlaying is cleared here
                            // instead.
                            true
                        }
                    }
                } catch (e: Exception) {
                    playerState = playerState.copy(
                        isLoaded = false,
                        errorMessage = "Error loading audio: ${e.message}"
                    )
                }
            } else {
                playerState = playerState.copy(
                    isLoaded = false,
                    errorMessage = "Audio file not found: ${file.absolutePath}"
                )
            }
        } else {
            // No audio file available
            playerState = playerState.copy(
                isLoaded = false,
                errorMessage = "No audio file available"
            )
        }
    }

    // Update playback position
    LaunchedEffect(playerState.isPlaying) {
        // Because the effect is keyed on isPlaying, each toggle cancels the old loop and starts a
        // new one; the loop is entered only if the user is not dragging at that moment.
        if (playerState.isPlaying && !isUserSeeking) {
            // The state is re-read on each pass, so the loop also ends if isPlaying goes false
            // before the effect is cancelled.
            while (playerState.isPlaying) {
                mediaPlayer?.let { mp ->
                    if (mp.isPlaying) {
                        // The position is read only while the native player reports that it is
                        // playing, so the value holds still during a pause or preparation; with
                        // 100 ms steps the label updates about ten times a second.
                        val currentPosition = mp.currentPosition
                        playerState = playerState.copy(currentPosition = currentPosition)

                        // During a drag the stored position keeps advancing, but the slider keeps
                        // the user's value until release.
                        if (!isUserSeeking) {
                            sliderPosition = currentPosition.toFloat()
                        }
                    }
                }
                delay(100)
            }
        }
    }

    // Show a placeholder card if no audio file is available
    if (audioFilePath == null) {
        // The load effect still runs for a null path and records its own message, but this branch
        // never shows it and draws fixed text instead.
        Card(
            modifier = modifier
                .fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            NoAudioContent()
        }
        // The early return skips the animation and the player layout; the effects registered above
        // stay active.
        return
    }

    // Pulse animation for the play button
    val infiniteTransition = rememberInfiniteTransition(label = "audio_animations")
    // The scale goes from 1.0 to 1.05 over 1000 ms and back, repeating forever; it always runs but
    // is applied to the button only while playing.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_animation"
    )

    // Highlighted audio player with gradient background
    Box(
        modifier = modifier
            .fillMaxWidth()
            .shadow(elevation = 12.dp, shape = RoundedCornerShape(24.dp))
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color.Transparent)
        ) {
            // Compose treats an infinite end offset as the far corner of the drawn area, so the
            // gradient runs from top-left to bottom-right at any card size.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color(0xFF667eea), // Bright blue
                                Color(0xFF764ba2)  // Bright purple
                            ),
                            start = Offset(0f, 0f),
                            end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                        )
                    )
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Header with better typography
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.VolumeUp,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.White.copy(alpha = 0.9f)
                        )
                        Column(
                            verticalArrangement = Arrangement.Top
                        ) {
                            Text(
                                text = stringResource(R.string.original_recording),
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleLarge
                            )
                            // The error text shows only while nothing is loaded; the prepared
                            // callback empties it, so a successful load hides any old message.
                            if (!playerState.isLoaded && playerState.errorMessage.isNotEmpty()) {
                                Text(
                                    text = playerState.errorMessage,
                                    color = Color.White.copy(alpha = 0.7f),
                                    fontSize = 12.sp,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }

                    // Main player controls
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Enhanced play/pause button
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .clip(CircleShape)
                                .background(
                                    Color.White.copy(alpha = 0.2f)
                                )
                                .then(
                                    if (playerState.isPlaying) {
                                        Modifier.graphicsLayer(scaleX = pulseScale, scaleY = pulseScale)
                                    } else Modifier
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The enabled flag already blocks clicks until the file is prepared;
                            // the isLoaded check inside repeats the same condition.
                            IconButton(
                                onClick = {
                                    if (playerState.isLoaded) {
                                        // This branches on the native player's isPlaying rather
                                        // than the UI flag, so the toggle follows the real
                                        // playback state.
                                        mediaPlayer?.let { mp ->
                                            if (mp.isPlaying) {
                                                mp.pause()
                                                playerState = playerState.copy(isPlaying = false)
                                            } else {
                                                // Setting isPlaying to true right after start()
                                                // restarts the polling effect.
                                                mp.start()
                                                playerState = playerState.copy(isPlaying = true)
                                            }
                                        }
                                    }
                                },
                                enabled = playerState.isLoaded
                            ) {
                                PlayPauseIcon(playerState = playerState)
                            }
                        }

                        // Progress section
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Time labels
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // This reads sliderPosition, not currentPosition, so during a drag
                                // it previews the target time; for example, 83500 ms shows as
                                // 1:23.
                                Text(
                                    text = if (playerState.isLoaded) formatTime(sliderPosition.toInt()) else "--:--",
                                    color = Color.White.copy(alpha = if (playerState.isLoaded) 0.9f else 0.5f),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.labelMedium
                                )
                                Text(
                                    text = if (playerState.isLoaded) formatTime(playerState.duration) else "--:--",
                                    color = Color.White.copy(alpha = if (playerState.isLoaded) 0.7f else 0.5f),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }

                            // Enhanced slider
                            Slider(
                                value = if (playerState.isLoaded) sliderPosition else 0f,
                                onValueChange = { newPosition ->
                                    if (playerState.isLoaded) {
                                        // A drag only moves the local value and raises the flag.
                                        // The range runs from 0 to the duration, floored at 1 so
                                        // that a zero or negative duration still gives a non-empty
                                        // range. While unloaded, the range is 0..1 and the value
                                        // is pinned at 0.
                                        isUserSeeking = true
                                        sliderPosition = newPosition
                                    }
                                },
                                onValueChangeFinished = {
                                    if (playerState.isLoaded) {
                                        // The seek happens only on release, not on every drag
                                        // step. The flag is cleared last, after currentPosition
                                        // matches the chosen point, so polling resumes from there.
                                        mediaPlayer?.seekTo(sliderPosition.toInt())
                                        playerState = playerState.copy(currentPosition = sliderPosition.toInt())
                                        isUserSeeking = false
                                    }
                                },
                                valueRange = 0f..(if (playerState.isLoaded) playerState.duration.toFloat().coerceAtLeast(1f) else 1f),
                                enabled = playerState.isLoaded,
                                modifier = Modifier.fillMaxWidth(),
                                colors = SliderDefaults.colors(
                                    thumbColor = if (playerState.isLoaded) Color.White else Color.White.copy(alpha = 0.5f),
                                    activeTrackColor = Color.White.copy(alpha = if (playerState.isLoaded) 0.8f else 0.3f),
                                    inactiveTrackColor = Color.White.copy(alpha = 0.3f),
                                    disabledThumbColor = Color.White.copy(alpha = 0.5f),
                                    disabledActiveTrackColor = Color.White.copy(alpha = 0.3f),
                                    disabledInactiveTrackColor = Color.White.copy(alpha = 0.2f)
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * This truncates to whole seconds and never rolls minutes into hours: 3,725,000 ms becomes 3725 s,
 * which prints as 62:05.
 */
private fun formatTime(milliseconds: Int): String {
    val seconds = milliseconds / 1000
    val minutes = seconds / 60
    val remainingSeconds = seconds % 60
    // The %02d pattern pads seconds to two digits, so 5 seconds prints as 0:05 and 65 seconds as
    // 1:05.
    return "%d:%02d".format(minutes, remainingSeconds)
}

/**
 * Declared on ColumnScope, this can only be placed inside column-scoped content such as the Card's
 * lambda; it shows the title with a muted-speaker icon and a fixed message.
 */
@Composable
private fun ColumnScope.NoAudioContent() {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.VolumeOff,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Column {
            Text(
                text = stringResource(R.string.original_recording),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = "No audio file available",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * The icon and its content description both follow isPlaying, showing pause while playing and play
 * otherwise; the tint dims while not loaded, to match the disabled button.
 */
@Composable
private fun PlayPauseIcon(playerState: AudioPlayerUiState) {
    Icon(
        imageVector = if (playerState.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = stringResource(
            if (playerState.isPlaying) R.string.content_description_pause_button
            else R.string.content_description_play_button
        ),
        modifier = Modifier.size(32.dp),
        tint = if (playerState.isLoaded) Color.White else Color.White.copy(alpha = 0.5f)
    )
}
