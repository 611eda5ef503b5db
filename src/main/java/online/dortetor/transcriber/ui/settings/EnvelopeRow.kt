/*
 * Shows the controls for one envelope in a single row: an edit button for envelopes that are not
 * built in, and an on/off switch for envelopes that are not raw. The edit button does not open
 * anything itself. It writes the envelope into editorTarget and sets showEditor, two states owned
 * by the caller. The switch sends each toggle to the view model by envelope id.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import online.dortetor.transcriber.envelope.Envelope

/**
 * Composable row with edit and toggle buttons for an envelope.
 */
@Composable
internal fun EnvelopeRow(
    envelope: Envelope,
    settingsViewModel: SettingsViewModel,
    editorTarget: MutableState<Envelope?>,
    showEditor: MutableState<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Built-in envelopes get no edit button, so they can never become the editor target from
        // this row.
        if (!envelope.builtIn) {
            IconButton(
                onClick = {
                    editorTarget.value = envelope
                    showEditor.value = true
                },
                content = { Icon(Icons.Default.Edit, contentDescription = null) }
            )
        }
        // Raw envelopes get no switch, so their enabled flag cannot be changed here.
        if (!envelope.isRaw) {
            // The switch is controlled by the envelope's own flag. A toggle only shows once a new
            // envelope with the updated value is passed in.
            val enabled = envelope.enabled
            Switch(
                checked = enabled,
                onCheckedChange = { settingsViewModel.setEnvelopeEnabled(envelope.id, it) },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                    checkedTrackColor = MaterialTheme.colorScheme.primary
                )
            )
        }
    }
}
