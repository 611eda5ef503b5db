/*
 * Draws the dialog's bottom row of two equal-width buttons. Cancel calls onDismiss and Confirm
 * calls onConfirm. Confirm is enabled only while selectedNoteId is non-null. As an
 * AnimatedVisibilityScope extension, it can be called only from inside an AnimatedVisibility
 * content block.
 */
package online.dortetor.transcriber.ui.session

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the AnimatedVisibility that shows the dialog's action buttons.
@Composable
internal fun AnimatedVisibilityScope.ExistingNotesListDialogActions(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    selectedNoteId: String?
) {
    // Each button has weight 1f, so they split the width left after the 12dp gap equally; for
    // example, a 312dp row gives each button 150dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Cancel Button
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier
                .weight(1f)
                .accessibleTouchTarget()
                .accessibilityDescription("Cancel. Tap to dismiss dialog.")
        ) {
            // Cancel has no enabled condition, so the dialog can be dismissed before any note is
            // chosen.
            Text("Cancel")
        }

        // Confirm Button (Disabled until selection is made)
        Button(
            onClick = onConfirm,
            modifier = Modifier
                .weight(1f)
                .accessibleTouchTarget()
                .accessibilityDescription("Confirm selection. Tap to proceed with selected note."),
            enabled = selectedNoteId != null
        ) {
            // Only null disables Confirm, so an empty-string id still enables it.
            Text("Confirm")
        }
    }
}
