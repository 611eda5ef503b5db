/*
 * Composable function object that renders a Cancel text button tied to a dialog flag owned by the
 * caller.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CancelButton(
    private val showDeleteAllDialogDelegate: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The button only clears the flag and makes no view model call, so nothing is deleted.
        TextButton(onClick = { showDeleteAllDialogDelegate.value = false }) {
            Text("Cancel")
        }

    }
}
