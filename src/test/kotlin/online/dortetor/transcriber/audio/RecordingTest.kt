/*
 * Exercises recording end to end through AudioRecordingService. A queue of 16-bit samples feeds
 * Robolectric's AudioRecord shadow, and each test fills it with speech and silence before or
 * during a session. Before and after every test, the shared database is closed and the note and
 * model repository singletons are cleared. That way, the repositories are rebuilt against the
 * current test's database. The helpers poll the real service state while pumping the main looper.
 * The tests cover live streaming text, appending to an existing note through the view models, term
 * rules learned from edits, recovery of an interrupted session and the recording limit.
 */
package online.dortetor.transcriber.audio

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.TranscriptSegment
import online.dortetor.transcriber.data.entity.getTextSegments
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.data.repository.WorkingModelRepository
import online.dortetor.transcriber.storage.FileManager
import online.dortetor.transcriber.streaming.TermRule
import online.dortetor.transcriber.ui.session.SessionChoiceViewModel
import online.dortetor.transcriber.ui.session.SessionMode
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Recording through AudioRecordingService as the recording screen drives it. The microphone is
 * Robolectric's AudioRecord shadow fed from a spoken WAV; the speech stand-in recognizes it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecordingTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The test thread adds samples to this queue and whichever thread reads from AudioRecord takes
     * them out, so it must be a concurrent queue.
     */
    private val mic = ConcurrentLinkedQueue<Short>()
    /**
     * Every controller built by newService, kept so tearDown can destroy each one.
     */
    private val services = mutableListOf<ServiceController<AudioRecordingService>>()
    private val viewModels = ViewModelStore() // cleared after each test, as an activity would
    /**
     * The bundled speech resource is decoded once per test instance. It is copied to the cache
     * because WavFileReader reads a File, and the samples are kept as floats for say().
     */
    private val speech by lazy {
        val file = File(context.cacheDir, "speech.wav")
        javaClass.getResourceAsStream("/online/dortetor/transcriber/speech.wav")!!.use { file.writeBytes(it.readBytes()) }
        WavFileReader.readWavFile(file)!!
    }

    @Before
    fun setUp() {
        resetSingletons()
        // Every read is answered with the full requested size, taking samples from the queue and
        // zeros once it is empty. The recorder therefore never sees a short read and keeps running
        // after the script ends.
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) data[offset + i] = mic.poll() ?: 0 // silence once the script is spoken
                return size
            }
        }
        // The same source object serves every AudioRecord the service creates during this test.
        ShadowAudioRecord.setSourceProvider { source }
        // Streaming transcription is switched on in settings before any service exists; the tests
        // wait on the streaming engine and its live state.
        runBlocking { SettingsPreferencesManager(context).setStreamingTranscriptionEnabled(true) }
    }

    @After
    fun tearDown() {
        // View models are cleared before the services they bound to are destroyed.
        viewModels.clear()
        services.forEach { it.destroy() }
        ShadowAudioRecord.clearSource()
        resetSingletons()
    }

    // The repositories are process singletons bound to the first test's database.
    private fun resetSingletons() {
        // The database is closed first, so the next getInstance call opens a new one rather than
        // reusing the old connection.
        SimpleVoxaNotesDatabase.closeDatabase()
        for (type in listOf(NoteRepository::class.java, WorkingModelRepository::class.java)) {
            // Clears each repository's static INSTANCE field by reflection. If a class has no
            // field of that name, getDeclaredField throws NoSuchFieldException and every test
            // fails in setUp.
            type.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * Scales samples in the range -1 to 1 to 16-bit PCM by 32767. For example, 0.5 becomes
     * 16383.5, which toInt truncates to 16383.
     */
    private fun say(samples: FloatArray) = samples.forEach { mic.add((it * 32767).toInt().toShort()) }

    /**
     * Zero-valued samples at 16000 per second; for example, 14 seconds is 224000 samples.
     */
    private fun silence(seconds: Int) = FloatArray(16000 * seconds)

    /**
     * Checks the condition, pumps the main looper and sleeps 50 ms between checks. After 90
     * seconds, check() throws IllegalStateException naming what was awaited.
     */
    private fun waitUntil(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 90_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * The first emission of the all-notes flow serves as a snapshot of what is stored right now.
     */
    private fun notes(): List<Note> = runBlocking { NoteRepository.getInstance(context).getAllNotes().first() }

    /**
     * The controller is recorded before create(), so tearDown destroys it even if creation throws.
     */
    private fun newService(): AudioRecordingService =
        Robolectric.buildService(AudioRecordingService::class.java).also { services += it }.create().get()

    /**
     * startRecording must return true, and the helper returns only once the streaming engine
     * reports active.
     */
    private fun startedService(): AudioRecordingService {
        val service = newService()
        assertTrue(service.startRecording())
        waitUntil("the streaming engine") { service.streamingEngine.isActive() }
        return service
    }

    @Test
    fun recordingANewNoteShowsLiveTextAndSavesTheSpokenWords() {
        // Two copies of the same passage separated by a 14 s pause, so the first can be
        // consolidated while the second is still to come.
        say(speech); say(silence(14)); say(speech)
        val service = startedService()

        // Past 15 s the first passage is cut at the pause and its text appears live.
        waitUntil("live text") { service.getStreamingState().value.consolidatedText.contains("tomorrow") }
        // An empty queue means the recorder has read every scripted sample; only silence follows.
        waitUntil("the rest of the words") { mic.isEmpty() }

        // Stop as the view model does: take the samples, write them out, queue the transcription.
        val samples = service.stopRecording()!!
        val wav = runBlocking { FileManager(context).createTempAudioFile() }
        // saveToWavFile reports success as a boolean, so a failed write fails the test here
        // instead of later in transcription.
        assertTrue(service.audioRecorder.saveToWavFile(AudioProcessor.processForWhisper(samples), wav))
        // Start id 1 is passed, as this is the service's first start command in the test.
        service.onStartCommand(
            Intent(AudioRecordingService.ACTION_START_TRANSCRIPTION).putExtra("audio_file_path", wav.absolutePath), 0, 1
        )

        // Splitting on the word gives three parts only when it occurs exactly twice, so the note
        // must hold both spoken passages.
        waitUntil("the saved note") { notes().any { it.transcribedText.split("tomorrow").size == 3 } }
        // Exactly one note exists, so streaming and the queued transcription did not each save a
        // note of their own.
        assertEquals(1, notes().size)
    }

    @Test
    fun aRecordingAppendedToAnExistingNoteLandsAfterItsTextAsANewColouredSegment() {
        val repository = runBlocking { NoteRepository.getInstance(context) }
        val old = Note(transcribedText = "Shopping list.")
        runBlocking { repository.saveNote(old) }
        val service = newService()
        // Registers this service's binder for its component, so the view model's bindService
        // connects to this exact instance.
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, AudioRecordingService::class.java), service.onBind(null)
        )
        // One factory serves both view models; each ViewModelProvider lookup uses the initializer
        // registered for the requested class.
        val factory = viewModelFactory {
            initializer { AudioRecordingViewModel(context) }
            initializer { SessionChoiceViewModel(context, repository) }
        }
        val recorder = ViewModelProvider(viewModels, factory)[AudioRecordingViewModel::class.java]
        // Binds to the registered service and reports the microphone permission as granted before
        // any recording starts.
        recorder.bindService(); recorder.updatePermissionStatus(true)

        // The existing-notes dialog: the note is picked and confirmed, as AudioRecordingScreenContent joins it.
        val sessions = ViewModelProvider(viewModels, factory)[SessionChoiceViewModel::class.java]
        waitUntil("the recent notes") { sessions.recentNotes.value.isNotEmpty() }
        sessions.selectNote(sessions.recentNotes.value.single())
        sessions.setSessionMode(SessionMode.APPEND_TO_EXISTING)
        // Waits until the note is selected and also marked valid before its id is handed to the
        // recorder.
        waitUntil("the choice") { sessions.selectedNote.value != null && sessions.uiState.value.isSelectedNoteValid }
        recorder.setSessionMode(SessionMode.APPEND_TO_EXISTING, sessions.selectedNote.value!!.id)

        // One second of trailing silence follows the speech, so the passage ends in a pause.
        say(speech); say(silence(1))
        recorder.startRecording()
        waitUntil("the streaming engine") { service.streamingEngine.isActive() }
        waitUntil("the spoken words") { mic.isEmpty() }
        recorder.stopRecording()
        var request: Intent? = null
        // Robolectric records the transcription start request without delivering it, so the test
        // takes the intent from the recorded starts. Recorded starts with other actions are
        // consumed and skipped while polling.
        waitUntil("the transcription request") {
            request = shadowOf(context).nextStartedService?.takeIf { it.action == AudioRecordingService.ACTION_START_TRANSCRIPTION }
            request != null
        }
        // Delivers the view model's own request, carrying whatever extras it set for the append
        // target.
        service.onStartCommand(request, 0, 1)

        // Waits until the note's text has changed, which means the appended transcription has been
        // written.
        waitUntil("the appended text") { notes().single().transcribedText != old.transcribedText }
        val segments = notes().single().getTextSegments()
        // The original text stays as the first segment in the default colour.
        assertEquals(listOf("Shopping list.", NoteColor.DEFAULT), listOf(segments[0].text, segments[0].color))
        // The appended segment begins with a separating space and holds the spoken word.
        assertTrue(segments[1].text, segments[1].text.startsWith(" ") && "tomorrow" in segments[1].text)
        // Exactly two segments exist, and the new one has a non-default colour.
        assertTrue(segments.size == 2 && segments[1].color != NoteColor.DEFAULT)
        assertTrue(notes().single().transcribedText.startsWith("Shopping list. "))
    }

    @Test
    fun editingALiveSegmentLearnsATermRuleThatLaterTextUses() {
        say(speech); say(silence(14))
        val service = startedService()
        // At least one passage must be consolidated, because the edit targets the first live
        // segment.
        waitUntil("the first passage") { service.getStreamingState().value.segmentsConsolidated >= 1 }
        val segment = service.getStreamingState().value.liveSegments.first()
        assertTrue(segment.text, "tomorrow" in segment.text)

        // Replacing one word in a segment's text must yield one learned rule, mapping the old word
        // to the new one.
        val learned = runBlocking {
            service.editStreamingSegment(segment.id, segment.text.replace("tomorrow", "Zorblax"))
        }

        assertEquals(1, learned)
        // The rule is persisted in settings, where later text picks it up.
        assertEquals(listOf(TermRule("tomorrow", "Zorblax")), runBlocking { SettingsPreferencesManager(context).getTermRules() })
        // The same words spoken later come out with the correction.
        say(speech)
        // Non-blank segments after the first, edited one; these come only from the speech said
        // after the rule was stored.
        val later = { service.getStreamingState().value.liveSegments.drop(1).filter { it.text.isNotBlank() } }
        waitUntil("the later passage") { later().isNotEmpty() }
        // Later text carries the correction but is not flagged as edited.
        assertTrue(later().toString(), later().all { "Zorblax" in it.text && "tomorrow" !in it.text && !it.isEdited })
        assertTrue(service.getStreamingState().value.liveSegments.first().isEdited)
        service.stopRecording()
    }

    @Test
    fun anInterruptedSessionIsRecoveredIntoANoteOnTheNextStart() {
        // A session whose recording never stopped: one passage consolidated, one only on disk.
        val dao = SimpleVoxaNotesDatabase.getDatabase(context).transcriptSegmentDao()
        // The session's audio is kept under streaming/<sessionId>, here streaming/lost.
        File(context.filesDir, "streaming/lost").mkdirs()
        // finalizeHeader completes the WAV header once the samples are written, so the file reads
        // as a complete WAV.
        StreamingWhisperWavWriter(File(context.filesDir, "streaming/lost/seg_0001.wav")).apply {
            writeFloatSamples(speech)
            finalizeHeader()
        }
        runBlocking(Dispatchers.IO) {
            // The DONE row already carries consolidated text. The PENDING row points at the WAV
            // file, so recovery has to transcribe it.
            dao.upsert(TranscriptSegment(sessionId = "lost", segmentIndex = 0, startSample = 0, endSample = 16000,
                status = "DONE", consolidatedText = "first part", modelName = "tiny", languageCode = "en"))
            dao.upsert(TranscriptSegment(sessionId = "lost", segmentIndex = 1, startSample = 16000, endSample = 60000,
                status = "PENDING", audioFileName = "seg_0001.wav", modelName = "tiny", languageCode = "en"))
        }

        // Creating the service is enough to trigger recovery; no recording is started.
        newService()

        waitUntil("the recovered note") { notes().isNotEmpty() }
        val text = notes().single().transcribedText
        // The recovered note joins the consolidated text and the newly transcribed text in index
        // order, separated by a space.
        assertTrue(text, text.startsWith("first part ") && "tomorrow" in text)
        // After recovery, no segment rows remain for any session and the session's audio directory
        // is deleted.
        assertTrue(runBlocking(Dispatchers.IO) { dao.allSessions() }.isEmpty())
        assertFalse(File(context.filesDir, "streaming/lost").exists())
    }

    @Test
    fun reachingTheRecordingLimitStopsAndSavesTheRecording() {
        say(speech); say(silence(1))
        val service = startedService()
        waitUntil("the spoken words") { mic.isEmpty() }

        // What the duration watcher does when the recording passes ten minutes.
        runBlocking { RecordingDurationCollector(service).emit(600_001L) }

        // The test issues no stopRecording call or transcription intent here; the service has to
        // stop and save on its own.
        waitUntil("the saved note") { notes().isNotEmpty() }
        assertFalse(service.isRecording().value)
        assertTrue(notes().single().transcribedText.contains("tomorrow"))
    }
}
