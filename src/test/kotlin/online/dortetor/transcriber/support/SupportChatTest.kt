/*
 * Shows the support chat disclosure dialog in a plain activity and clicks each of its two buttons.
 * Accepting records the consent and opens SupportChatActivity, whose WebView loads the allowed URL
 * passed in the intent. The other button leaves consent unset and starts a mailto intent to the
 * fallback address instead.
 */
package online.dortetor.transcriber.support

import android.app.Application
import android.content.Intent
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import online.dortetor.transcriber.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupportChatTest {
    /**
     * The empty rule sets no content itself; each test puts the dialog into an activity of its
     * own.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Builds and resumes a bare ComponentActivity so the dialog has a host window and the compose
     * rule can find its nodes.
     */
    private fun showDisclosure() =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { SupportChatDisclosureDialog(onDismiss = {}) }

    @Test
    fun acceptingTheDisclosureOpensTheChatPageInTheWebView() {
        showDisclosure()
        compose.onNodeWithText(app.getString(R.string.support_chat_disclosure_accept)).performClick()
        compose.waitForIdle()

        // Acceptance is read back from the application context alone, without the dialog.
        assertTrue(SupportChat.disclosureAccepted(app))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(SupportChatActivity::class.java.name, started.component?.className)
        val url = started.getStringExtra(SupportChatActivity.EXTRA_URL)!!
        assertTrue(SupportChat.isAllowedUrl(url))

        // Launching the chat activity with the captured intent hands it the same URL extra.
        val chat = Robolectric.buildActivity(SupportChatActivity::class.java, started).setup().get()
        // The activity's content view is a FrameLayout that holds the WebView as its first child.
        val root = chat.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        assertEquals(url, shadowOf(root.getChildAt(0) as WebView).lastLoadedUrl)
    }

    @Test
    fun decliningSendsToMailInsteadOfTheChat() {
        showDisclosure()
        compose.onNodeWithText(app.getString(R.string.support_chat_disclosure_email)).performClick()
        compose.waitForIdle()

        assertFalse(SupportChat.disclosureAccepted(app))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, started.action)
        assertTrue(started.dataString!!.startsWith("mailto:${SupportChat.FALLBACK_EMAIL}"))
        // Only the mail intent was started; the chat activity was not.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
