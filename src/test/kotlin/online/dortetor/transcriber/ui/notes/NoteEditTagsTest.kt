package online.dortetor.transcriber.ui.notes

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.FinishedTranscriptionTest
import online.dortetor.transcriber.MainActivity
import online.dortetor.transcriber.RecordingServiceHost
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.repository.TagRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NoteEditTagsTest {
    @get:Rule(order = 0)
    val serviceHost = RecordingServiceHost()

    // Save shows a Toast on the thread the rule resumes it on, which needs a Looper.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(FinishedTranscriptionTest.LooperHere)

    private val tags by lazy { TagRepository(rule.activity, SimpleVoxaNotesDatabase.getDatabase(rule.activity).tagDao()) }

    private fun tagsOf(note: Note) = runBlocking { tags.getNoteWithTags(note.id) }?.tags.orEmpty().map { it.name }.toSet()

    private fun edit(note: Note) {
        rule.openNote(note)
        rule.onNodeWithContentDescription("Edit note").performClick()
    }

    private fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test
    fun addedAndRemovedTagsAreSavedWithTheNoteAndABlankNameAddsNothing() {
        val note = Note(transcribedText = "Buy milk and bread")
        NoteRepository.getInstanceNow(rule.activity).save(note)
        runBlocking { tags.assignTagToNote(note.id, tags.createOrGetTag("groceries").id) }
        edit(note)
        rule.until { rule.exists("groceries") }
        rule.onNodeWithText("groceries").performScrollTo().performClick()
        val tagField = rule.onNode(hasSetTextAction() and !hasTestTag("note_content_field"))
        tagField.performScrollTo().performTextReplacement("   ")
        rule.onNodeWithContentDescription("Add tags").assertIsNotEnabled()
        tagField.performTextReplacement(" Errands ")
        rule.onNodeWithContentDescription("Add tags").performScrollTo().performClick()
        rule.until { rule.exists("errands") && !rule.exists("groceries") }
        rule.onNodeWithTag("note_content_field").performTextReplacement("Buy milk, bread and eggs")
        rule.onNodeWithText("Save changes").performScrollTo().performClick()
        rule.until { tagsOf(note) == setOf("errands") }
    }

    @Test
    fun autoTagSuggestionsShowForEnglishAndGermanNotesAndAnAcceptedOneTagsTheNote() {
        val english = Note(transcribedText = "Team meeting on Friday at 10:30 am")
        val german = Note(transcribedText = "Das Budget für das Projekt ist knapp, das Projekt braucht mehr Budget.")
        NoteRepository.getInstanceNow(rule.activity).save(english, german)
        edit(english)
        rule.until { rule.exists("meeting") }
        // Opening the editor generates the suggestions once, so each suggested name is stored once.
        val names = runBlocking { tags.getAllTags().first() }.map { it.name }
        assertEquals(names.distinct(), names)
        back()
        back()
        edit(german)
        rule.until { rule.exists("budget") && rule.exists("projekt") }
        rule.onNodeWithContentDescription("Decline budget").performScrollTo().performClick()
        rule.onNodeWithText("projekt").performScrollTo().performClick()
        rule.until { tagsOf(german) == setOf("projekt") && !rule.exists("budget") }
    }
}
