/*
 * Wraps scrollable content so that pulling down past its top drags a refresh indicator into view
 * and can fire a refresh callback. Each public composable keeps a pull offset and a threshold flag
 * in remembered state. A NestedScrollConnection fills that state from downward scroll the child
 * leaves over, and when the fling ends it either calls onRefresh or snaps the offset back. Two
 * float animations turn that state into indicator progress and a vertical offset, and the offset
 * also pushes the content down. The caller owns isRefreshing, and when it turns false an effect
 * clears the pull state.
 */
package online.dortetor.transcriber.ui.gesture

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp

/**
 * A container with pull-to-refresh functionality around arbitrary content.
 * 
 * @param isRefreshing Whether the content is currently refreshing
 * @param onRefresh Called when the user triggers a refresh
 * @param modifier Modifier applied to the component
 * @param refreshThreshold The threshold in pixels for triggering a refresh
 * @param content The content shown below the refresh indicator
 */
@Composable
fun PullToRefreshContent(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    refreshThreshold: Float = 120f,
    content: @Composable () -> Unit
) {
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Converting to Dp and back at the same density gives the starting pixel count, so the default
    // 120f acts as 120 px.
    val refreshThresholdPx = with(density) { refreshThreshold.toDp().toPx() }
    
    // Pull distance in pixels, after the 0.6 drag factor and capped at 1.5 times the threshold.
    // The scroll connection writes it, and the animations and layout below read it.
    val refreshOffset = remember { mutableStateOf(0f) }
    // Remembers whether the current pull is past the threshold, so the tick haptic fires once per
    // crossing instead of on every scroll event.
    val isThresholdReached = remember { mutableStateOf(false) }
    
    // When idle, progress follows the pull ratio clamped to 0..1; for example, a 60 px offset
    // against a 120 px threshold targets 0.5.
    val progress by animateFloatAsState(
        targetValue = if (isRefreshing) 1f else (refreshOffset.value / refreshThresholdPx).coerceIn(0f, 1f),
        animationSpec = if (isRefreshing) {
            infiniteRepeatable(
                animation = tween(1000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            )
        } else {
            spring(dampingRatio = Spring.DampingRatioMediumBouncy)
        }
    )
    
    // While refreshing, the indicator settles at 70% of the threshold (84 px for 120 px);
    // otherwise it springs after the live pull offset.
    val indicatorOffset by animateFloatAsState(
        targetValue = if (isRefreshing) refreshThresholdPx * 0.7f else refreshOffset.value,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy)
    )
    
    // Reset refresh offset when refresh completes
    LaunchedEffect(isRefreshing) {
        // This also runs on first composition with false, which is harmless because both values
        // start cleared; after a refresh ends it returns the indicator and content padding to
        // rest.
        if (!isRefreshing) {
            refreshOffset.value = 0f
            isThresholdReached.value = false
        }
    }
    
    // Keyed on isRefreshing so the connection is rebuilt and its checks read the current
    // refreshing flag.
    val connection = remember(isRefreshing) {
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // available.y is scroll the child did not consume, and a positive value is a
                // downward drag past the child's top edge.
                val delta = available.y
                if (delta > 0 && !isRefreshing) {
                    // Pulling down
                    val newOffset = (refreshOffset.value + delta * 0.6f).coerceAtLeast(0f)
                    // Each event adds 60% of the drag, so a 50 px drag adds 30 px, and the total
                    // stops at 180 px for a 120 px threshold.
                    refreshOffset.value = newOffset.coerceAtMost(refreshThresholdPx * 1.5f)
                    
                    // Check if we've pulled enough to trigger refresh
                    if (refreshOffset.value >= refreshThresholdPx && !isThresholdReached.value) {
                        // Crossing the threshold gives a light tick; dropping back below re-arms
                        // it for the next crossing.
                        isThresholdReached.value = true
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    } else if (refreshOffset.value < refreshThresholdPx && isThresholdReached.value) {
                        isThresholdReached.value = false
                    }
                    
                    // Consumes the whole raw delta, not just the scaled part, so no leftover
                    // downward scroll goes on to outer scroll parents.
                    return Offset(0f, delta)
                }
                // An upward drag does not shrink the offset here; it is only cleared in
                // onPostFling or in the reset effect.
                return Offset.Zero
            }
            
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                // Runs after the finger lifts. If the pull reached the threshold, the offset stays
                // where it is so the indicator remains visible until the caller's refresh state
                // takes over.
                if (refreshOffset.value >= refreshThresholdPx && !isRefreshing) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onRefresh()
                } else if (!isRefreshing) {
                    // A short pull snaps back to zero, and the spring on indicatorOffset animates
                    // the return.
                    refreshOffset.value = 0f
                }
                // The default implementation reports no velocity consumed, so the rest of the
                // fling still reaches parents.
                return super.onPostFling(consumed, available)
            }
        }
    }
    
    // Installing the connection on the outer Box lets it see scroll from any nested scrollable
    // inside content.
    Box(modifier = modifier.nestedScroll(connection)) {
        // Refresh indicator
        if (refreshOffset.value > 0 || isRefreshing) {
            // Composed only while pulled or refreshing. Alpha reaches 1 at half the threshold (60
            // px of 120). The indicator stays pinned at the top until the offset passes 30% of the
            // threshold, so while refreshing it sits 84 − 36 = 48 px down.
            RefreshIndicator(
                isRefreshing = isRefreshing,
                progress = progress,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .graphicsLayer(
                        alpha = (refreshOffset.value / (refreshThresholdPx * 0.5f)).coerceIn(0f, 1f),
                        translationY = (indicatorOffset - refreshThresholdPx * 0.3f).coerceAtLeast(0f)
                    )
                    .padding(16.dp)
            )
        }
        
        // Main content
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = if (indicatorOffset > 0) (indicatorOffset / density.density).dp else 0.dp)
        ) {
            // The wrapping Box is padded at the top by the animated offset converted from pixels
            // to dp; for example, 84 px at density 2 becomes 42 dp.
            content()
        }
    }
}

