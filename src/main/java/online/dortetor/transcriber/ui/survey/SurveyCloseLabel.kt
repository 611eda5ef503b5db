package online.dortetor.transcriber.ui.survey

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.posthog.surveys.PostHogDisplaySurveyAppearance

internal class SurveyCloseLabel(
    private val appearance: PostHogDisplaySurveyAppearance?,
) {
    @Composable
    fun RowScope.Label() {
        // Shows "Close" when appearance is null or sets no close-button text.
        Text(appearance?.thankYouMessageCloseButtonText ?: "Close")
    }
}
