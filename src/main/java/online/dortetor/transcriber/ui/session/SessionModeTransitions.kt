package online.dortetor.transcriber.ui.session

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.EaseInBack
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

// ═══════════════════════════════════════════════════════════════════════════════
// DIALOG MODE — Animated bottom padding for the dialog container
// ═══════════════════════════════════════════════════════════════════════════════

/**
 * Animated dialog size change when preview appears.
 * The content gets a bottom padding of 40dp without a preview and none with one;
 * the change is animated with a spring.
 *
 * @param hasPreview Whether the preview is visible (drives the bottom padding).
 * @param content Composable inside the expanding container.
 */
@Composable
fun AnimatedDialogSize(
    hasPreview: Boolean,
    content: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    // Padding animates from 40dp to 0dp when a preview appears. The medium-bouncy spring may
    // overshoot briefly before it settles.
    val sizeAnim by animateDpAsState(
        targetValue = if (hasPreview) 0.dp else 40.dp,
        animationSpec = spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMedium),
        label = "dialog_size_animation"
    )

    AnimatedVisibility(
        visible = true,
        enter = expandVertically(
            animationSpec = spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMedium)
        ) + fadeIn(),
        exit = shrinkVertically(
            animationSpec = tween(300, easing = EaseInBack)
        ) + fadeOut(),
        modifier = modifier
    ) {
        // The padding sits inside the container, so the container's height follows the animated
        // padding.
        Box(modifier = Modifier.padding(bottom = sizeAnim)) {
            content()
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════════════
// DIALOG MODE — Button width / corner radius morphing animation
// ═══════════════════════════════════════════════════════════════════════════════

/**
 * Animates a button's width (56dp ↔ 200dp) and corner radius (28dp ↔ 16dp)
 * depending on whether its [ButtonState] is expanded.
 */
@Composable
fun MorphingSessionButton(
    sessionMode: SessionMode,
    hasPreview: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val transition = updateTransition(
        targetState = ButtonState(sessionMode, hasPreview),
        label = "morphing_button"
    )

    // Width uses a spring and the corner radius uses a 300ms tween, so the two animations can
    // finish at different times.
    val buttonWidth by transition.animateDp(
        transitionSpec = {
            spring(
                dampingRatio = Spring.DampingRatioMediumBouncy,
                stiffness = Spring.StiffnessMedium
            )
        },
        label = "button_width"
    ) { if (it.isExpanded) 200.dp else 56.dp }

    val cornerRadius by transition.animateDp(
        transitionSpec = { tween(300, easing = EaseInOutCubic) },
        label = "corner_radius"
    ) { if (it.isExpanded) 16.dp else 28.dp }
}

// ═══════════════════════════════════════════════════════════════════════════════
// DIALOG MODE — Session mode content transitions
// ═══════════════════════════════════════════════════════════════════════════════

/**
 * Crossfade between NEW_NOTE and APPEND_TO_EXISTING content.
 *
 * Wraps [newNoteContent] and [appendNoteContent] composables inside a
 * [Crossfade]. When [sessionMode] changes, the outgoing content fades out
 * while the incoming content fades in.
 *
 * @param sessionMode  Current session mode.
 * @param newNoteContent    Composable shown in NEW_NOTE mode.
 * @param appendNoteContent Composable shown in APPEND_TO_EXISTING mode.
 * @param modifier    Layout modifier.
 */
@Composable
fun SessionModeContentCrossfade(
    sessionMode: SessionMode,
    newNoteContent: @Composable () -> Unit,
    appendNoteContent: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    // During the 400ms fade, both the outgoing and incoming content stay composed.
    Crossfade(
        targetState = sessionMode,
        animationSpec = tween(400, easing = EaseInOutCubic),
        label = "session_content_crossfade",
        modifier = modifier
    ) { mode ->
        when (mode) {
            // The when covers both SessionMode values, so adding a mode requires a new branch
            // here.
            SessionMode.NEW_NOTE -> newNoteContent()
            SessionMode.APPEND_TO_EXISTING -> appendNoteContent()
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════════════
// DIALOG MODE — Preview region transition container
// ═══════════════════════════════════════════════════════════════════════════════

/**
 * Container with "pop-out" transition when its content is shown or hidden.
 *
 * Uses [updateTransition] on the session mode, preview presence and visibility.
 * Visible content is scaled to full size and opaque; hidden content scales
 * down to 0.8 and fades out. The content slides in and out vertically.
 *
 * @param sessionMode Current session mode.
 * @param preview     The note preview, if any.
 * @param isVisible   Whether the content is being shown.
 * @param content     The content to animate in/out.
 */
@Composable
fun SessionModeTransitionContainer(
    sessionMode: SessionMode,
    preview: NotePreview?,
    isVisible: Boolean,
    content: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    // Any change in mode, preview presence or visibility starts a new transition segment, even if
    // the scale and alpha targets stay the same.
    val transition = updateTransition(
        targetState = SessionTransitionState(sessionMode, preview != null, isVisible),
        label = "session_mode_transition"
    )

    // isTransitioningTo matches by equality, so the spring applies only to the exact change from
    // visible NEW_NOTE without preview to visible APPEND_TO_EXISTING with preview. Every other
    // change, including the reverse, uses the 400ms tween.
    val scale by transition.animateFloat(
        transitionSpec = {
            when {
                // NEW_NOTE without preview → APPEND_TO_EXISTING with preview
                SessionTransitionState(SessionMode.NEW_NOTE, false, true) isTransitioningTo
                    SessionTransitionState(SessionMode.APPEND_TO_EXISTING, true, true) -> spring(
                    dampingRatio = Spring.DampingRatioMediumBouncy,
                    stiffness = Spring.StiffnessLow
                )
                else -> tween(400, easing = EaseOutBack)
            }
        },
        label = "scale_animation"
    ) { state ->
        if (state.isVisible) 1f else 0.8f
    }

    // This alpha multiplies with the fadeIn and fadeOut of AnimatedVisibility below, so the
    // content fades through both layers at once.
    val alpha by transition.animateFloat(
        transitionSpec = { tween(300, easing = EaseInOut) },
        label = "alpha_animation"
    ) { state ->
        if (state.isVisible) 1f else 0f
    }

    // An offset of { it } slides the content in from one full height below and back out the same
    // way.
    AnimatedVisibility(
        visible = isVisible,
        enter = slideInVertically(
            animationSpec = spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMedium),
            initialOffsetY = { it }
        ) + fadeIn(animationSpec = tween(300)),
        exit = slideOutVertically(
            animationSpec = tween(250, easing = EaseInBack),
            targetOffsetY = { it }
        ) + fadeOut(animationSpec = tween(250)),
        modifier = modifier
    ) {
        // The graphicsLayer applies scale and alpha at draw time without changing layout, so
        // neighbouring content does not move while the scale animates.
        Box(
            modifier = Modifier.graphicsLayer(
                scaleX = scale,
                scaleY = scale,
                alpha = alpha
            )
        ) {
            content()
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════════════
// DIALOG MODE — Staggered animation for lists / item groups
// ═══════════════════════════════════════════════════════════════════════════════

/**
 * Slides and fades content in after [delayMillis].
 * The delay is taken once, on first composition.
 */
@Composable
fun StaggeredListAnimation(
    visible: Boolean,
    delayMillis: Int = 0,
    content: @Composable () -> Unit
) {
    // The delay is remembered on first composition, so later changes to delayMillis have no effect
    // on this instance.
    val delay = remember { delayMillis }

    // With a delay of 100ms, the slide runs from 100ms to 500ms and the fade from 100ms to 400ms.
    // The delay applies only to entering; exit starts at once and moves up by half the height,
    // while enter comes from half the height below.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(
            animationSpec = tween(400, delayMillis = delay, easing = EaseOutBack),
            initialOffsetY = { it / 2 }
        ) + fadeIn(animationSpec = tween(300, delayMillis = delay, easing = EaseOut)),
        exit = slideOutVertically(
            animationSpec = tween(250, easing = EaseInBack),
            targetOffsetY = { -it / 2 }
        ) + fadeOut(animationSpec = tween(200))
    ) {
        content()
    }
}
