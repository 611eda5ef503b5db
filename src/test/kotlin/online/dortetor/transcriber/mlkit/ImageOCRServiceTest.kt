/*
 * Draws text into PNG files with the platform Canvas and runs them through ImageOCRService. It
 * checks that printed words come back, and that blank images produce no entry at all rather than
 * an empty one.
 */
package online.dortetor.transcriber.mlkit

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A PNG in the cache with [text] printed black on white (blank without it); real pixels need NATIVE graphics. */
internal fun printedImage(context: Context, name: String, text: String?): File {
    // A 900 by 200 canvas leaves room for one 64-pixel line drawn with its baseline at y = 120.
    val bitmap = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
    // With a null text nothing is drawn, so the file is plain white.
    text?.let { canvas.drawText(it, 40f, 120f, Paint().apply { color = Color.BLACK; textSize = 64f; isAntiAlias = true }) }
    return File(context.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageOCRServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun printedWordsAreReadAndABlankImageGivesNoText() = runBlocking {
        val service = ImageOCRService(context)
        // getOrThrow turns a failed Result into an exception, so a recogniser error fails the test
        // here.
        val texts = service.extractTextFromImages(listOf(printedImage(context, "words.png", "Meeting moved to Friday"), printedImage(context, "blank.png", null)))
            .getOrThrow()
        // Two images go in and one text comes out, because the blank image adds nothing to the
        // list.
        assertEquals(texts.toString(), 1, texts.size)
        assertTrue(texts[0], texts[0].contains("Meeting moved to Friday"))
        // An input of only blank images still succeeds, with an empty list.
        assertTrue(service.extractTextFromImages(listOf(printedImage(context, "blank2.png", null))).getOrThrow().isEmpty())
    }
}
