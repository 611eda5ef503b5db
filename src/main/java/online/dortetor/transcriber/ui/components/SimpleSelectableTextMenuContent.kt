/*
 * Adds two dropdown items to a caller's menu column, one for copying all the text and one for
 * sharing, with Russian labels and emoji icons.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SimpleSelectableTextMenuContent(
    private val onTextSelected: (String) -> Unit,
    private val text: String,
    private val showContextMenu: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The callback runs with the whole text, not any selection, before the menu flag is
        // cleared.
        DropdownMenuItem(
            text = { Text("Копировать весь текст") },
            onClick = {
                onTextSelected(text)
                showContextMenu.value = false
            },
            leadingIcon = {
                Text("📋")
            }
        )

        // This item's action is identical to the copy item: the full text goes to
        // `onTextSelected`, and then the menu closes.
        DropdownMenuItem(
            text = { Text("Поделиться") },
            onClick = {
                onTextSelected(text)
                showContextMenu.value = false
            },
            leadingIcon = {
                Text("📤")
            }
        )
    }
}
