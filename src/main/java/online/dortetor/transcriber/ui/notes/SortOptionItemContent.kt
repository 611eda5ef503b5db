/*
 * Renders one sort-option row for a list index. The row is marked selected when its criteria
 * equals the current one. Clicking it reports preferences that differ only in criteria.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SortOptionItemContent(
    private val items: List<SortCriteria>,
    private val currentPreferences: SortPreferences,
    private val onPreferencesChange: (SortPreferences) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val criteria = items[index]
        // Compares against the preferences captured when this object was built, so the highlight
        // moves only when it is rebuilt with new preferences.
        val isSelected = currentPreferences.criteria == criteria
        
        SortOptionItem(
            criteria = criteria,
            isSelected = isSelected,
            onClick = {
                onPreferencesChange(
                    currentPreferences.copy(criteria = criteria)
                )
            }
        )
    }
}
