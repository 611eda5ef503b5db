package online.dortetor.transcriber.ui.notes

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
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

/** Lets the main looper run while waiting: the view models and ML Kit's listeners post their results there. */
internal fun AndroidComposeTestRule<*, MainActivity>.until(condition: () -> Boolean) =
    waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

internal fun AndroidComposeTestRule<*, MainActivity>.exists(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Opens the stored note from the notes list, as a user would. */
internal fun AndroidComposeTestRule<*, MainActivity>.openNote(note: Note) {
    until { onAllNodesWithText(note.transcribedText, substring = true).fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithText(note.transcribedText, substring = true).onFirst().performClick()
}
