/*
 * Gives the comparison toggle its label from shared boolean state: "Hide" while the comparison is
 * shown, "Compare" otherwise.
 */
package online.dortetor.transcriber.ui.transcription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Label for the Show Comparison button
 */
class ShowComparisonLabel(private val showComparison: MutableState<Boolean>) {
    
    @Composable
    operator fun RowScope.invoke() {
        // Reading showComparison.value here makes the label recompose whenever that state flips.
        Text(
            text = if (showComparison.value) "Hide" else "Compare"
        )
    }
}
