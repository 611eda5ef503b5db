/*
 * Checks that string resources resolve through the test Application. R.string.app_name must keep
 * one fixed generated id, and four strings must read back as the expected English text, including
 * the formatted notes_count.
 */
package online.dortetor.transcriber

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun stringShownByTheUiResolvesAtTheIdThatRJavaGivesIt() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Pinning the id to a constant makes the test fail as soon as the generated id for
        // app_name changes.
        assertEquals(0x7f100026, R.string.app_name)
        assertEquals("VoxaNotes", context.getString(R.string.app_name))
        assertEquals("3 notes", context.getString(R.string.notes_count, 3))
        assertEquals("German", context.getString(R.string.language_german))
        assertEquals("No notes yet", context.getString(R.string.no_notes_title))
    }
}
