/*
 * Securely deletes a recording through the file manager only when its path marks it as temporary,
 * otherwise keeps it.
 */
package online.dortetor.transcriber.viewmodel

import java.io.File

import timber.log.Timber

internal suspend fun AudioRecordingViewModel.clearAudioFile(currentFile: File) {
    // This is a plain substring test on the full absolute path, so any parent directory containing
    // audio_temp also qualifies.
    val shouldDelete = currentFile.absolutePath.contains("audio_temp")
    
    if (shouldDelete) {
        fileManager.secureDelete(currentFile)
        Timber.tag("RECORDING-STATE").d("Temp audio file cleared after transcription: ${currentFile.name}")
    } else {
        Timber.tag("RECORDING-STATE").d("Permanent audio file preserved for playback: ${currentFile.name}")
    }
}
