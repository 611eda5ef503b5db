package online.dortetor.transcriber.ui.notes

import android.app.Application
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.repository.TagRepository
import online.dortetor.transcriber.viewmodel.NotesViewModel
import online.dortetor.transcriber.viewmodel.TagManagementViewModel
import org.junit.Assert.assertEquals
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
class NotesListScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var repository: NoteRepository
    private val older = Note(transcribedText = "Older note. About the garden", createdAt = 1_000, color = NoteColor.RED.hexValue)
    private val newer = Note(transcribedText = "Newer note. About the kitchen", createdAt = 2_000, color = NoteColor.BLUE.hexValue)

    @Before
    fun setUp() {
        repository = freshRepository()
        runBlocking { SortPreferencesManager(context).resetToDefaults() }
    }

    private fun show() {
        rule.setContent {
            NotesListScreen(
                onNoteClick = {},
                viewModel = remember { NotesViewModel(repository, SortPreferencesManager(context)) },
                tagManagementViewModel = null
            )
        }
    }

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun notesAreListedNewestFirstAndAChosenSortSticks() {
        repository.save(older, newer)
        show()
        rule.waitUntilAtLeastOneExists(hasText("Older note"), 5_000)
        rule.onNodeWithText("Newer note. About the kitchen").assertExists()
        assertTrue(top("Newer note") < top("Older note"))

        rule.onNodeWithContentDescription("Newest First").performClick()
        rule.onNodeWithText("Oldest First").performClick()
        rule.waitUntil(5_000) { top("Older note") < top("Newer note") }
        val saved = runBlocking { SortPreferencesManager(context).getCurrentPreferences() }
        assertEquals(SortCriteria.CREATED_ASC, saved.criteria)
    }

    @Test
    fun searchAndColourFilterNarrowTheList() {
        repository.save(older, newer)
        show()
        rule.waitUntilAtLeastOneExists(hasText("Older note"), 5_000)

        rule.onNodeWithText("Color Filter").performClick()
        rule.onNodeWithTag("color_RED").performClick()
        rule.waitUntilDoesNotExist(hasText("Newer note"), 5_000)
        rule.onNodeWithText("Older note").assertExists()
        rule.onNodeWithTag("color_RED").performClick()

        rule.onNodeWithContentDescription("Search notes").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("kitchen")
        rule.waitUntilDoesNotExist(hasText("Older note"), 5_000)
        rule.onNodeWithText("Newer note").assertExists()
    }

    @Test
    fun filteringByTagNarrowsTheList() {
        repository.save(older, newer)
        val tags = TagRepository(context, SimpleVoxaNotesDatabase.getDatabase(context).tagDao())
        runBlocking { tags.assignTagToNote(newer.id, tags.createOrGetTag("kitchen").id) }
        rule.setContent {
            NotesListScreen(
                onNoteClick = {},
                viewModel = remember { NotesViewModel(repository, SortPreferencesManager(context)) },
                tagManagementViewModel = remember { TagManagementViewModel(tags) }
            )
        }
        rule.waitUntilAtLeastOneExists(hasText("Older note"), 5_000)
        rule.onNodeWithText("kitchen").performClick()
        rule.waitUntilDoesNotExist(hasText("Older note"), 5_000)
        rule.onNodeWithText("Newer note").assertExists()
    }

    @Test
    fun emptyDatabaseShowsTheEmptyState() {
        show()
        rule.waitUntilAtLeastOneExists(hasText("No notes yet"), 5_000)
    }

    @Test
    fun swipeDeletesAfterTheUndoWindowAndUndoKeepsTheNote() {
        repository.save(newer)
        show()
        rule.waitUntilAtLeastOneExists(hasText("Newer note"), 5_000)
        val card = rule.onNodeWithTag("note_card_${newer.id}")

        card.performTouchInput { swipeLeft(startX = right - 5f, endX = left) }
        rule.onNodeWithText("Undo").performClick()
        rule.mainClock.advanceTimeBy(4_000)
        assertEquals(1, repository.all().size)

        card.performTouchInput { swipeLeft(startX = right - 5f, endX = left) }
        rule.onNodeWithText("Note deleted").assertExists()
        rule.mainClock.advanceTimeBy(3_500)
        // Past the undo window the note is deleted, so its Undo is no longer offered.
        rule.onNodeWithText("Undo").assertDoesNotExist()
        rule.waitUntil(5_000) { repository.all().isEmpty() }
        rule.waitUntilAtLeastOneExists(hasText("No notes yet"), 5_000)
    }

    @Test
    fun pullToRefreshReloadsTheList() {
        repository.save(newer)
        show()
        rule.waitUntilAtLeastOneExists(hasText("Newer note"), 5_000)
        rule.onNodeWithTag("note_card_${newer.id}").performTouchInput { swipeDown() }
        rule.waitUntilAtLeastOneExists(hasText("Newer note"), 5_000)
        rule.onAllNodesWithText("Newer note").assertCountEquals(1)
    }
}
