package online.dortetor.transcriber.ui.gesture

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.atan2
import kotlinx.coroutines.delay
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.ui.notes.EnhancedNoteCard
import online.dortetor.transcriber.ui.notes.toEnhancedMetadata

/** How long a swiped note waits for Undo before it is deleted; the Undo snackbar closes with it. */
internal const val UNDO_WINDOW_MS = 3000L

/**
 * Swipeable note card with trailing actions (right-aligned)
 * Swipe left to reveal delete action (dismissible)
 *
 * @param note Note entity to display
 * @param onClick Callback when card is tapped
 * @param onDelete Callback after delete with undo grace (optional)
 * @param onEdit Callback for edit action (ignored; menu-driven)
 * @param onShare Callback for share action (ignored; menu-driven)
 * @param onContextMenu Callback for long press (opens context menu)
 * @param modifier Modifier for the card
 * @param swipeThreshold Swipe distance threshold to trigger delete action (0.0 - 1.0)
 * @param enableHaptics Enable haptic feedback on swipe thresholds
 * @param onShowSnackbar Callback to show "Note deleted" with Undo before permanent delete
 */
@Composable
fun SwipeableNoteCard(
    note: Note,
    isSelected: Boolean = false,
    onClick: () -> Unit,
    onDelete: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onContextMenu: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    swipeThreshold: Float = 0.4f,
    enableHaptics: Boolean = true,
    onShowSnackbar: ((message: String, onUndo: () -> Unit) -> Unit)? = null,
) {
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Fixed, not measured. Both the dismiss travel and the threshold come from this value rather
    // than from the card's real width.
    val screenWidthDp = 300.dp

    var offsetX by remember { mutableStateOf(0f) }
    var isDismissing by remember { mutableStateOf(false) }
    var swipeEnabled by remember { mutableStateOf(false) }
    var pendingDeletion by remember { mutableStateOf(false) }

    // With the default 0.4 this is 120.dp, and its pixel equivalent is what offsetX is compared
    // against.
    val actionThresholdDp = screenWidthDp * swipeThreshold
    val actionThresholdPx = with(density) { actionThresholdDp.toPx() }
    val rightActionWidthDp = 80.dp

    // Swipe must start within 50dp of the right edge
    val startZonePx = with(density) { 50.dp.toPx() }
    val rightAction = SwipeAction(
        icon = Icons.Default.Delete,
        color = Color.White,
        backgroundColor = Color(0xFFDB4437),
        label = "Delete",
        onAction = {
            if (onShowSnackbar != null) {
                // Begin undo window; the effect below calls onDelete later
                pendingDeletion = true
                onShowSnackbar("Note deleted") {
                    // Undo
                    pendingDeletion = false
                }
            } else {
                // Without a snackbar the delete happens at once. If onDelete is null, nothing
                // happens.
                onDelete?.invoke()
            }
        }
    )

    // While dismissing, the card travels left by the full fixed width. The drag offset itself is kept so
    // finishedListener can test it.
    val targetDismissOffset = if (isDismissing) -with(density) { screenWidthDp.toPx() } else offsetX
    // Underdamped spring for a slight bounce
    val animatedOffsetX by animateFloatAsState(
        targetValue = targetDismissOffset,
        animationSpec = spring(dampingRatio = 0.80f),
        finishedListener = {
            if (isDismissing) {
                // offsetX still holds the release offset here, because it is only cleared below.
                // Checking before the reset is what decides whether the action fires.
                val drag = abs(offsetX)
                if (offsetX < 0f && drag > actionThresholdPx) {
                    rightAction.onAction()
                }
                isDismissing = false
                // Resetting the offset retargets the animation to 0, so the card springs back into
                // place after the dismiss travel.
                offsetX = 0f
            }
        }
    )

    // Action visibility parameters
    val rightActionProgress =
        if (offsetX < 0f) (abs(offsetX) / actionThresholdPx).coerceAtMost(1f) else 0f
    val rightAlpha by animateFloatAsState(rightActionProgress, animationSpec = tween(100))
    // The scale runs from 0.6 at rest to 1.2 at or past the threshold.
    val rightIconScale by animateFloatAsState(0.6f + rightActionProgress * 0.6f, spring(dampingRatio = 0.7f, stiffness = 200f))
    // abs(offsetX) is converted with toDp below, so the red strip grows with the drag distance.
    val rightWidthDp by animateFloatAsState(abs(offsetX), animationSpec = tween(100))

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min), // Card height
        contentAlignment = Alignment.TopStart
    ) {
        // Trailing action background (right)
        if (offsetX < 0f) {
            Box(Modifier.matchParentSize(), contentAlignment = Alignment.CenterEnd) {
                // Background row for width reveal effect
                Box(
                    modifier = Modifier
                        .width(with(density) { rightWidthDp.toDp() })
                        .fillMaxHeight()
                        .background(rightAction.backgroundColor, shape = RoundedCornerShape(16.dp))
                        .graphicsLayer(alpha = rightAlpha)
                        .align(Alignment.CenterEnd)
                )
                Column(
                    modifier = Modifier
                        .width(rightActionWidthDp)
                        .padding(16.dp)
                        .graphicsLayer(
                            scaleX = rightIconScale,
                            scaleY = rightIconScale,
                            alpha = rightAlpha
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = rightAction.icon,
                        contentDescription = rightAction.label,
                        modifier = Modifier.size(24.dp),
                        tint = rightAction.color
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = rightAction.label,
                        style = MaterialTheme.typography.labelSmall,
                        color = rightAction.color
                    )
                }
            }
        }

        // Card content with swipe gesture handling
        val enhancedMetadata = note.toEnhancedMetadata()
        val noteColor = NoteColor.fromHex(note.color)

        val cardModifier = Modifier
            .fillMaxWidth()
            .pointerInput(Unit) {
                // Only handle swipes that start near the right edge of the card
                awaitEachGesture {
                    // Accepts the down even if another handler has already consumed it.
                    var down = awaitFirstDown(requireUnconsumed = false)
                    val pointerX = down.position.x
                    val width = size.width
                    // Only allowed if started in the edge zone
                    val fromEdge = pointerX > (width - startZonePx)
                    if (fromEdge) {
                        // The slop is accepted only if the callback consumes the change. Vertical
                        // or rightward motion stays unconsumed, so it keeps waiting and leaves the
                        // gesture to other handlers. It returns null when the pointer lifts or is
                        // cancelled.
                        val change = awaitTouchSlopOrCancellation(down.id) { change, overSlop ->
                            val dragX = overSlop.x
                            // Angle of the slop vector from horizontal. For example, overSlop
                            // (-10, 5) gives about 26.6° and is accepted, while (-10, 7) gives
                            // about 35° and is left alone.
                            val angle = atan2(abs(overSlop.y).toDouble(), abs(dragX).toDouble())
                            val isHorizontal = Math.toDegrees(angle) < 30.0
                            if (isHorizontal && dragX < 0) {
                                change.consume()
                                // Seeds the offset with the overshoot past slop, so the card
                                // starts from where the finger already is.
                                offsetX = dragX
                                swipeEnabled = true
                            }
                        }
                        if (change != null && swipeEnabled) {
                            // Clearing this during a running dismiss animation means its
                            // finishedListener skips the action, so a new swipe cancels the
                            // pending one.
                            isDismissing = false
                            // Follow the drag, allowing only leftward offsets
                            var lastHapticOffsetX = 0f
                            drag(change.id) { dragChange ->
                                val delta = dragChange.positionChange().x
                                val newOffset = offsetX + delta
                                // Moves that would go right of rest are not applied or consumed,
                                // so the offset stays at or below 0.
                                if (newOffset <= 0) {
                                    offsetX = newOffset
                                    dragChange.consume()
                                    if (enableHaptics) {
                                        // Fires once, on the first crossing of the threshold
                                        // outward. lastHapticOffsetX is never lowered within a
                                        // gesture, so dragging back and forth does not repeat it.
                                        if (abs(offsetX) > actionThresholdPx && abs(lastHapticOffsetX) <= actionThresholdPx) {
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            lastHapticOffsetX = abs(offsetX)
                                        }
                                    }
                                }
                            }
                            // Decide final state
                            if (abs(offsetX) > actionThresholdPx) {
                                isDismissing = true
                                if (enableHaptics) {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                }
                            } else {
                                offsetX = 0f
                            }
                            // Cleared after every gesture, so each new gesture has to qualify
                            // again through the slop check.
                            swipeEnabled = false
                        } else {
                            swipeEnabled = false
                        }
                    }
                }
            }

        EnhancedNoteCard(
            metadata = enhancedMetadata,
            color = noteColor,
            selected = isSelected,
            onSelect = onClick,
            onLongPress = onContextMenu,
            modifier = cardModifier.graphicsLayer(
                scaleX = if (isDismissing) 0.95f else 1f,
                scaleY = if (isDismissing) 0.95f else 1f,
                translationX = animatedOffsetX
            )
        )
    }

    // Auto dismiss undo window after 3 seconds and finalize delete
    LaunchedEffect(pendingDeletion) {
        if (pendingDeletion) {
            // Undo sets pendingDeletion false, which restarts this effect and cancels the delay.
            // The recheck guards against the flag having changed. A card that leaves the list
            // (scrolled out) cancels the delay too, with the flag still set, so it deletes then.
            try {
                delay(UNDO_WINDOW_MS)
            } finally {
                if (pendingDeletion) {
                    onDelete?.invoke()
                    pendingDeletion = false
                }
            }
        }
    }

    // Reset swipe when note changes
    LaunchedEffect(note.id) {
        offsetX = 0f
        isDismissing = false
        swipeEnabled = false
        pendingDeletion = false
    }
}

/**
 * Example menu content
 */
@Composable
fun NoteCardContextMenu(
    note: Note,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onDuplicate: () -> Unit
) {
    listOf(
        ContextMenuItem("Edit", Icons.Default.Edit, onEdit),
        ContextMenuItem("Share", Icons.Default.Share, onShare),
        ContextMenuItem("Duplicate", Icons.Default.ContentCopy, onDuplicate),
        ContextMenuItem("Delete", Icons.Default.Delete, onDelete),
    )
}
