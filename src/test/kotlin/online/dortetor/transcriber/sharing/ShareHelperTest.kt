/*
 * Installs a fake text share target in the Robolectric package manager and shares a note to it
 * through ShareHelper. It checks the detected content type, the Markdown text handed to the
 * target, and the share history that later ranks destinations. A share to an app that is not
 * installed must fail and leave no history entry.
 */
package online.dortetor.transcriber.sharing

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareHelperTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val note = "The api function returns json from the database query, so fix the server config and commit it to the git branch."

    /**
     * Registers an activity with an ACTION_SEND filter for text/plain in the default category,
     * which lets the package resolve as a share destination.
     */
    private fun installTextShareTarget(packageName: String) {
        val component = ComponentName(packageName, "$packageName.ShareActivity")
        shadowOf(context.packageManager).addActivityIfNotPresent(component)
        shadowOf(context.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("text/plain")
        })
    }

    @Test
    fun sharingATechnicalNoteSendsMarkdownAndRecordsTheDestinationThatRanksNextSuggestions() = runBlocking {
        installTextShareTarget("notion.id")
        val history = ShareHistoryManager(context)
        val helper = ShareHelper(context, history)

        assertEquals(ContentType.TECHNICAL, helper.detectContentType(note))
        assertTrue(helper.shareAndTrack(ShareDestination("notion.id", "Notion"), note, "Standup"))

        // The started intent carries the real send intent as its EXTRA_INTENT extra. The
        // class-typed getParcelableExtra needs API 33 or later.
        val sent = shadowOf(context).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("notion.id", sent.`package`)
        val text = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        // The title becomes a level-one Markdown heading followed by a blank line, and the text
        // carries a generated-with footer.
        assertTrue(text, text.startsWith("# Standup\n\n") && "*Generated with [VoxaNotes]" in text)
        assertEquals(listOf("notion.id"), history.getTopDestinations(contentType = ContentType.TECHNICAL).map { it.packageName })
        // A new ShareHistoryManager reads the same entry, so the history outlives the instance
        // that wrote it.
        assertTrue(ShareHistoryManager(context).getAllHistory().single().contentTypes.contains(ContentType.TECHNICAL))
    }

    @Test
    fun aShareToAnAppThatIsNotInstalledFailsAndIsNotRecorded() = runBlocking {
        val history = ShareHistoryManager(context)
        // No target is installed in this test, and Robolectric gives each test a fresh
        // application, so the package does not resolve.
        assertFalse(ShareHelper(context, history).shareAndTrack(ShareDestination("com.whatsapp", "WhatsApp"), note, null))
        assertTrue(history.getAllHistory().isEmpty())
    }
}
