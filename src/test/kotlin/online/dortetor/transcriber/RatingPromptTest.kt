/*
 * Checks the rating prompt end to end against the shared RatingPromptManager. The prompt must stay
 * hidden for two transcriptions and come due on the third. Tapping Rate in RatingDialog must open
 * a store page and mark the user as rated, and Never ask again must turn the prompt off for good.
 * Each test first resets the manager's stored state, because getInstance hands back one shared
 * instance whose counters would otherwise carry over between tests. The dialog is composed in a
 * plain ComponentActivity that Robolectric builds, and the empty compose rule finds and clicks its
 * nodes.
 */
package online.dortetor.transcriber

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.ui.rating.RatingDialog
import online.dortetor.transcriber.ui.rating.RatingPromptManager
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
class RatingPromptTest {
    /**
     * createEmptyComposeRule launches no activity itself; each test builds one with Robolectric
     * and sets its content, and the rule then queries that composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun promptComesDueAfterThreeTranscriptionsAndRateOpensTheStore() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val manager = RatingPromptManager.getInstance(app)
        manager.resetRatingState()
        // manual starts true and show false; the asserts below require showRatingPrompt to leave
        // show off for two calls, then turn show on and manual off on the third.
        val manual = mutableStateOf(true)
        val show = mutableStateOf(false)

        showRatingPrompt(manager, manual, show)
        showRatingPrompt(manager, manual, show)
        assertFalse(show.value)
        showRatingPrompt(manager, manual, show)
        assertTrue(show.value)
        assertFalse(manual.value)

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // The dialog is composed only while show is true, so every callback sets it false to
            // close the dialog; the manager calls are wrapped in runBlocking because the callbacks
            // are not suspending.
            if (show.value) RatingDialog(
                onRate = { runBlocking { recordRatedFirst(manager) }; show.value = false },
                onDismiss = { show.value = false },
                onNeverAskAgain = { runBlocking { recordPermanentlyDismissed(manager) }; show.value = false },
            )
        }
        compose.onNodeWithText("Rate").performClick()
        compose.waitForIdle()
        // Robolectric queues started activities instead of launching them, so nextStartedActivity
        // returns the intent Rate fired: a VIEW intent whose data ends with details?id= and this
        // app's package name.
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.endsWith("details?id=${app.packageName}"))
        // The rating must also be stored, so the manager reports hasRated and no longer wants the
        // prompt.
        assertTrue(manager.getCurrentState().hasRated)
        assertFalse(manager.shouldShowPrompt())
    }

    @Test
    fun neverAskAgainStopsThePrompt() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val manager = RatingPromptManager.getInstance(app)
        manager.resetRatingState()
        // Recording three transcriptions directly makes the prompt due without going through
        // showRatingPrompt.
        repeat(3) { manager.recordSuccessfulTranscription() }
        assertTrue(manager.shouldShowPrompt())

        val shown = mutableStateOf(true)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            if (shown.value) RatingDialog(
                onRate = {},
                onDismiss = {},
                onNeverAskAgain = { runBlocking { recordPermanentlyDismissed(manager) }; shown.value = false },
            )
        }
        compose.onNodeWithText("Never ask again").performClick()
        compose.waitForIdle()
        assertFalse(shown.value)
        // Closing the dialog is not enough: the stored state must say permanentlyDismissed, and
        // shouldShowPrompt must stay false even though the count of three still holds.
        assertTrue(manager.getCurrentState().permanentlyDismissed)
        assertFalse(manager.shouldShowPrompt())
    }
}
