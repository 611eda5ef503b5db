/*
 * Renders the settings search box as an outlined single-line text field. Its text is read from and
 * written back to the shared searchQuery state through the settingsScreenSearchQuery helpers, so
 * each keystroke updates that state and recomposes the field.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class SettingsScreenSearchField(
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The trailing SettingsScreenSearchClearIcon shares this state, so tapping it empties the
        // field. The container is tinted at 0.7 alpha when focused and 0.5 alpha otherwise. The
        // border stays transparent until focus, then shows the primary colour at half alpha.
        OutlinedTextField(value = settingsScreenSearchQuery(searchQuery), onValueChange = { setSettingsScreenSearchQuery(searchQuery,
            it
        ) }, modifier = Modifier
            .fillMaxWidth(1f)
            .padding(bottom = 8.dp), placeholder = { ComposableSingletonsSettingsScreenKt.lambda3() }, leadingIcon = { ComposableSingletonsSettingsScreenKt.lambda4() }, trailingIcon = { SettingsScreenSearchClearIcon(searchQuery)() }, singleLine = true, shape = RoundedCornerShape(16.dp), colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f), unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), focusedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f), unfocusedBorderColor = Color.Transparent))
    }
}
