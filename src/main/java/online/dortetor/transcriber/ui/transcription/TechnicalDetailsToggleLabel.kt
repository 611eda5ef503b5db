package online.dortetor.transcriber.ui.transcription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Label content for technical details toggle button.
 *
 * Shows "Hide" or "Show" based on showTechnicalDetails state.
 *
 * @param showTechnicalDetails Current state (true = showing details, false = hidden)
 */
class TechnicalDetailsToggleLabel(
    private val showTechnicalDetails: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading value here during composition makes the label recompose when the state flips.
        Text(if (showTechnicalDetails.value) "Hide" else "Show")
    }
}
