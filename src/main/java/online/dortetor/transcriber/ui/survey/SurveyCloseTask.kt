/*
 * Binds an active survey and its survey into a suspend operator that calls closeSurvey when
 * invoked.
 */
package online.dortetor.transcriber.ui.survey

import com.posthog.surveys.PostHogDisplaySurvey

import kotlinx.coroutines.CoroutineScope

// Coroutine body that closes the active survey.
internal class SurveyCloseTask(
    private val active: SurveyController.ActiveSurvey,
    private val survey: PostHogDisplaySurvey,
) {
    /**
     * Calling this needs both this task and a CoroutineScope as receivers, and the scope itself
     * goes unused.
     */
    suspend operator fun CoroutineScope.invoke() {
        closeSurvey(active, survey)
    }
}
