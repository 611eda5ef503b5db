/*
 * Pushes each transcriptionProgress string into a Compose state through
 * TranscriptionProgressCollector, suspending until its coroutine is cancelled.
 */
package online.dortetor.transcriber

import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.audio.AudioRecordingService

internal suspend fun collectTranscriptionProgress(
    svc: AudioRecordingService,
    transcriptionProgressState: MutableState<String>
): Nothing = svc.transcriptionProgress.collect(TranscriptionProgressCollector(transcriptionProgressState))
