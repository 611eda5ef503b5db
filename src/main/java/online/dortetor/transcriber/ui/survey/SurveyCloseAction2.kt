/*
 * A no-argument callback that hands its captured active survey and survey to closeSurvey each time
 * it is invoked.
 */
package online.dortetor.transcriber.ui.survey

import com.posthog.surveys.PostHogDisplaySurvey

internal class SurveyCloseAction2(
    private val active: SurveyController.ActiveSurvey,
    private val survey: PostHogDisplaySurvey,
) : () -> Unit {
    override fun invoke() {
        closeSurvey(active, survey)
    }
}
