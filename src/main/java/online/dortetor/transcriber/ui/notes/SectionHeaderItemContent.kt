/*
 * Renders one section header in a lazy list and adds or removes its id in the expandedSections set
 * when it is clicked.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Section header item content
 */
class SectionHeaderItemContent(
    private val header: SectionHeader,
    private val expandedSections: MutableState<Set<String>>
) {
    @Composable
    fun LazyItemScope.invoke() {
        val isExpanded = expandedSections.value.contains(header.id)
        // Toggles this section's expanded state; remembered per header
        val onToggle = remember(header) {
            {
                // The set is read when the click happens rather than taken from isExpanded, so the
                // lambda remembered per header stays correct after later toggles.
                expandedSections.value = if (expandedSections.value.contains(header.id)) {
                    expandedSections.value - header.id
                } else {
                    expandedSections.value + header.id
                }
            }
        }
        
        SectionHeaderItem(
            header = header,
            isExpanded = isExpanded,
            onClick = onToggle
        )
    }
}
