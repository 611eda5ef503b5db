/*
 * Runs audio and video imports end to end as the app does. ImportProgressViewModel converts the
 * picked file, then a Robolectric-built AudioRecordingService transcribes the converted file into
 * a new note, whose text must contain a word from the bundled speech recording. Mono and stereo
 * copies of the speech WAV must move through stages only forward, and a text file must end in the
 * error stage with the handler's decoding message. A fake MP4, whose audio track is served by the
 * MediaExtractor and MediaCodec shadows, takes the same path. Background work is awaited by
 * polling while the main looper is idled.
 */
package online.dortetor.transcriber.ui.import_

import android.app.Application
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.audio.AudioRecordingService
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.ui.components.ImportedAudioProcessor
import online.dortetor.transcriber.video.VideoAudioExtractor
import online.dortetor.transcriber.video.VideoImportPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImportAudioTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Polls for up to 60 seconds and idles the main looper each round so that posted state updates
     * run. On timeout it returns without failing, so the assertions after it report a missed
     * condition.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Runs one import as MainActivity does: the view model converts, the service transcribes into a note. */
    private fun import(file: File, stages: MutableList<ImportStage>): ImportProgressViewModel {
        val vm = ImportProgressViewModel(context)
        vm.processImportedAudio(file, ImportedAudioProcessor(context))
        // Each poll appends the stage it sees, so the list holds the stages in observed order,
        // repeats included.
        waitFor {
            stages += vm.progressState.value.stage
            // The wait ends on an output file or on the error stage, whichever comes first.
            vm.processedFile.value != null || vm.progressState.value.stage == ImportStage.ERROR
        }
        return vm
    }

    /**
     * For mono, writes the bundled speech WAV as it is. For stereo, rebuilds the file with each
     * sample duplicated into two channels.
     */
    private fun speech(stereo: Boolean): File {
        val bytes = javaClass.getResourceAsStream("/online/dortetor/transcriber/speech.wav")!!.use { it.readBytes() }
        val file = File(context.cacheDir, if (stereo) "stereo.wav" else "mono.wav")
        if (!stereo) return file.apply { writeBytes(bytes) }
        // Skips the canonical 44-byte WAV header and keeps only the PCM samples.
        val pcm = bytes.copyOfRange(44, bytes.size)
        val out = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Writes a standard RIFF header: PCM format 1, 2 channels and 16000 Hz. The byte rate is
        // 16000 × 2 channels × 2 bytes = 64000, with block align 4 and 16 bits per sample. The
        // RIFF size is 36 plus the data size.
        out.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(2).putInt(16000).putInt(64000).putShort(4).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size * 2)
        // Each 2-byte little-endian sample is written twice, once per channel, which doubles the
        // data size. This assumes the source is 16-bit mono.
        for (i in pcm.indices step 2) repeat(2) { out.put(pcm[i]).put(pcm[i + 1]) }
        return file.apply { writeBytes(out.array()) }
    }

    /**
     * The service is created without a start command; transcriptions are started below through
     * onStartCommand.
     */
    private val service = Robolectric.buildService(AudioRecordingService::class.java).create().get()
    /**
     * Records the message of every top notification the service shows, which is how the test tells
     * that a transcription has reported back.
     */
    private val banners = CopyOnWriteArrayList<String>().also { list -> service.onShowTopNotification = { m, _, _ -> list += m } }
    private val notes = runBlocking { NoteRepository.getInstance(context) }

    /** Hands the processed file to the service as MainActivity does and returns the new note's text. */
    private fun transcribedNote(vm: ImportProgressViewModel): String {
        // The notes present before the transcription are remembered so the new one can be picked
        // out afterwards.
        val before = runBlocking { notes.getRecentNotes(100) }.map { it.id }
        // Each transcription is expected to add one banner, and the same number is passed as the
        // start id.
        val expected = banners.size + 1
        service.onStartCommand(
            Intent(AudioRecordingService.ACTION_START_TRANSCRIPTION)
                .putExtra("audio_file_path", vm.processedFile.value!!.path)
                .putExtra("transcription_source", "audio_import"),
            0, expected
        )
        // Both conditions must hold: a new banner has arrived, and the transcribing flag is back
        // to false.
        waitFor { banners.size >= expected && !service.isTranscribing.value }
        // single fails if the transcription created no note or more than one.
        return runBlocking { notes.getRecentNotes(100) }.single { it.id !in before }.transcribedText
    }

    @Test
    fun spokenMonoAndStereoWavBecomeNotesAndNonAudioEndsInTheImportError() {
        for (stereo in listOf(false, true)) {
            val stages = mutableListOf<ImportStage>()
            val vm = import(speech(stereo), stages)
            assertEquals(ImportStage.COMPLETED, vm.progressState.value.stage)
            // Stages are enum values, and sorting uses their declaration order. The distinct
            // stages in observed order must equal the sorted ones, so progress never returns to an
            // earlier stage.
            assertEquals(stages.distinct().sorted(), stages.distinct())
            val text = transcribedNote(vm)
            assertTrue(text, text.contains("tomorrow"))
        }

        // A file of plain text cannot be decoded as audio, so the import must end in the error
        // stage.
        val text = File(context.cacheDir, "notes.txt").apply { writeText("not audio at all") }
        val vm = import(text, mutableListOf())
        assertEquals(ImportStage.ERROR, vm.progressState.value.stage)
        // Compares against the handler's own message for a decoding failure, so the test checks
        // the mapping rather than the wording.
        assertEquals(
            ImportErrorHandler.getUserFriendlyMessage(Exception("Failed to decode audio data")),
            vm.progressState.value.errorMessage
        )
    }

    @Test
    fun videoAudioTrackIsExtractedThroughMediaExtractorAndTranscribed() {
        // The file's content does not matter, because the MediaExtractor shadow serves the tracks
        // registered for its path.
        val video = File(context.cacheDir, "clip.mp4").apply { writeText("mp4 container") }
        val pcm = speech(false).readBytes().let { it.copyOfRange(44, it.size) }
        val source = DataSource.toDataSource(video.absolutePath)
        // A video track is registered first, so the audio track is not the first one and has to be
        // found among the tracks.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), ByteArray(0))
        val audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1)
            .apply { setLong(MediaFormat.KEY_DURATION, pcm.size / 32L * 1000) }
        // The samples of the track labelled as AAC are the raw PCM from the speech file.
        ShadowMediaExtractor.addTrack(source, audio, pcm)
        // The fake decoder copies each input buffer to its output, so decoding hands back the PCM
        // unchanged. Both buffers are 4096 bytes.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })

        val vm = ImportProgressViewModel(context)
        vm.processVideoImport(VideoImportPayload(video, null, video.name), VideoAudioExtractor(context))
        waitFor { vm.processedFile.value != null || vm.progressState.value.stage == ImportStage.ERROR }
        // The error message is the assertion message, so a failed import shows why it failed.
        assertEquals(vm.progressState.value.errorMessage, ImportStage.COMPLETED, vm.progressState.value.stage)
        val text = transcribedNote(vm)
        assertTrue(text, text.contains("tomorrow"))
    }
}
