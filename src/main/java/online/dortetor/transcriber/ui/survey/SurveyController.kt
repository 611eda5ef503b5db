package online.dortetor.transcriber.ui.survey

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.posthog.surveys.PostHogDisplaySurvey
import com.posthog.surveys.PostHogNextSurveyQuestion
import com.posthog.surveys.PostHogSurveyResponse
import com.posthog.surveys.PostHogSurveysDelegate
import timber.log.Timber

/**
 * Presents PostHog surveys.
 *
 * The SDK "renders" a survey by calling `renderSurvey(...)` on this delegate.
 * We just expose the active survey via Compose state — the UI renders it
 * and forwards user actions back to the SDK callbacks.
 */
object SurveyController : PostHogSurveysDelegate {
    data class ActiveSurvey(
        val survey: PostHogDisplaySurvey,
        val onShown: (PostHogDisplaySurvey) -> Unit,
        val onResponse: (PostHogDisplaySurvey, Int, PostHogSurveyResponse) -> PostHogNextSurveyQuestion?,
        val onClosed: (PostHogDisplaySurvey) -> Unit,
    )

    /**
     * Compose state, so readers recompose on change. Only one survey is held; a new renderSurvey
     * replaces the current one without calling its onClosed.
     */
    var active: ActiveSurvey? by mutableStateOf(null)
        private set

    override fun renderSurvey(
        survey: PostHogDisplaySurvey,
        onSurveyShown: (PostHogDisplaySurvey) -> Unit,
        onSurveyResponse: (PostHogDisplaySurvey, Int, PostHogSurveyResponse) -> PostHogNextSurveyQuestion?,
        onSurveyClosed: (PostHogDisplaySurvey) -> Unit,
    ) {
        Timber.d("Survey requested: ${survey.name} (${survey.questions.size} questions)")
        active = ActiveSurvey(survey, onSurveyShown, onSurveyResponse, onSurveyClosed)
    }

    /**
     * Like dismiss, this only clears state and never calls onSurveyClosed.
     */
    override fun cleanupSurveys() {
        active = null
    }

    /** Clears the active survey. */
    fun dismiss() {
        active = null
    }
}
