/*
 * Drives tag management on a fresh database. Tags are created, refused, edited, counted and
 * deleted through TagManagementScreen and its view model. A tag added from TagInput must then let
 * filterNotesByTags find the tagged note. Notes are saved through the shared note repository
 * helpers and tags through a TagRepository on the same database. stored reads the current tag list
 * directly, so each step is checked in storage as well as on screen.
 */
package online.dortetor.transcriber.ui.tags

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.repository.TagRepository
import online.dortetor.transcriber.ui.notes.freshRepository
import online.dortetor.transcriber.ui.notes.save
import online.dortetor.transcriber.viewmodel.TagManagementViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TagManagementScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    // Delays on the main dispatcher (the search debounce) wait for the looper's clock, which only the test moves.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5_000) {
        // Each poll moves the main looper's clock by 50 ms. The 5 s limit counts real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }
    private val notes = freshRepository()
    /**
     * Declared after notes, so freshRepository has closed and reset the database before the tag
     * DAO is taken from it.
     */
    private val tags = TagRepository(context, SimpleVoxaNotesDatabase.getDatabase(context).tagDao())
    private fun stored(): List<Tag> = runBlocking { tags.getAllTags().first() }

    @Test
    fun tagIsCreatedRefusedTwiceEditedCountedAndDeleted() {
        val viewModel = TagManagementViewModel(tags)
        rule.setContent { TagManagementScreen(viewModel = viewModel, onBack = {}) }

        rule.onNodeWithContentDescription("Create tag").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Work")
        rule.onNode(hasText("Create tag") and hasClickAction()).performClick()
        // The name typed as Work is expected back as work. With no color picked, the stored color
        // is the one the dialog starts with.
        waitFor { rule.onAllNodes(hasText("work")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("#FF6B6B", stored().single().color)

        // Trimmed and lowercased, " WORK " equals the existing work. A blank name is refused with
        // the message awaited below, and the store must still hold one tag.
        viewModel.createTag(" WORK ", "#4ECDC4")
        viewModel.createTag("  ", "#4ECDC4")
        waitFor { rule.onAllNodes(hasText("Tag name cannot be empty")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("work"), stored().map { it.name })

        val note = Note(transcribedText = "Budget review")
        notes.save(note)
        runBlocking { tags.assignTagToNote(note.id, stored().single().id) }
        // The count shown on the tag follows the assignment made straight through the repository.
        waitFor { rule.onAllNodes(hasText("Used 1 times")).fetchSemanticsNodes().isNotEmpty() }

        rule.onNode(hasText("work") and hasClickAction()).performClick()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("Office")
        // Color swatches are found by their hex code, used as content description.
        rule.onNodeWithContentDescription("#4ECDC4").performClick()
        rule.onNodeWithText("Save").performClick()
        waitFor { stored().single().name == "office" }
        assertEquals("#4ECDC4", stored().single().color)

        rule.onNodeWithContentDescription("Delete tag").performClick()
        // Deletion is confirmed in a dialog before the tag leaves the store.
        rule.onNodeWithText("Delete").performClick()
        waitFor { stored().isEmpty() }
        rule.waitForIdle()
    }

    @Test
    fun noteTaggedFromTagInputIsFoundByItsTag() {
        val viewModel = TagManagementViewModel(tags)
        val note = Note(transcribedText = "Call the plumber")
        val other = Note(transcribedText = "Holiday photos")
        notes.save(note, other)
        // TagInput starts with no tags. onTagAdd hands the typed name to the view model, which
        // tags the note.
        rule.setContent { TagInput(tags = emptyList(), onTagAdd = { viewModel.addTagToNote(note.id, it) }, onTagRemove = {}) }

        rule.onNode(hasSetTextAction()).performTextInput("Urgent")
        rule.onNodeWithContentDescription("Add tags").performClick()
        rule.waitForIdle()
        // The tag comes back lowercased as urgent.
        waitFor { stored().any { it.name == "urgent" } }
        viewModel.filterNotesByTags(stored())
        // Waiting for either results or an error lets a failure show up in the assertions below
        // instead of as a timeout.
        waitFor { viewModel.uiState.value.filteredNotes.isNotEmpty() || viewModel.uiState.value.error != null }
        assertEquals(null, viewModel.uiState.value.error)
        // Only the note given the tag may be found, not the other one.
        assertEquals(listOf(note.id), viewModel.uiState.value.filteredNotes.map { it.note.id })
    }
}
