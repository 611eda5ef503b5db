/*
 * Renders the "AI Handoff" accordion section of a lazy list, showing every envelope from the view
 * model, marking the one whose id matches the default id, and adding a "New envelope" row. Tapping
 * an envelope row calls setDefaultEnvelope, while its trailing EnvelopeRow gets the two shared
 * state holders and so can choose which envelope the editor opens on. The editor dialog is
 * composed from that state: saving calls saveCustomEnvelope, deleting calls deleteCustomEnvelope,
 * and both then close the dialog.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.envelope.Envelope

/**
 * "AI Handoff" accordion section: lists envelopes, marks the default, shows a
 * trailing control per envelope, and owns the editor dialog state.
 */
internal class AiHandoffItem(
    private val settingsViewModel: SettingsViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val allEnvelopes by settingsViewModel.allEnvelopes.collectAsState()
        val defaultId by settingsViewModel.defaultEnvelopeId.collectAsState()
        // The editing target and the dialog visibility are kept as MutableState holders rather
        // than only delegated vars, so the same objects can be passed to each EnvelopeRow;
        // remember keeps them across recompositions.
        val editingEnvelopeState = remember { mutableStateOf<Envelope?>(null) }
        val showEditorState = remember { mutableStateOf(false) }
        var editingEnvelope by editingEnvelopeState
        var showEditor by showEditorState

        AccordionSection(
            title = "AI Handoff",
            icon = Icons.Default.AutoAwesome,
            iconColor = Color(0xFFE07A5F),
            itemCount = allEnvelopes.count { it.enabled },
            false,
        ) {
            Text(
                text = "Choose what \"Copy for AI\" pastes into your LLM. Tap to set the default; toggle to show it as a chip on a note.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            allEnvelopes.forEach { envelope ->
                val isDefault = envelope.id == defaultId
                // The subtitle is a fixed label for raw envelopes; otherwise it is the first 70
                // characters of the body, with "…" added only when the body is longer, so a
                // 100-character body shows 70 characters plus "…" and a 70-character body shows no
                // ellipsis.
                SettingsItem(
                    title = if (isDefault) "${envelope.title}  ·  Default" else envelope.title,
                    subtitle = if (envelope.isRaw) "Bare transcript, no instruction"
                               else envelope.body.take(70) + if (envelope.body.length > 70) "…" else "",
                    icon = if (isDefault) Icons.Default.Star else Icons.Default.MailOutline,
                    onClick = { settingsViewModel.setDefaultEnvelope(envelope.id) },
                    trailing = { EnvelopeRow(envelope, settingsViewModel, editingEnvelopeState, showEditorState) },
                )
            }

            // Clearing editingEnvelope before showing the editor makes the dialog open with no
            // existing envelope, which also makes onDelete null.
            SettingsItem(
                title = "New envelope",
                subtitle = "Write your own instruction",
                icon = Icons.Default.Add,
                onClick = {
                    editingEnvelope = null
                    showEditor = true
                },
            )
        }

        // onDelete is null when creating a new envelope or when editing a built-in one, so only
        // custom envelopes are passed a delete callback.
        if (showEditor) {
            EnvelopeEditorDialog(
                existing = editingEnvelope,
                onDismiss = { showEditor = false },
                onSave = { envelope ->
                    settingsViewModel.saveCustomEnvelope(envelope)
                    showEditor = false
                },
                onDelete = editingEnvelope
                    ?.takeIf { !it.builtIn }
                    ?.let { env -> { settingsViewModel.deleteCustomEnvelope(env.id); showEditor = false } },
            )
        }
    }
}
