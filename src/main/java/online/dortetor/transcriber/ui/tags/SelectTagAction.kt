package online.dortetor.transcriber.ui.tags

import androidx.compose.runtime.MutableState

import online.dortetor.transcriber.data.entity.Tag

/** Marks the given tag as the selected one. */
internal class SelectTagAction(private val tag: Tag, private val selectedTag: MutableState<Tag?>) : () -> Unit {

    /**
     * Replaces any earlier selection with this tag.
     */
    override fun invoke(): Unit = ({ selectedTag.value = tag })()
}
