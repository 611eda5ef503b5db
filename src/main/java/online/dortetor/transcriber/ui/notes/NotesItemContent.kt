/*
 * Renders one row of the lazy notes list: it looks up the note at the given index and passes it to
 * NoteListItem with click, delete and copy callbacks bound to that note. Change bits for scope and
 * index decide whether the row body runs or is skipped. When the body runs, each callback is
 * cached in its own remembered slot and rebuilt only when the note or a value it captures changes.
 * Group start and end calls must stay paired and in the same order on every run.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.clipboard.ClipboardService
import online.dortetor.transcriber.data.entity.Note

/**
 * Content of one row in the notes list: remembers the click, delete and copy
 * callbacks for the note and shows it as a [NoteListItem].
 */
class NotesItemContent(
    private val items: List<Note>,
    private val onNoteClick: (Note) -> Unit,
    private val onNoteDelete: (Note) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val clipboardService: ClipboardService
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed

        // If the caller left both scope bits (mask 6) clear, the composer compares scope itself: 4
        // records a change and 2 records the same value.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) {
                4
            } else {
                2
            }
        }
        // Index uses the same scheme in the bits masked by 48: 32 means changed and 16 means the
        // same.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) {
                32
            } else {
                16
            }
        }
        // Skips only when the masked bits equal 146 and the composer allows skipping. For example,
        // changed = 146 bypasses both checks because 146 and 6 = 2 and 146 and 48 = 16. So dirty
        // stays 146, and the row is skipped whenever skipping is on.
        if (!(dirty and 147 == 146 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Throws if index is outside items, so the index must fall within this list.
            val item = items[index]
            composer.startReplaceGroup(742597555)
            sourceInformation(
                composer,
                "C*275@11864L21,276@11946L22,277@12027L522,273@11731L864:PaginatedNotesList.kt#1d64qx"
            )

            composer.startReplaceGroup(301052837)
            sourceInformation(composer, "CC(remember):PaginatedNotesList.kt#9igjgp")
            // Uses `or` rather than `||` so both changed calls run, because each one records its
            // argument in the slot table. Short-circuiting would leave later comparisons out of
            // step.
            val clickChanged = composer.changed(onNoteClick) or composer.changed(item)
            var clickValue = composer.rememberedValue()
            if (clickChanged || clickValue === Composer.Empty) {
                clickValue = {
                    onNoteClick(item)
                }
                composer.updateRememberedValue(clickValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = clickValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(301055462)
            sourceInformation(composer, "CC(remember):PaginatedNotesList.kt#9igjgp")
            val deleteChanged = composer.changed(onNoteDelete) or composer.changed(item)
            var deleteValue = composer.rememberedValue()
            if (deleteChanged || deleteValue === Composer.Empty) {
                deleteValue = {
                    onNoteDelete(item)
                }
                composer.updateRememberedValue(deleteValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onDelete = deleteValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(301058554)
            sourceInformation(composer, "CC(remember):PaginatedNotesList.kt#9igjgp")
            // Compares coroutineScope and clipboardService by identity and the note by equality.
            // Any change rebuilds the lambda, so it never captures a stale note.
            val copyChanged = (composer.changedInstance(coroutineScope) or composer.changedInstance(
                clipboardService
            )) or composer.changed(item)
            var copyValue = composer.rememberedValue()
            if (copyChanged || copyValue === Composer.Empty) {
                // launch returns a Job, so the lambda ends with Unit to fit () -> Unit. The copy
                // runs later in coroutineScope, and the tap returns at once.
                copyValue = {
                    coroutineScope.launch {
                        clipboardService.copyNoteContent(
                            item.transcribedText,
                            item.enhancedText
                        )
                    }
                    Unit
                }
                composer.updateRememberedValue(copyValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onCopy = copyValue as () -> Unit
            composer.endReplaceGroup()

            NoteListItem(
                item,
                onClick,
                onDelete,
                onCopy,
                null,
                composer,
                0,
                16
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Even when skipping, the composer must move past this group's slots so that later
            // groups still line up.
            composer.skipToGroupEnd()
        }
    }
}
