/*
 * Clear button for the settings search field, shown only while the query has text.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsScreenSearchClearIcon(
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // Clicking writes an empty string back, which removes this button on the next
        // recomposition.
        if (settingsScreenSearchQuery(searchQuery).isNotEmpty()) {
            IconButton(onClick = { setSettingsScreenSearchQuery(searchQuery, "") }) {
                ComposableSingletonsSettingsScreenKt.lambda5()
            }
        }
    }
}
