/*
 * Checks ClipboardService against the Robolectric clipboard. Copying a note prefers its enhanced
 * text, and the copy-for-AI action places exactly buildPayload's output. Large regular text is
 * shortened while a large payload is copied whole. A very large note is copied in full once the
 * prompt callback confirms.
 */
package online.dortetor.transcriber.clipboard

import android.app.Application
import android.content.ClipboardManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.envelope.BuiltInEnvelopes
import online.dortetor.transcriber.envelope.buildPayload
import online.dortetor.transcriber.ui.components.copyEnvelopePayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClipboardServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val service = ClipboardService(context)
    /**
     * Reads the primary clip's first item as text; the !! operators throw if nothing has been
     * copied.
     */
    private fun clip() = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun copiesANotesPreferredTextAndItsCopyForAiPayload() = runBlocking {
        val note = Note(transcribedText = "um so the plan is uh ship friday", enhancedText = "The plan is to ship on Friday.")

        service.copyNoteContent(note.transcribedText, note.enhancedText)
        assertEquals("The plan is to ship on Friday.", clip())

        val envelope = BuiltInEnvelopes.byId("cleanup")!!
        copyEnvelopePayload(service, envelope, note)
        assertEquals(buildPayload(envelope, note), clip())
        // The payload quotes the enhanced text and ends with the envelope body.
        assertTrue(clip(), clip().contains("\"The plan is to ship on Friday.\"") && clip().endsWith(envelope.body))
    }

    @Test
    fun aLargeAiPayloadIsCopiedWholeWhileLargeRegularTextIsTruncated() = runBlocking {
        // 8000 repetitions of the five-character "word " give 40000 characters.
        val large = "word ".repeat(8_000)

        service.copyText(large)
        assertTrue(clip().length < large.length)
        service.copyText(large, isLargePayload = true)
        assertEquals(large, clip())
    }

    @Test
    fun aVeryLargeNoteIsCopiedWholeOnceTheUserConfirmsThePrompt() = runBlocking {
        val huge = "word ".repeat(12_000)
        // Passing the test's own scope makes the confirmed copy run as a child job that the test
        // can wait for.
        val confirming = ClipboardService(context, coroutineScope = this)
        // The prompt callback confirms right away, as a user accepting the prompt would.
        confirming.copyNoteContent(huge, null, onLargeContentPrompt = { _, confirm -> confirm() })
        // Joins every child of runBlocking's job, so the copy has finished before the clip is
        // read.
        coroutineContext.job.children.forEach { it.join() }
        assertEquals(huge, clip())
    }
}
