/*
 * Renders an optional title above a read-only outlined text field that shows the fixed `text`,
 * then a `SelectionActionsRow` below it when selection actions are enabled. The field's value and
 * selection, the row's visibility flag and the selected string all live in caller-owned
 * `MutableState` holders, which this code reads and writes. `selectedText` is only read here,
 * never written. Each edit event rebuilds the field value from the constructor `text`, so only the
 * selection can change. Dismissing the row clears the selection first and then hides the row.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import online.dortetor.transcriber.clipboard.ClipboardService
import online.dortetor.transcriber.sharing.ShareHelper

class SelectableTextColumnContent(
    private val title: String?,
    private val backgroundColor: Color,
    private val text: String,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val clipboardService: ClipboardService,
    private val shareHelper: ShareHelper,
    private val snackbarHostState: SnackbarHostState?,
    private val coroutineScope: CoroutineScope,
    private val showSelectionActions: MutableState<Boolean>,
    private val selectedText: MutableState<String>
) {
    /**
     * Declared as a `ColumnScope` extension operator, so it is called from inside a caller's
     * column, where it emits its own padded `Column`.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A null title skips the heading entirely, and the same title, null or not, is handed
            // to the action row as `originalTitle`.
            title?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(bottom = 8.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            // `readOnly` still lets the user place and drag a selection, so `onValueChange` keeps
            // receiving selection updates, while any typed text is discarded when the value is
            // rebuilt.
            OutlinedTextField(
                value = textFieldValue.value,
                onValueChange = { newValue ->
                    // A select-all arriving while nothing was selected is dropped
                    val selection = if (newValue.selection.start == 0 &&
                        newValue.selection.end == text.length &&
                        textFieldValue.value.selection == TextRange.Zero
                    ) {
                        // Example with a text of length 10: if the previous selection was
                        // `TextRange.Zero` and the event brings 0..10, the selection stays at
                        // Zero; if the previous selection was 2..4, the same 0..10 event is
                        // accepted.
                        TextRange.Zero
                    } else {
                        // Any other range passes through unchanged, including a full-range
                        // selection made while something was already selected.
                        newValue.selection
                    }

                    textFieldValue.value = TextFieldValue(
                        text = text,
                        selection = selection
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 120.dp),
                readOnly = true,
                textStyle = MaterialTheme.typography.bodyMedium.copy(lineHeight = 24.sp),
                shape = RoundedCornerShape(14.dp),
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = backgroundColor,
                        unfocusedContainerColor = backgroundColor,
                        disabledContainerColor = backgroundColor,
                        focusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                        unfocusedBorderColor = Color.Transparent
                    )
            )

            // Both conditions must hold, so a whitespace-only selection hides the row even while
            // `showSelectionActions` is true.
            if (showSelectionActions.value && selectedText.value.isNotBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                // On dismiss, the text is kept and only the selection is reset to Zero, before the
                // row's visibility flag is cleared.
                SelectionActionsRow(
                    selectedText = selectedText.value,
                    onDismiss = {
                        textFieldValue.value = textFieldValue.value.copy(selection = TextRange.Zero)
                        showSelectionActions.value = false
                    },
                    originalTitle = title,
                    clipboardService = clipboardService,
                    shareHelper = shareHelper,
                    snackbarHostState = snackbarHostState,
                    coroutineScope = coroutineScope
                )
            }
        }
    }
}
