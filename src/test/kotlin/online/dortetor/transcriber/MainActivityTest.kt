package online.dortetor.transcriber

import android.Manifest
import android.content.Context
import android.content.pm.ShortcutManager
import android.os.Looper
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.audio.AudioRecordingService
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.permissions.PermissionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val serviceHost = RecordingServiceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnNotesListTabAndBottomBarSwitchesToSettings() {
        // The Settings screen has a "Settings" title of its own: the tabs are the selectable nodes.
        fun tab(label: String) = rule.onNode(hasText(label) and isSelectable())
        tab("Notes").assertIsSelected()
        tab("Settings").assertIsNotSelected().performClick()
        tab("Settings").assertIsSelected()
        tab("Notes").assertIsNotSelected().performClick()
        tab("Notes").assertIsSelected()
        // Back from Settings returns to the notes list with its tab selected; back on the notes
        // list asks to exit.
        tab("Settings").performClick()
        back()
        rule.onNodeWithContentDescription("Search notes").assertExists()
        tab("Notes").assertIsSelected()
        back()
        rule.onNodeWithText("Exit App?").assertExists()
        rule.waitForIdle()
    }

    @Test
    fun notesListReachesRecordingNoteEditAndNoteDetail() {
        val text = "Note to open ${System.nanoTime()}"
        runBlocking { NoteRepository.getInstance(rule.activity).saveNote(Note(transcribedText = text)) }
        rule.onAllNodesWithText(text, substring = true).onFirst().performClick()
        rule.onNodeWithContentDescription("Edit note").assertExists()
        back()
        rule.onNodeWithContentDescription("Search notes").assertExists()
        fab("Record new note")
        rule.onNodeWithText("Tap the button to start recording").assertExists()
        back()
        fab("Write new note")
        rule.onNodeWithText("Note text").assertExists()
        rule.waitForIdle()
    }

    @Test
    fun shortcutStartsOneRecordingAndNoneAgainWhenRecreated() {
        val app = rule.activity.application
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, *PermissionManager.BLUETOOTH_PERMISSIONS, PermissionManager.PERMISSION_POST_NOTIFICATIONS!!
        )
        // The intent of a shortcut the app published at start (AndroidShortcutsManager).
        val intent = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.first().intent!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        val prefs = app.getSharedPreferences("shortcut_state", Context.MODE_PRIVATE)
        assertEquals("NEW_NOTE", prefs.getString("shortcut_action", null))
        assertTrue(prefs.getBoolean("start_recording_from_shortcut", false))
        val service = AudioRecordingService.getInstance()!!
        controller.start().resume().visible()
        idle()
        assertTrue(service.isRecording().value)
        service.stopRecording()
        // A rotation gets the same intent back: no second recording.
        controller.recreate()
        idle()
        assertFalse(service.isRecording().value)
        assertFalse(prefs.getBoolean("start_recording_from_shortcut", false))
        controller.pause().stop().destroy() // a composition left running keeps later tests from idling
    }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun fab(action: String) {
        rule.onNodeWithContentDescription("Recording options").performClick()
        rule.onNodeWithText(action).performClick()
    }

    // Lets the effects' delays (the shortcut start waits for the service) run out.
    private fun idle() = repeat(30) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rule.mainClock.advanceTimeBy(100)
    }
}
