package online.dortetor.transcriber.ui.notes

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.repository.NoteRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NoteEditScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var repository: NoteRepository

    @Before
    fun setUp() {
        repository = freshRepository()
    }

    /** The editor as the app hosts it: the colour lives with the caller, Save stores the note (update or insert). */
    private fun edit(first: Note, next: () -> Note? = { null }) {
        rule.setContent {
            var note by remember { mutableStateOf<Note?>(first) }
            val scope = rememberCoroutineScope()
            note?.let { current ->
                key(current.id) {
                    var color by remember { mutableStateOf(NoteColor.fromHex(current.color)) }
                    NoteEditScreen(
                        note = current,
                        selectedColor = color,
                        onColorChange = { color = it },
                        onBackClick = {},
                        onSaveNote = { text, _, c ->
                            scope.launch {
                                val edited = current.copy(transcribedText = text, color = c.hexValue)
                                if (repository.getNoteById(current.id) != null) repository.updateNote(edited)
                                else repository.saveNote(edited)
                                note = next()
                            }
                        }
                    )
                }
            }
        }
    }

    @Test
    fun changingTextAndColourAndSavingUpdatesTheNote() {
        val note = Note(transcribedText = "First draft")
        repository.save(note)
        edit(note)
        rule.onNodeWithTag("note_content_field").performTextReplacement("Second draft")
        rule.onNodeWithTag("color_GREEN").performScrollTo().performClick()
        rule.onNodeWithText("Save changes").performScrollTo().performClick()
        rule.waitUntil(5_000) { runBlocking { repository.getNoteById(note.id) }?.transcribedText == "Second draft" }
        assertEquals(NoteColor.GREEN.hexValue, runBlocking { repository.getNoteById(note.id) }!!.color)
    }

    @Test
    fun leavingWithUnsavedChangesAsksFirst() {
        var left = false
        rule.setContent {
            NoteEditScreen(note = Note(transcribedText = "Draft"), onBackClick = { left = true }, onSaveNote = { _, _, _ -> })
        }
        rule.onNodeWithTag("note_content_field").performTextReplacement("Draft changed")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Unsaved changes").assertExists()
        assertFalse(left)
        rule.onNodeWithText("Discard").performClick()
        assertTrue(left)
    }

    @Test
    fun twoNewTextNotesStayTwo() {
        edit(Note(transcribedText = "", color = "#FFFFFF"), next = { Note(transcribedText = "", color = "#FFFFFF") })
        rule.onNodeWithTag("note_content_field").performTextReplacement("Shopping list")
        rule.onNodeWithText("Save changes").performScrollTo().performClick()
        rule.waitUntil(5_000) { repository.all().size == 1 }
        rule.waitUntilDoesNotExist(hasText("Save changes"), 5_000)
        rule.onNodeWithTag("note_content_field").performTextReplacement("Call the plumber")
        rule.onNodeWithText("Save changes").performScrollTo().performClick()
        rule.waitUntil(5_000) { repository.all().size == 2 }
        assertEquals(setOf("Shopping list", "Call the plumber"), repository.all().map { it.transcribedText }.toSet())
    }
}
