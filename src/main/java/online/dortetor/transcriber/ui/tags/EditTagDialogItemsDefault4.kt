/*
 * Draws one entry of the edit-tag dialog's lazy colour list. It reads the colour name at the given
 * index and marks it selected when it equals the value that editTagDialogLambda11 returns for the
 * shared MutableState. It then hands ColorOption a remembered click handler that passes the same
 * state and name to editTagDialogLambda12. Compose change flags on the scope and index let the
 * whole body be skipped.
 */
package online.dortetor.transcriber.ui.tags

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

/** Content of one colour choice in the edit-tag dialog's colour list. */
class EditTagDialogItemsDefault4(
    private val items: List<String>,
    private val selectedColorDelegateInlined: MutableState<String>,
) : Lambda<Unit>(4),
        Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        sourceInformation(p3, "C152@7074L22:LazyDsl.kt#428nma")
        var p4 = p4
        // Bit 0x4 means the item scope changed and 0x2 that it did not; the check runs only when
        // the caller left both bits clear.
        if (p4 and 0x6 == 0) p4 =
            p4 or
                    (if (p3.changed(p1)) 0x4
                    else
                        0x2)
        // For the index, 0x20 means changed and 0x10 unchanged; below, the masked flags equal 0x92
        // only with 0x2, 0x10 and 0x80 set and the lowest bit clear.
        if (p4 and 0x30 == 0) p4 =
            p4 or (if (p3.changed(p2)) 0x20 else 0x10)
        // Skip when neither the scope nor the index changed.
        if (p4 and 0x93 xor 0x92 != 0 || !p3.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    p4,
                    -0x1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // An index outside items throws IndexOutOfBoundsException.
            val colorName: String = items[p2]
            p3.startReplaceGroup(-1246613812)
            sourceInformation(p3, "C*217@8042L25,214@7871L226:TagDialogs.kt#2c66oh")
            val isSelected: Boolean = colorName == editTagDialogLambda11(selectedColorDelegateInlined)
            p3.startReplaceGroup(-178755410)
            sourceInformation(p3, "CC(remember):TagDialogs.kt#9igjgp")

            // The handler is rebuilt only when colorName changes, so an unchanged item keeps the
            // same lambda instance across recompositions.
            val onSelect: () -> Unit = p3.cache(
                p3.changed(colorName)
            ) { { editTagDialogLambda12(selectedColorDelegateInlined, colorName) } }
            p3.endReplaceGroup()

            ColorOption(colorName, isSelected, onSelect)
            p3.endReplaceGroup()

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            p3.skipToGroupEnd()
        }
    }
}
