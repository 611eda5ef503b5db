package online.dortetor.transcriber.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.audio.AudioError
import online.dortetor.transcriber.data.repository.NoteRepository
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

    private fun image(name: String, text: String?): File {
        val bitmap = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        text?.let { canvas.drawText(it, 40f, 120f, Paint().apply { color = Color.BLACK; textSize = 64f; isAntiAlias = true }) }
        return File(context.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun printedWordsBecomeANoteAndABlankImageReportsNoText() {
        val vm = AudioRecordingViewModel(context)
        vm.importImageFiles(listOf(image("words.png", "Meeting moved to Friday")))
        waitFor { vm.uiState.value.imageImportCompleted != null || vm.uiState.value.error != null }
        val id = vm.uiState.value.imageImportCompleted
        val note = runBlocking { NoteRepository.getInstance(context).getNoteById(id!!) }!!
        assertTrue(note.transcribedText, note.transcribedText.contains("Meeting moved to Friday"))

        vm.clearImageImportCompleted()
        vm.importImageFiles(listOf(image("blank.png", null)))
        waitFor { vm.uiState.value.error != null }
        assertEquals(AudioError.ProcessingFailed, vm.uiState.value.error)
        assertEquals(null, vm.uiState.value.imageImportCompleted)
    }
}
