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
        // posthog-android 3.27.2's appearance has no close-button text, so the label is "Close".
        Text("Close")
    }
}
