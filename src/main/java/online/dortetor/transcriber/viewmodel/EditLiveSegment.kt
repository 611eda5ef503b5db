/*
 * Forwards a live streaming segment edit to the recording service and logs the term-rule count
 * that the service returns.
 */
package online.dortetor.transcriber.viewmodel

import online.dortetor.transcriber.audio.AudioRecordingService

import timber.log.Timber

internal suspend fun editLiveSegment(service: AudioRecordingService, segmentId: String, text: String) {
    val rulesLearned = service.editStreamingSegment(segmentId, text)
    Timber.d("STREAMING: segment $segmentId edited, $rulesLearned term rules learned")
}
