/*
 * Checks the dynamic shortcuts present right after start-up: quick record, then new note, each
 * opening MainActivity with its action in an extra.
 */
package online.dortetor.transcriber.shortcuts

import android.app.Application
import android.content.pm.ShortcutManager
import androidx.test.core.app.ApplicationProvider
import online.dortetor.transcriber.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidShortcutsManagerTest {
    @Test
    fun appStartPublishesQuickRecordAndNewNoteShortcutsIntoMainActivity() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Sorting by rank makes the comparison follow launcher order rather than the order of the
        // returned list.
        val shortcuts = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.sortedBy { it.rank }
        assertEquals(
            listOf(
                listOf("quick_record", "Quick Record", MainActivity::class.java.name, "action_quick_record"),
                listOf("new_note", "New Note", MainActivity::class.java.name, "action_new_note")
            ),
            shortcuts.map {
                listOf(it.id, it.shortLabel.toString(), it.intent!!.component!!.className,
                    it.intent!!.getStringExtra(AndroidShortcutsManager.INTENT_EXTRA_SHORTCUT_ACTION))
            }
        )
    }
}
