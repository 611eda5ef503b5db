/*
 * Trailing clear button for the language dialog's search field; it appears only while the query is
 * non-empty and, when tapped, resets the query to an empty string.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LanguageSelectionDialogLambda2(
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        if (languageSelectionDialogSearchQuery(searchQuery).isNotEmpty()) {
            IconButton(onClick = { setLanguageSelectionDialogSearchQuery(searchQuery, "") }) {
                ComposableSingletonsSettingsScreenKt.lambda17()
            }
        }
    }
}
