/*
 * Shows import progress in a modal AlertDialog whose content comes entirely from an
 * ImportProgressState. The stage picks the title, and progress drives both the bar and the
 * percentage. The ERROR stage also reveals errorMessage. Back and outside taps cannot close it, so
 * the caller removes it from composition in response to onDismiss or, when supplied, onRetry.
 */
package online.dortetor.transcriber.ui.import_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * Blocks the screen while an import runs: stage title, progress bar with percentage, message,
 * ETA, and the error text at the ERROR stage; Cancel calls [onDismiss], Retry shows when [onRetry]
 * is given.
 */
@Composable
fun ImportProcessingDialog(
    state: ImportProgressState,
    onDismiss: () -> Unit,
    onRetry: (() -> Unit)?
) {
    // isError gates only the error text. The title and the buttons do not depend on it.
    val isError = state.stage == ImportStage.ERROR
    // onDismissRequest does nothing, and DialogProperties turns off back-press and outside-tap
    // dismissal, so the buttons are the only way to leave.
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = {
            Text(
                text = when (state.stage) {
                    // This when is used as an expression with no else branch, so adding an
                    // ImportStage constant stops compilation until it gets a title here.
                    ImportStage.LOADING_FILE -> "Loading file"
                    ImportStage.EXTRACTING_AUDIO -> "Extracting audio"
                    ImportStage.CONVERTING_FORMAT -> "Converting format"
                    ImportStage.TRANSCRIBING -> "Transcribing"
                    ImportStage.ENHANCING_TEXT -> "Enhancing text"
                    ImportStage.SAVING_NOTE -> "Saving note"
                    ImportStage.COMPLETED -> "Completed"
                    ImportStage.ERROR -> "Import failed"
                }
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // coerceIn keeps the bar within 0 to 1 whatever the state reports. The lambda lets
                // the value be read when the bar is drawn.
                LinearProgressIndicator(
                    progress = { state.progress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth()
                )
                // The raw progress times 100 is truncated by toInt: 0.456 becomes 45.6 and is
                // shown as 45%.
                Text(
                    text = "${(state.progress * 100).toInt()}%",
                    style = MaterialTheme.typography.bodySmall
                )
                Text(text = state.message, style = MaterialTheme.typography.bodyMedium)
                // The ETA line appears only when estimatedTimeRemaining is non-null, and its value
                // is shown through its string form.
                state.estimatedTimeRemaining?.let {
                    Text(
                        text = "ETA: $it",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // errorMessage is shown only at the ERROR stage, so a message left over from
                // another stage stays hidden.
                if (isError) {
                    state.errorMessage?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Retry depends only on the caller supplying onRetry, so it can appear at any
                // stage, not just ERROR.
                if (onRetry != null) {
                    TextButton(onClick = onRetry, content = ComposableSingletonsImportProcessingDialogKt.lambda_2)
                }
                // This button is always present and calls onDismiss.
                OutlinedButton(onClick = onDismiss, content = ComposableSingletonsImportProcessingDialogKt.lambda_1)
            }
        }
    )
}