/**
 * A LazyColumn component with pull-to-refresh functionality.
 * 
 * @param isRefreshing Whether the content is currently refreshing
 * @param onRefresh Called when the user triggers a refresh
 * @param modifier Modifier applied to the component
 * @param refreshThreshold The threshold in pixels for triggering a refresh
 * @param state The LazyListState for the LazyColumn
 * @param contentPadding Padding around the content
 * @param reverseLayout Whether the content should be laid out in reverse
 * @param verticalArrangement The vertical arrangement of the content
 * @param horizontalAlignment The horizontal alignment of the content
 * @param userScrollEnabled Whether the user can scroll through this list
 * @param content The content of the LazyColumn
 */
@Composable
fun PullToRefreshLazyColumn(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    refreshThreshold: Float = 120f,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    reverseLayout: Boolean = false,
    verticalArrangement: Arrangement.Vertical = if (!reverseLayout) Arrangement.Top else Arrangement.Bottom,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    userScrollEnabled: Boolean = true,
    content: LazyListScope.() -> Unit
) {
    // Same pull, haptic and fling handling as PullToRefreshContent, except that pulling only
    // counts when the list is scrolled to its very top.
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val refreshThresholdPx = with(density) { refreshThreshold.toDp().toPx() }
    
    val refreshOffset = remember { mutableStateOf(0f) }
    val isThresholdReached = remember { mutableStateOf(false) }
    
    val progress by animateFloatAsState(
        targetValue = if (isRefreshing) 1f else (refreshOffset.value / refreshThresholdPx).coerceIn(0f, 1f),
        animationSpec = if (isRefreshing) {
            infiniteRepeatable(
                animation = tween(1000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            )
        } else {
            spring(dampingRatio = Spring.DampingRatioMediumBouncy)
        }
    )
    
    val indicatorOffset by animateFloatAsState(
        targetValue = if (isRefreshing) refreshThresholdPx * 0.7f else refreshOffset.value,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy)
    )
    
    // Reset refresh offset when refresh completes
    LaunchedEffect(isRefreshing) {
        if (!isRefreshing) {
            refreshOffset.value = 0f
            isThresholdReached.value = false
        }
    }
    
    val connection = remember(isRefreshing) {
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                val delta = available.y
                // A pull counts only when item 0 is the first visible item with no scroll offset,
                // so a downward drag from mid-list leaves the offset unchanged.
                if (delta > 0 && state.firstVisibleItemIndex == 0 && state.firstVisibleItemScrollOffset == 0 && !isRefreshing) {
                    // Pulling down at the top of the list
                    val newOffset = (refreshOffset.value + delta * 0.6f).coerceAtLeast(0f)
                    refreshOffset.value = newOffset.coerceAtMost(refreshThresholdPx * 1.5f)
                    
                    // Check if we've pulled enough to trigger refresh
                    if (refreshOffset.value >= refreshThresholdPx && !isThresholdReached.value) {
                        isThresholdReached.value = true
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    } else if (refreshOffset.value < refreshThresholdPx && isThresholdReached.value) {
                        isThresholdReached.value = false
                    }
                    
                    return Offset(0f, delta)
                }
                return Offset.Zero
            }
            
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                if (refreshOffset.value >= refreshThresholdPx && !isRefreshing) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onRefresh()
                } else if (!isRefreshing) {
                    refreshOffset.value = 0f
                }
                return super.onPostFling(consumed, available)
            }
        }
    }
    
    // Here the pull offset is added to the caller's top contentPadding instead of padding the list
    // itself, so the first item moves down inside the LazyColumn. Start and end padding are
    // resolved with LayoutDirection.Ltr before being passed back as start and end.
    Box(modifier = modifier.nestedScroll(connection)) {
        // Refresh indicator
        if (refreshOffset.value > 0 || isRefreshing) {
            RefreshIndicator(
                isRefreshing = isRefreshing,
                progress = progress,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .graphicsLayer(
                        alpha = (refreshOffset.value / (refreshThresholdPx * 0.5f)).coerceIn(0f, 1f),
                        translationY = (indicatorOffset - refreshThresholdPx * 0.3f).coerceAtLeast(0f)
                    )
                    .padding(16.dp)
            )
        }
        
        // Main list
        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
            state = state,
            contentPadding = PaddingValues(
                start = contentPadding.calculateStartPadding(LayoutDirection.Ltr),
                top = contentPadding.calculateTopPadding() + 
                      (if (indicatorOffset > 0) (indicatorOffset / density.density).dp else 0.dp),
                end = contentPadding.calculateEndPadding(LayoutDirection.Ltr),
                bottom = contentPadding.calculateBottomPadding()
            ),
            reverseLayout = reverseLayout,
            verticalArrangement = verticalArrangement,
            horizontalAlignment = horizontalAlignment,
            userScrollEnabled = userScrollEnabled,
            content = content
        )
    }
}

/**
 * Draws a 24 dp slot that holds a spinner while refreshing, or otherwise a refresh icon driven by
 * progress.
 */
@Composable
private fun RefreshIndicator(
    isRefreshing: Boolean,
    progress: Float,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(24.dp),
        contentAlignment = Alignment.Center
    ) {
        if (isRefreshing) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        } else {
            // For progress 0.5, the icon is rotated 90 degrees, scaled to 0.9 and drawn at half
            // opacity; at 1 it is flipped 180 degrees at full size and opacity.
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Pull to refresh",
                modifier = Modifier
                    .size(20.dp)
                    .rotate(180f * progress)
                    .graphicsLayer(
                        scaleX = 0.8f + 0.2f * progress,
                        scaleY = 0.8f + 0.2f * progress,
                        alpha = progress
                    ),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}
