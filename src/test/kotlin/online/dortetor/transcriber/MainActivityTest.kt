package online.dortetor.transcriber

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import online.dortetor.transcriber.shortcuts.AndroidShortcutsManager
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
        // Back from Settings returns to the notes list; back on the notes list asks to exit.
        tab("Settings").performClick()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("Search notes").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Exit App?").assertExists()
        rule.waitForIdle()
    }

    @Test
    fun shortcutIntentIsHandledOnceNotAgainWhenRecreated() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val prefs = ctx.getSharedPreferences("shortcut_state", Context.MODE_PRIVATE)
        val intent = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
            .putExtra(AndroidShortcutsManager.INTENT_EXTRA_SHORTCUT_ACTION, AndroidShortcutsManager.ACTION_QUICK_RECORD)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        assertTrue(prefs.getBoolean("start_recording_from_shortcut", false))
        // Once drawn, the app consumes the request; a rotation must not write it again.
        controller.start().resume().visible()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.getBoolean("start_recording_from_shortcut", false))
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.getBoolean("start_recording_from_shortcut", false))
    }
}
