/*
 * Wraps a survey and its possibly null appearance, plus the Compose state for the question index
 * and the thank-you flag, as a response callback that forwards everything to submitSurvey.
 */
package online.dortetor.transcriber.ui.survey

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.posthog.surveys.PostHogDisplaySurvey
import com.posthog.surveys.PostHogDisplaySurveyAppearance
import com.posthog.surveys.PostHogSurveyResponse

internal class SurveySubmitAction(
    private val active: SurveyController.ActiveSurvey,
    private val survey: PostHogDisplaySurvey,
    private val appearance: PostHogDisplaySurveyAppearance?,
    private val questionIndex: MutableIntState,
    private val showThankYou: MutableState<Boolean>,
) : (PostHogSurveyResponse) -> Unit {
    /**
     * The state holders are passed themselves rather than their current values, so anything
     * submitSurvey writes to them reaches the caller's state.
     */
    override fun invoke(response: PostHogSurveyResponse) {
        submitSurvey(active, survey, appearance, questionIndex, showThankYou, response)
    }
}
