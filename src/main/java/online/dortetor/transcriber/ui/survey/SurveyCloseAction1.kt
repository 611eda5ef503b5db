/*
 * Wraps an active survey and its survey as a no-argument callback that forwards both to
 * closeSurvey.
 */
package online.dortetor.transcriber.ui.survey

import com.posthog.surveys.PostHogDisplaySurvey

internal class SurveyCloseAction1(
    private val active: SurveyController.ActiveSurvey,
    private val survey: PostHogDisplaySurvey,
) : () -> Unit {
    override fun invoke() {
        closeSurvey(active, survey)
    }
}
