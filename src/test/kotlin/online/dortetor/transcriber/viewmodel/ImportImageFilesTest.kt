/*
 * Imports generated images through the recording view model and checks the outcome in its UI state
 * and in the note repository. An image with printed words must end as a saved note containing
 * them, while a blank image must set ProcessingFailed and leave no completed id. waitFor keeps
 * idling the main looper while polling, so work posted to the main thread can finish.
 */
package online.dortetor.transcriber.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.audio.AudioError
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.mlkit.printedImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImportImageFilesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun waitFor(condition: () -> Boolean) {
        // Gives up silently after 60 seconds; the assertions that follow then report whatever
        // state was reached.
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun printedWordsBecomeANoteAndABlankImageReportsNoText() {
        val vm = AudioRecordingViewModel(context)
        vm.importImageFiles(listOf(printedImage(context, "words.png", "Meeting moved to Friday")))
        waitFor { vm.uiState.value.imageImportCompleted != null || vm.uiState.value.error != null }
        val id = vm.uiState.value.imageImportCompleted
        val note = runBlocking { NoteRepository.getInstance(context).getNoteById(id!!) }!!
        assertTrue(note.transcribedText, note.transcribedText.contains("Meeting moved to Friday"))

        // Clearing the first import's id lets the blank image's run be checked to leave it null.
        vm.clearImageImportCompleted()
        vm.importImageFiles(listOf(printedImage(context, "blank.png", null)))
        waitFor { vm.uiState.value.error != null }
        assertEquals(AudioError.ProcessingFailed, vm.uiState.value.error)
        assertEquals(null, vm.uiState.value.imageImportCompleted)
    }
}
