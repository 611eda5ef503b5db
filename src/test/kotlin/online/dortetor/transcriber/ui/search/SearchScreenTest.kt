/*
 * Drives the search screen over a fresh note database that holds three notes. An operator query,
 * made of a quoted phrase and an excluded word, is typed and submitted. The test then checks that
 * only the matching note is listed, that its match is highlighted with span styles, and that the
 * query was saved to the search history. Typing a word that no note contains must then show the
 * empty state, and typing part of the earlier query must offer it again as a suggestion.
 */
package online.dortetor.transcriber.ui.search

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.search.SimpleSearchHistoryManager
import online.dortetor.transcriber.ui.notes.freshRepository
import online.dortetor.transcriber.ui.notes.save
import org.junit.Assert.assertTrue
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
class SearchScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    // Delays on the main dispatcher (the search debounce) wait for the looper's clock, which only the test moves.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // Each poll moves the looper's clock by 50 ms, so a debounce of, say, 300 ms runs out
        // after six polls. The 10 s limit counts real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    @Test
    fun operatorQueryFindsHighlightedNotesOrEmptyStateAndIsSuggestedNextTime() {
        val repository = freshRepository()
        repository.save(
            Note(transcribedText = "Plans for the garden party"),
            Note(transcribedText = "Garden party kitchen duty"),
            Note(transcribedText = "Party games in the garden")
        )
        // The history is cleared before the screen is shown, so the suggestion awaited at the end
        // can only come from the query submitted here.
        runBlocking { SimpleSearchHistoryManager(context).clearSearchHistory() }
        rule.setContent { SearchScreen(onNoteClick = {}, repository = repository) }

        // A quoted phrase and an excluded word: only the first note holds the phrase without "kitchen".
        val query = "\"garden party\" -kitchen"
        // onNode needs exactly one match, so the screen is expected to hold a single editable
        // field.
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput(query)
        field.performImeAction()
        // The search action stores the query before it searches again: wait for both, so the clear below comes after.
        waitFor {
            rule.onAllNodes(hasText("Plans for the garden party")).fetchSemanticsNodes().isNotEmpty() &&
                runBlocking { SimpleSearchHistoryManager(context).getRecentSearchSuggestions().first() }.any { it.query == query }
        }
        // The node's Text property holds annotated strings. The highlight shows as span styles on
        // the string that equals the note text.
        val shown = rule.onNodeWithText("Plans for the garden party").fetchSemanticsNode()
            .config.getOrNull(SemanticsProperties.Text)!!.first { it.text == "Plans for the garden party" }
        assertTrue(shown.spanStyles.isNotEmpty())
        // The second note holds the phrase but also "kitchen". The third holds both words, but not
        // as the phrase.
        rule.onNodeWithText("Garden party kitchen duty").assertDoesNotExist()
        rule.onNodeWithText("Party games in the garden").assertDoesNotExist()

        // performTextInput adds to the text already in the field, so the field is cleared first.
        rule.onNodeWithContentDescription("Clear search").performClick()
        field.performTextInput("zebra")
        waitFor { rule.onAllNodes(hasText("No search results")).fetchSemanticsNodes().isNotEmpty() }

        // Next time, typing part of the query offers it from the history.
        rule.onNodeWithContentDescription("Clear search").performClick()
        field.performTextInput("gard")
        waitFor { rule.onAllNodes(hasText(query)).fetchSemanticsNodes().isNotEmpty() }
    }
}
