package online.dortetor.transcriber.audio

import java.io.File
import online.dortetor.transcriber.storage.FileManager
import timber.log.Timber

/**
 * Persists a recording that hit the auto-stop limit. The samples go through the Whisper
 * processing path before being written; `null` means we couldn't save the audio
 * (the caller then has nothing to transcribe).
 */
internal class AutoStopRecordingSaver(
    private val samples: FloatArray,
    private val service: AudioRecordingService,
) {
    /**
     * Any exception from processing, file creation or writing is logged and turned into null, so
     * callers only check for null.
     */
    suspend fun save(): File? =
        runCatching {
            // Processing runs before the temp file is created, so a processing failure leaves no
            // file behind.
            val processed = AudioProcessor.processForWhisper(samples)
            val file = FileManager(service).createTempAudioFile()
            val saved =
                try {
                    service.audioRecorder.saveToWavFile(processed, file)
                } catch (e: Throwable) {
                    file.delete()
                    throw e
                }
            if (saved) file else { file.delete(); null }
        }.onFailure { Timber.e(it, "Auto-stop could not save the recording") }.getOrNull()
}
