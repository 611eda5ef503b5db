package online.dortetor.transcriber.ui.tags

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.data.entity.Tag

/** Card body of the edit-tag dialog showing the tag's usage details. */
internal class EditTagDialogCardContent(
    private val tag: Tag,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) {
        sourceInformation(p2, "C229@8448L1055:TagDialogs.kt#2c66oh")
        val f: Composer = p2
        // The body runs unless the flags masked with 0x11 equal 0x10 while the composer is
        // skipping; in that case the previous output is kept.
        if (p3 and 0x11 xor 0x10 != 0 || !f.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -362271667,
                    p3,
                    -0x1,
                    "online.dortetor.transcriber.ui.tags.EditTagDialog.<anonymous>.<anonymous>.<anonymous> (TagDialogs.kt:229)",
                )
            }
            val modifier: Modifier =
                Modifier.padding(12.dp)
            val vertical: Arrangement.Vertical = Arrangement.spacedBy((4).dp)
            sourceInformationMarkerStart(
                f,
                -483455358,
                "CC(Column)P(2,3,1)85@4251L61,86@4317L133:Column.kt#2w3rfo",
            )
            // Children are stacked from the start edge with 4.dp gaps inside 12.dp of padding on
            // every side.
            val columnMeasurePolicy: MeasurePolicy =
                columnMeasurePolicy(vertical, Alignment.Start, f, 0x6)
            sourceInformationMarkerStart(
                f,
                -1323940314,
                "CC(Layout)P(!1,2)78@3182L23,81@3333L411:Layout.kt#80mrfh",
            )
            // These three values are read before startReusableNode and written into the node by
            // the Updater further down.
            val i: Int = f.compoundKeyHash
            val localMap: CompositionLocalMap = f.currentCompositionLocalMap
            val materialize: Modifier = f.materializeModifier(modifier)
            val construct: () -> ComposeUiNode = ComposeUiNode.Constructor
            sourceInformationMarkerStart(
                f,
                -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp",
            )
            if (f.applier !is Applier<*>) {
                invalidApplier()
            }
            // On first composition a new ComposeUiNode is constructed; on later passes the
            // existing node is reused, and the Updater writes only the values that changed.
            f.startReusableNode()
            if (f.inserting) {
                f.createNode(construct)
            } else {
                f.useNode()
            }
            val nodeUpdater: Updater<ComposeUiNode> = Updater(f)
            nodeUpdater.set(
                columnMeasurePolicy,
                ComposeUiNode.SetMeasurePolicy,
            )
            nodeUpdater.set(
                localMap,
                ComposeUiNode.SetResolvedCompositionLocals,
            )
            val setCompositeKeyHash: ComposeUiNode.(Int) -> Unit = ComposeUiNode.SetCompositeKeyHash
            // The key hash is applied only on insert or when it differs from the remembered hash,
            // so a node whose position is stable receives it once.
            if (f.inserting
                || f.rememberedValue() != i
            ) {
                f.updateRememberedValue(i)
                f.apply(i, setCompositeKeyHash)
            }
            nodeUpdater.set(
                materialize,
                ComposeUiNode.SetModifier,
            )
            sourceInformationMarkerStart(f, -384862393, "C87@4365L9:Column.kt#2w3rfo")
            sourceInformationMarkerStart(
                f,
                -997184864,
                "C235@8747L10,233@8637L218,240@9003L10,241@9075L11,238@8880L249:TagDialogs.kt#2c66oh",
            )
            val material: MaterialTheme = MaterialTheme
            val text: String =
                "Tag Information"
            val style: TextStyle =
                material.typography.labelMedium
            val medium: FontWeight = FontWeight.Medium
            Text(
                text = text,
                fontWeight = medium,
                style = style,
            )
            val material2: MaterialTheme = MaterialTheme
            // For a usageCount of 3 this reads "Used 3 times".
            val text2: String =
                "Used " + tag.usageCount + " times"
            val style2: TextStyle =
                material2.typography.bodySmall
            val onSurfaceVariant: Color =
                MaterialTheme.colorScheme.onSurfaceVariant
            Text(
                text = text2,
                color = onSurfaceVariant,
                style = style2,
            )
            // The optional note sits in its own replace group, so the slot layout does not shift
            // depending on whether the branch runs.
            f.startReplaceGroup(799132766)
            sourceInformation(
                f,
                "246@9330L10,247@9406L11,244@9209L246",
            )
            if (tag.isAutoGenerated) {
                val material3: MaterialTheme = MaterialTheme
                val text3: String = "Auto-generated tag"
                val style3: TextStyle = material3.typography.bodySmall
                val primary: Color = MaterialTheme
                    .colorScheme
                    .primary
                Text(
                    text = text3,
                    color = primary,
                    style = style3,
                )
            }
            f.endReplaceGroup()
            // The first two ends close the TagDialogs and Column-content markers. endNode then
            // closes the node opened by startReusableNode. The last three close the
            // ReusableComposeNode, Layout and Column markers, innermost first.
            sourceInformationMarkerEnd(f)
            sourceInformationMarkerEnd(f)
            f.endNode()
            sourceInformationMarkerEnd(f)
            sourceInformationMarkerEnd(f)
            sourceInformationMarkerEnd(f)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the existing column node and its texts stay exactly as last composed.
            f.skipToGroupEnd()
        }
    }
}
