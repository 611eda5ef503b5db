/*
 * Drives MainActivity through the app's navigation and its list gestures. It covers the bottom
 * tabs and back, the notes list into detail, recording and editing, and the model settings. It
 * also covers a launcher shortcut that starts a recording, scrolling the list, the swipe-to-delete
 * distance and undo window, and the editor's colour picker. Three rules run in order: the notes
 * database is replaced, the recording service host is set up, and the compose rule launches the
 * activity. Notes are saved straight through the repository, and each test then waits for the list
 * to show them. The private helpers wrap the back dispatcher, the floating action menu, and waits
 * that also run the main looper or step its clock.
 */
package online.dortetor.transcriber

import android.Manifest
import android.content.Context
import android.content.pm.ShortcutManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.audio.AudioRecordingService
import online.dortetor.transcriber.data.entity.AvailableModels
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.data.repository.WorkingModelRepository
import online.dortetor.transcriber.permissions.PermissionManager
import online.dortetor.transcriber.ui.notes.freshRepository
import online.dortetor.transcriber.ui.notes.save
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * waitUntilAtLeastOneExists and waitUntilDoesNotExist are experimental test API.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Each test starts on an empty notes list: the notes an earlier test saved (30 for the scrolling) are dropped first.
    private val repository by lazy { freshRepository() }

    /**
     * Lazy, so freshRepository runs once per test, when the rule below first reads it. Saves in
     * the test then go to that same instance.
     */
    @get:Rule(order = 0)
    val freshDatabase = object : ExternalResource() {
        // Reading the property is enough to build the fresh repository before the activity is
        // launched.
        override fun before() { repository }
    }

    @get:Rule(order = 1)
    val serviceHost = RecordingServiceHost()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnNotesListTabAndBottomBarSwitchesToSettings() {
        // The Settings screen has a "Settings" title of its own: the tabs are the selectable nodes.
        fun tab(label: String) = rule.onNode(hasText(label) and isSelectable())
        // The app starts on the Notes tab.
        tab("Notes").assertIsSelected()
        tab("Settings").assertIsNotSelected().performClick()
        tab("Settings").assertIsSelected()
        tab("Notes").assertIsNotSelected().performClick()
        tab("Notes").assertIsSelected()
        // Back from Settings returns to the notes list with its tab selected; back on the notes
        // list asks to exit.
        tab("Settings").performClick()
        // Goes back the way the system back button would, through the activity's back dispatcher.
        back()
        rule.onNodeWithContentDescription("Search notes").assertExists()
        tab("Notes").assertIsSelected()
        // On the notes list, back brings up an exit confirmation rather than closing the activity.
        back()
        rule.onNodeWithText("Exit App?").assertExists()
        rule.waitForIdle()
    }

    @Test
    fun notesListReachesRecordingNoteEditAndNoteDetail() {
        val text = "Note to open ${System.nanoTime()}"
        // runBlocking makes sure the note is stored before the list is searched for it.
        runBlocking { NoteRepository.getInstance(rule.activity).saveNote(Note(transcribedText = text)) }
        // With substring matching, more than one node may carry the text, so the first is taken.
        rule.onAllNodesWithText(text, substring = true).onFirst().performClick()
        // The "Edit note" action marks the note detail screen.
        rule.onNodeWithContentDescription("Edit note").assertExists()
        back()
        rule.onNodeWithContentDescription("Search notes").assertExists()
        // The recording screen is reached from the floating action menu.
        fab("Record new note")
        rule.onNodeWithText("Tap the button to start recording").assertExists()
        back()
        fab("Write new note")
        rule.onNodeWithText("Note text").assertExists()
        rule.waitForIdle()
    }

    @Test
    fun removingTheActiveModelSwitchesBackToTiny() {
        // The model repository is a process singleton bound to the first test's files directory: start a new one.
        WorkingModelRepository::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val base = AvailableModels.BASE_Q5_1
        // Writes 2 shl 20 = 2,097,152 bytes of zeros to models/ under the model's file name. Base
        // then shows as a model that can be selected.
        File(rule.activity.filesDir, "models").apply { mkdirs() }.resolve(base.fileName).writeBytes(ByteArray(2 shl 20))
        rule.onNode(hasText("Settings") and isSelectable()).performClick()
        rule.onNodeWithText("Transcription settings").performClick()
        // The settings screen scrolls, so the section is brought into view before it is tapped.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Transcription Models"))
        rule.onNodeWithText("Transcription Models").performClick()
        // The "Active model" marker appears once the model list has loaded.
        until { rule.onAllNodesWithContentDescription("Active model").fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(base.displayName))
        rule.onNodeWithText(base.displayName).performClick()
        // The dialog that confirms the switch to base.
        until { rule.onAllNodesWithText("Transcription now uses ${base.displayName}.").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("OK").performClick()

        // Settings opens again with its sections folded.
        rule.onNodeWithText("Transcription settings").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Transcription Models"))
        rule.onNodeWithText("Transcription Models").performClick()
        until { rule.onAllNodesWithContentDescription("Active model").fetchSemanticsNodes().isNotEmpty() }
        // Only one "Remove" is expected, so the scroll lands on the active base model's button.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Remove"))
        rule.onNodeWithText("Remove").performClick()
        // Removing the active model falls back to Tiny and says so.
        until { rule.onAllNodesWithText("Transcription now uses Tiny.").fetchSemanticsNodes().isNotEmpty() }
        // The saved setting holds TINY's enum name.
        assertEquals(AvailableModels.TINY.name, runBlocking { SettingsPreferencesManager(rule.activity).getSelectedModelName() })
        // The model's file is deleted along with it.
        assertFalse(File(rule.activity.filesDir, "models/${base.fileName}").exists())
    }

    @Test
    fun shortcutStartsOneRecordingAndNoneAgainWhenRecreated() {
        val app = rule.activity.application
        // Grants recording, Bluetooth and notification permissions so the shortcut's recording can
        // start without a prompt. The !! asserts that the notification permission is not null on
        // the SDK the test runs on.
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, *PermissionManager.BLUETOOTH_PERMISSIONS, PermissionManager.PERMISSION_POST_NOTIFICATIONS!!
        )
        // The intent of a shortcut the app published at start (AndroidShortcutsManager).
        val intent = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.first().intent!!
        // A second activity is built from the shortcut's intent, apart from the rule's own. At
        // first only create() is called on it.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        val prefs = app.getSharedPreferences("shortcut_state", Context.MODE_PRIVATE)
        // By the end of create, the shortcut's action and the start flag are stored in
        // shortcut_state.
        assertEquals("NEW_NOTE", prefs.getString("shortcut_action", null))
        assertTrue(prefs.getBoolean("start_recording_from_shortcut", false))
        // The service must already exist here, before the activity resumes.
        val service = AudioRecordingService.getInstance()!!
        // The recording starts only after the activity resumes and the delayed effects have run.
        controller.start().resume().visible()
        idle()
        assertTrue(service.isRecording().value)
        service.stopRecording()
        // A rotation gets the same intent back: no second recording.
        controller.recreate()
        idle()
        assertFalse(service.isRecording().value)
        // The start flag is cleared after use, and the recreated activity starts nothing.
        assertFalse(prefs.getBoolean("start_recording_from_shortcut", false))
        controller.pause().stop().destroy() // a composition left running keeps later tests from idling
    }

    @Test
    fun notesListScrolledDownScrollsBackUpToTheNewestNote() {
        val start = System.currentTimeMillis()
        // createdAt is start + it, so "Entry 29" is the newest note. The test expects it at the
        // top of the list.
        repository.save(*Array(30) { Note(transcribedText = "Entry $it. About item $it", createdAt = start + it) })
        // Entry 29 is saved last: once it shows, the list holds all 30; the half second lets its scroll to the top run out.
        rule.waitUntilAtLeastOneExists(hasText("Entry 29", substring = true), 5_000)
        rule.mainClock.advanceTimeBy(500)
        // The notes list is the node that can scroll to an index.
        val list = rule.onNode(hasScrollToIndexAction())
        list.performTouchInput { swipeUp() }
        // One swipe up scrolls the newest note out of view.
        rule.waitUntilDoesNotExist(hasText("Entry 29", substring = true), 5_000)
        // Three swipes down give enough room to return to the top of the 30 notes.
        repeat(3) { list.performTouchInput { swipeDown() } }
        rule.waitUntilAtLeastOneExists(hasText("Entry 29", substring = true), 5_000)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun aShortSwipeOnADenseScreenDeletesNothing() {
        val note = Note(transcribedText = "Swiped note ${System.nanoTime()}")
        repository.save(note)
        rule.waitUntilAtLeastOneExists(hasText(note.transcribedText), 5_000)
        // 80 dp from the right edge: short of the 120 dp that deletes, though more than 120 px.
        rule.onNodeWithTag("note_card_${note.id}").performTouchInput { swipeLeft(startX = right - 5f, endX = right - 5f - 80.dp.toPx()) }
        rule.onNodeWithText("Note deleted").assertDoesNotExist()
        // Moves the clock 4 s ahead. The note must still be in the repository even after that
        // delay.
        rule.mainClock.advanceTimeBy(4_000)
        assertNotNull(runBlocking { repository.getNoteById(note.id) })
    }

    @Test
    fun aNoteSwipedAwayAndScrolledOutOfViewWithinTheUndoWindowIsStillDeleted() {
        val start = System.currentTimeMillis()
        val notes = Array(30) { Note(transcribedText = "Entry $it. About item $it", createdAt = start + it) }
        repository.save(*notes)
        rule.waitUntilAtLeastOneExists(hasText("Entry 29", substring = true), 5_000)
        rule.mainClock.advanceTimeBy(500)
        // Drags from near the right edge to the left edge, the card's full width, past the
        // distance that deletes.
        rule.onNodeWithTag("note_card_${notes[29].id}").performTouchInput { swipeLeft(startX = right - 5f, endX = left) }
        // The undo snackbar confirms that the swipe was taken as a delete.
        rule.onNodeWithText("Note deleted").assertExists()
        // The swiped card leaves the composition while the undo window is still open.
        rule.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
        rule.waitUntilDoesNotExist(hasText("Entry 29", substring = true), 5_000)
        // Once the 4 s have run out, the deletion must still reach the repository.
        rule.mainClock.advanceTimeBy(4_000)
        // Each poll asks the repository again, until the note is gone or 5 s have passed.
        rule.waitUntil(5_000) { runBlocking { repository.getNoteById(notes[29].id) } == null }
    }

    @Test
    fun writeNewNoteFromTheEditorStartsBlankInTheDefaultColourAndTakesAColourTap() {
        // The existing note is green, so the new note's default colour can be told apart from it.
        val old = Note(transcribedText = "Old text ${System.nanoTime()}", color = NoteColor.GREEN.hexValue)
        repository.save(old)
        rule.onAllNodesWithText(old.transcribedText, substring = true).onFirst().performClick()
        rule.onNodeWithContentDescription("Edit note").performClick()
        // The editor opens with the note's own colour selected.
        rule.onNodeWithTag("color_GREEN").assertIsSelected()
        // "Write new note" from inside the editor must replace the old note's colour and text.
        fab("Write new note")
        rule.onNodeWithTag("color_GREEN").assertIsNotSelected()
        rule.onNodeWithTag("color_DEFAULT").assertIsSelected()
        rule.onNodeWithTag("note_content_field").assert(!hasText("Old text", substring = true))
        // The colour row may reach past the screen, so BLUE is scrolled into view before the tap.
        rule.onNodeWithTag("color_BLUE").performScrollTo().performClick()
        rule.onNodeWithTag("color_BLUE").assertIsSelected()
    }

    /**
     * Same path as the system back button, run on the UI thread.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Opens the floating "Recording options" menu, then picks the named entry.
     */
    private fun fab(action: String) {
        rule.onNodeWithContentDescription("Recording options").performClick()
        rule.onNodeWithText(action).performClick()
    }

    // The model screen's view model works on the main looper, which waitUntil alone does not run.
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    // Lets the effects' delays (the shortcut start waits for the service) run out.
    private fun idle() = repeat(30) {
        // 30 rounds of 100 ms move the main looper and the Compose clock 3 s each.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rule.mainClock.advanceTimeBy(100)
    }
}
