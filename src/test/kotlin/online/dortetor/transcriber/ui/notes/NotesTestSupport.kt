package online.dortetor.transcriber.ui.notes

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.MainActivity
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository
import org.robolectric.Shadows.shadowOf

/** A repository on a fresh database of this test's app (the singleton kept from an earlier test is dropped). */
internal fun freshRepository(): NoteRepository {
    SimpleVoxaNotesDatabase.closeDatabase()
    NoteRepository::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    return NoteRepository.getInstanceNow(ApplicationProvider.getApplicationContext())
}

internal fun NoteRepository.save(vararg notes: Note) = runBlocking { notes.forEach { saveNote(it).getOrThrow() } }

internal fun NoteRepository.all(): List<Note> = runBlocking { getRecentNotes(100) }

/**
 * Lets the main looper run while waiting: the view models and ML Kit's listeners post their results there. Its clock
 * moves too, and the wait is outside Compose's waitUntil, or a dialog that finished loading may never redraw.
 */
internal fun AndroidComposeTestRule<*, MainActivity>.until(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Condition still not satisfied after 30000 ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

internal fun AndroidComposeTestRule<*, MainActivity>.exists(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Opens the stored note from the notes list, as a user would. */
internal fun AndroidComposeTestRule<*, MainActivity>.openNote(note: Note) {
    until { onAllNodesWithText(note.transcribedText, substring = true).fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithText(note.transcribedText, substring = true).onFirst().performClick()
}
