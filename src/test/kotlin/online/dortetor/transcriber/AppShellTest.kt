/*
 * Drives MainActivity under Robolectric with native graphics along two paths through the app
 * shell. In the first, a survey handed to SurveyController is drawn as Compose UI and closes once
 * it is answered. In the second, an image imported through the recording-options menu ends in a
 * toast. The test plays the photo picker itself by handing a result back to the activity. It then
 * pumps the main looper and the Compose clock until a toast appears or a minute has passed.
 */
package online.dortetor.transcriber

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.posthog.surveys.PostHogDisplayRatingQuestion
import com.posthog.surveys.PostHogDisplaySurvey
import com.posthog.surveys.PostHogDisplaySurveyRatingType
import com.posthog.surveys.PostHogDisplaySurveyTextContentType.TEXT
import com.posthog.surveys.PostHogNextSurveyQuestion
import online.dortetor.transcriber.audio.AudioError
import online.dortetor.transcriber.mlkit.printedImage
import online.dortetor.transcriber.ui.survey.SurveyController
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShellTest {
    /**
     * Order 0 makes this the outer rule, so the service host is set up before the compose rule at
     * order 1 launches MainActivity, and it is torn down after that rule.
     */
    @get:Rule(order = 0)
    val serviceHost = RecordingServiceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun surveyHandedInByPostHogShowsItsQuestionAndAnsweringClosesIt() {
        // A numeric rating scale from 1 to 5, which is why the test can tap the label "4" below.
        val question = PostHogDisplayRatingQuestion("q1", "How useful is it?", null, TEXT, false, null,
            PostHogDisplaySurveyRatingType.NUMBER, 1, 5, "Not", "Very")
        val answers = mutableListOf<Int>()
        rule.runOnUiThread {
            // Of the three callbacks, only the answer callback does anything. It records the index
            // it is given and replies with the next index and true.
            SurveyController.renderSurvey(
                PostHogDisplaySurvey("s1", "Feedback", listOf(question), null, null, null),
                {},
                { _, index, _ -> answers += index; PostHogNextSurveyQuestion(index + 1, true) },
                {},
            )
        }
        rule.onNodeWithText("How useful is it?").assertExists()
        rule.onNodeWithText("4").performClick()
        rule.onNodeWithText("How useful is it?").assertDoesNotExist()
        // The callback's index is the question's position, 0, and not the chosen rating of 4.
        assertEquals(listOf(0), answers)
    }

    @Test
    fun blankImageImportedFromTheNotesListShowsTheNoTextMessage() {
        // printedImage is given null for its text, so the image handed to the import has nothing
        // printed on it.
        val blank = printedImage(rule.activity, "blank.png", null)
        rule.onNodeWithContentDescription("Recording options").performClick()
        rule.onNodeWithText("Import images").performClick()
        rule.waitForIdle()
        // The photo picker answers with the chosen image.
        val picker = shadowOf(rule.activity).peekNextStartedActivityForResult()
        // Robolectric records the picker launch instead of starting it. receiveResult delivers
        // RESULT_OK with the file's Uri to the activity's result callback.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(blank)))
        // The import runs on worker threads and hands back to the main looper; the frames let the
        // shell recompose.
        val deadline = System.currentTimeMillis() + 60_000
        // The loop stops at the first toast or after 60 s. If it timed out, the latest toast text
        // is still null and the assertion below fails.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.mainClock.advanceTimeByFrame()
            Thread.sleep(50)
        }
        // An image with no text is reported with the same user message as
        // AudioError.ProcessingFailed.
        assertEquals(AudioError.ProcessingFailed.userMessage, ShadowToast.getTextOfLatestToast())
    }
}
