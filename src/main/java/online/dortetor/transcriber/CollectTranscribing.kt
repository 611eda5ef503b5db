/*
 * Copies every isTranscribing value from the service into a Compose state and never returns,
 * ending only when cancelled.
 */
package online.dortetor.transcriber

import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.audio.AudioRecordingService

internal suspend fun collectTranscribing(
    svc: AudioRecordingService,
    isTranscribingState: MutableState<Boolean>
): Nothing = svc.isTranscribing.collect(IsTranscribingCollector(isTranscribingState))
