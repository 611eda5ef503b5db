/*
 * Looks up a tag by list index and renders it through TagManagementItem, with actions that write
 * to the selection and dialog state shared by all rows.
 */
package online.dortetor.transcriber.ui.tags

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import online.dortetor.transcriber.data.entity.Tag

/** Renders one row of the tag list, with select and delete callbacks remembered per tag. */
internal class TagListItemContent(private val items: List<Tag>, private val selectedTag: MutableState<Tag?>, private val showDeleteDialog: MutableState<Boolean>) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        val tag = items[index]
        // Keyed on the tag, so the same action objects survive recomposition until a different tag
        // appears at this index.
        val onSelect = remember(tag) {
            SelectTagAction(tag, selectedTag)
        }
        val onDelete = remember(tag) {
            ShowDeleteDialogAction(tag, selectedTag, showDeleteDialog)
        }
        TagManagementItem(tag = tag, onSelect = onSelect, onDelete = onDelete)
    }
}
