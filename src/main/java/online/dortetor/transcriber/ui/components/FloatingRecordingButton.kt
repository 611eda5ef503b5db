/*
 * Draws a floating action button that either opens a tray of quick-action pills or, while
 * isRecording is true, sends RecordingAction.NEW_NOTE straight to the caller. Whether the tray is
 * open lives in local state. Every tray row goes through one shared select lambda, which closes
 * the tray, logs an analytics event and then forwards the action. ActionRow builds each pill and
 * hands its trailing circle to IconWell. Both take their colors from the palette that
 * monolinePalette picks from the system dark-mode setting. The button's rotation and scale are
 * animated from the open and recording flags.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import online.dortetor.transcriber.R
import online.dortetor.transcriber.analytics.PostHogAnalytics
import online.dortetor.transcriber.ui.theme.TidoxtranscriberandroidTheme
import online.dortetor.transcriber.ui.theme.voxaTerracotta

/**
 * The brand CTA: a terracotta FAB. Tapping it opens a tray of quick actions
 * (label pills with circular icon wells); while recording, tapping it fires
 * [RecordingAction.NEW_NOTE] directly instead.
 */
@Composable
fun FloatingRecordingButton(
    context: RecordingContext,
    onRecordingClick: (RecordingAction) -> Unit,
    isRecording: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Local, not hoisted: the caller cannot open or close the tray, and the state resets to false
    // if this composable leaves composition. isRecording does not clear it, so a tray that is open
    // when recording starts stays visible until a row is tapped or the timer runs out.
    var isExpanded by remember { mutableStateOf(false) }
    // Read on each composition, so a system theme switch recolors the tray and button on the next
    // recomposition.
    val palette = monolinePalette()

    // Every tray action collapses the menu and is reported before it is forwarded.
    val select: (RecordingAction) -> Unit = remember(context, onRecordingClick) {
        { action ->
            isExpanded = false
            // Sends the enum constant names as strings, so renaming a RecordingAction or
            // RecordingContext constant changes the values reported to analytics.
            PostHogAnalytics.quickActionSelected(action.name, context.name)
            // The remember is keyed on context and onRecordingClick, so this always calls the
            // latest callback; without the keys the lambda would keep the first callback it
            // captured.
            onRecordingClick(action)
        }
    }

    // At 45 degrees the Add icon reads as a close mark while the tray is open. The target is 0
    // whenever recording, so the Mic icon is never tilted even if isExpanded is still true.
    val fabRotation by animateFloatAsState(
        targetValue = if (isExpanded && !isRecording) 45f else 0f,
        animationSpec = tween(durationMillis = 280),
        label = "fab_rotation"
    )
    // The scale only changes how the button is drawn, not its measured size. A 56.dp button draws
    // at about 64.dp but still takes its 56.dp slot, so nothing around it shifts.
    val fabScale by animateFloatAsState(
        targetValue = if (isRecording) 1.15f else 1f,
        animationSpec = tween(durationMillis = 200),
        label = "fab_scale"
    )

    // Auto-collapse the menu after 30s so it never lingers.
    if (isExpanded) {
        // The effect starts when isExpanded becomes true and is cancelled when the if-branch
        // leaves composition. Each opening therefore gets a fresh 30000 ms timer, and closing
        // early stops the pending delay. The Unit key keeps the timer from restarting while the
        // tray stays open.
        LaunchedEffect(Unit) {
            delay(30000L)
            isExpanded = false
        }
    }

    // End alignment lines up the right edges of the pills and the button, with the tray stacked
    // above the button.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The exit animations are shorter than the enter ones (120/160 ms against 180/220 ms), so
        // the tray closes faster than it opens.
        AnimatedVisibility(
            visible = isExpanded,
            enter = fadeIn(tween(180)) + expandVertically(tween(220)),
            exit = fadeOut(tween(120)) + shrinkVertically(tween(160))
        ) {
            Column(
                modifier = Modifier
                    // Intrinsic width: the widest row sets the column width
                    // and every other pill matches it.
                    .width(IntrinsicSize.Max)
                    .padding(bottom = 12.dp),
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Rows are drawn top to bottom in this order, which places the primary record row
                // last, right above the button.
                ActionRow(
                    label = "Import images",
                    iconRes = R.drawable.ic_va_import_image,
                    palette = palette,
                    onClick = { select(RecordingAction.IMPORT_IMAGES) }
                )
                ActionRow(
                    label = "Import video",
                    iconRes = R.drawable.ic_va_import_video,
                    palette = palette,
                    onClick = { select(RecordingAction.IMPORT_VIDEO) }
                )
                ActionRow(
                    label = "Import audio",
                    iconRes = R.drawable.ic_va_import_audio,
                    palette = palette,
                    onClick = { select(RecordingAction.IMPORT_AUDIO) }
                )
                ActionRow(
                    label = "Write new note",
                    iconRes = R.drawable.ic_va_write,
                    palette = palette,
                    onClick = { select(RecordingAction.WRITE_NEW_NOTE) }
                )
                // The append row is shown only on a note's detail screen; in every other context
                // the tray has five rows.
                if (context == RecordingContext.NOTE_DETAIL) {
                    ActionRow(
                        label = "Append to this note",
                        iconRes = R.drawable.ic_va_append,
                        palette = palette,
                        onClick = { select(RecordingAction.APPEND_TO_CURRENT) }
                    )
                }
                // The primary row: raised pill with an accent ring, accent
                // label and a filled accent icon well.
                ActionRow(
                    label = "Record new note",
                    iconRes = R.drawable.ic_va_record,
                    palette = palette,
                    isPrimary = true,
                    onClick = { select(RecordingAction.NEW_NOTE) }
                )
            }
        }

        // The single terracotta FAB; it turns red and grows while recording.
        FloatingActionButton(
            onClick = {
                if (isRecording) {
                    // This path skips select: no analytics event is logged and the tray state is
                    // left as it is. The caller gets the same NEW_NOTE value here as from the
                    // tray's record row.
                    onRecordingClick(RecordingAction.NEW_NOTE)
                } else {
                    // When not recording, the button only toggles the tray and sends no action.
                    isExpanded = !isExpanded
                }
            },
            modifier = Modifier
                .scale(fabScale)
                .shadow(elevation = if (isRecording) 12.dp else 6.dp, shape = CircleShape),
            containerColor = if (isRecording) Color(0xFFE53E3E) else palette.accent,
            contentColor = palette.fabIcon
        ) {
            // The description follows three states in order: recording, then tray open, then tray
            // closed.
            Icon(
                imageVector = if (isRecording) Icons.Default.Mic else Icons.Default.Add,
                contentDescription = if (isRecording) "Stop recording"
                    else if (isExpanded) "Close menu" else "Recording options",
                modifier = Modifier
                    .size(26.dp)
                    .rotate(fabRotation)
            )
        }
    }
}

