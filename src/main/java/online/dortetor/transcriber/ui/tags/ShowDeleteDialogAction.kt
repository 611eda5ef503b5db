package online.dortetor.transcriber.ui.tags

import androidx.compose.runtime.MutableState

import online.dortetor.transcriber.data.entity.Tag

/** Selects the given tag and opens the delete confirmation dialog. */
internal class ShowDeleteDialogAction(private val tag: Tag, private val selectedTag: MutableState<Tag?>, private val showDeleteDialog: MutableState<Boolean>) : () -> Unit {

    override fun invoke(): Unit = ({
        // Both writes happen in this one call, so the dialog opens with this tag selected.
        selectedTag.value = tag
        showDeleteDialog.value = true
    })()
}
