package online.dortetor.transcriber

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnNotesListTabAndBottomBarSwitchesToSettings() {
        rule.onNodeWithText("Notes").assertIsSelected()
        rule.onNodeWithText("Settings").assertIsNotSelected().performClick()
        rule.onNodeWithText("Settings").assertIsSelected()
        rule.onNodeWithText("Notes").assertIsNotSelected().performClick()
        rule.onNodeWithText("Notes").assertIsSelected()
    }

    @Test
    fun shortcutIntentIsHandledOnceNotAgainWhenRecreated() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val prefs = ctx.getSharedPreferences("shortcut_state", Context.MODE_PRIVATE)
        val intent = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
            .putExtra(AndroidShortcutsManager.INTENT_EXTRA_SHORTCUT_ACTION, AndroidShortcutsManager.ACTION_QUICK_RECORD)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertTrue(prefs.getBoolean("start_recording_from_shortcut", false))
        // The app consumes the flag; a rotation must not write it again.
        prefs.edit().remove("start_recording_from_shortcut").commit()
        controller.recreate()
        assertFalse(prefs.getBoolean("start_recording_from_shortcut", false))
    }
}