/** A clickable label pill with a circular icon well at its end. The primary
 *  row gets the raised pill surface, an accent ring, an accent label and a
 *  filled icon well. */
@Composable
private fun ActionRow(
    label: String,
    iconRes: Int,
    palette: MonolinePalette,
    isPrimary: Boolean = false,
    onClick: () -> Unit
) {
    // The same shape is passed to shadow, background and border so all three outline the pill
    // identically.
    val wellShape = RoundedCornerShape(16.dp)
    // Clicks go through this source with no indication, so no ripple is drawn.
    val rowInteractionSource = remember { MutableInteractionSource() }
    // fillMaxWidth fills the IntrinsicSize.Max width of the parent column, which is what makes
    // every pill as wide as the widest one. clickable comes before padding, so taps in the padded
    // area also count.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(3.dp, shape = wellShape)
            .background(
                if (isPrimary) palette.primaryPill else palette.pill,
                wellShape
            )
            .then(
                if (isPrimary) {
                    // Only the primary pill gets the accent border; other rows add an empty
                    // Modifier so the chain stays unchanged.
                    Modifier.border(1.5.dp, palette.accent, wellShape)
                } else Modifier
            )
            .clickable(
                interactionSource = rowInteractionSource,
                indication = null,
                onClick = onClick
            )
            .padding(start = 18.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            // Takes the remaining width; the fixed well keeps its slot at the end.
            modifier = Modifier.weight(1f),
            color = if (isPrimary) palette.accent else palette.label,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
        // The primary flag becomes the well's filled flag, so only the primary row gets a solid
        // accent circle.
        IconWell(iconRes, palette, isPrimary)
    }
}

/** A 40.dp circle holding the row's icon: filled with the accent, or outlined
 *  with the ring color. */
@Composable
private fun IconWell(
    iconRes: Int,
    palette: MonolinePalette,
    filled: Boolean
) {
    // Both branches are 40.dp; they differ only in whether the circle is a solid fill or a 1.5.dp
    // ring.
    Box(
        modifier = if (filled) {
            Modifier
                .size(40.dp)
                .background(palette.accent, CircleShape)
        } else {
            Modifier
                .size(40.dp)
                .border(1.5.dp, palette.ring, CircleShape)
        },
        contentAlignment = Alignment.Center
    ) {
        // No content description, since the Text label beside it in the same row already names the
        // action.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (filled) palette.onAccent else palette.label
        )
    }
}

/**
 * Per-mode colors for the menu: the terracotta accent plus the pill, label,
 * ring and FAB icon colors for dark and light mode.
 */
@Composable
private fun monolinePalette(): MonolinePalette {
    // The colors are passed by position, so their order must match MonolinePalette's constructor.
    // voxaTerracotta gets the same dark flag, so the accent follows the mode too.
    return if (isSystemInDarkTheme()) MonolinePalette(
        voxaTerracotta(true),
        Color(0xFFFFFFFF),
        Color(0xFF2A2522),
        Color(0xFF33231D),
        Color(0xFFF5EDE3),
        Color(0xFF5A5048),
        Color(0xFFFFFFFF)
    ) else MonolinePalette(
        voxaTerracotta(false),
        Color(0xFFFFFFFF),
        Color(0xFFFFFFFF),
        Color(0xFFFCE4DE),
        Color(0xFF3D2B1F),
        Color(0xFFB5A99A),
        Color(0xFFFFFFFF)
    )
}

/**
 * Previews the resting state: not recording, tray closed, and a list context, so the append row
 * would not appear even when expanded.
 */
@Composable
@Preview(showBackground = true)
private fun FloatingRecordingButtonPreview() {
    // Wrapped in the app theme so MaterialTheme.typography in ActionRow resolves to the app's
    // styles.
    TidoxtranscriberandroidTheme {
        FloatingRecordingButton(
            context = RecordingContext.NOTES_LIST,
            onRecordingClick = {}
        )
    }
}
