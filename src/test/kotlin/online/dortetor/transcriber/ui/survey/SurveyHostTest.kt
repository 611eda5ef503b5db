/*
 * Feeds a two-question survey, a 1-to-5 rating and a link, to SurveyController.renderSurvey with
 * callbacks that record events. It then shows SurveyHost in an activity built by Robolectric and
 * answers the survey by clicking. The events must come in the order shown, each answer, closed,
 * and the controller must hold no active survey afterwards. renderSurvey runs before the host is
 * composed.
 */
package online.dortetor.transcriber.ui.survey

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.posthog.surveys.PostHogDisplayLinkQuestion
import com.posthog.surveys.PostHogDisplayRatingQuestion
import com.posthog.surveys.PostHogDisplaySurvey
import com.posthog.surveys.PostHogDisplaySurveyAppearance
import com.posthog.surveys.PostHogDisplaySurveyRatingType
import com.posthog.surveys.PostHogDisplaySurveyTextContentType.TEXT
import com.posthog.surveys.PostHogNextSurveyQuestion
import com.posthog.surveys.PostHogSurveyResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SurveyHostTest {
    /**
     * An empty rule is used because Robolectric builds the activity and sets its content here.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun surveyIsShownAnsweredAndThanked() {
        val survey = PostHogDisplaySurvey(
            "s1", "Feedback",
            listOf(
                PostHogDisplayRatingQuestion("q1", "How useful is it?", null, TEXT, false, null,
                    PostHogDisplaySurveyRatingType.NUMBER, 1, 5, "Not", "Very"),
                PostHogDisplayLinkQuestion("q2", "Tell us more", null, TEXT, false, "Open form", "https://example.org"),
            ),
            PostHogDisplaySurveyAppearance(displayThankYouMessage = true, thankYouMessageHeader = "Thanks a lot"),
            null, null,
        )
        val events = mutableListOf<String>()
        SurveyController.renderSurvey(
            survey,
            { events += "shown" },
            { _, index, response ->
                events += "answer $index ${(response as? PostHogSurveyResponse.Rating)?.rating ?: "link"}"
                // Index 0 gives next question 1, not completed. Index 1 gives 2, and since 2 >= 2
                // the survey is marked completed.
                PostHogNextSurveyQuestion(index + 1, index + 1 >= survey.questions.size)
            },
            { events += "closed" },
        )
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { SurveyHost() }

        compose.onNodeWithText("How useful is it?").assertExists()
        compose.onNodeWithText("4").performClick()
        compose.onNodeWithText("Tell us more").assertExists()
        compose.onNodeWithText("Open form").performClick()
        compose.onNodeWithText("Thanks a lot").assertExists()
        compose.onNodeWithText("Close").performClick()
        // Lets the close take effect before the events are compared.
        compose.waitForIdle()

        assertEquals(listOf("shown", "answer 0 4", "answer 1 link", "closed"), events)
        assertNull(SurveyController.active)
    }
}
