/*
 * Provides shared animation durations and easing curves, plus composable helpers that UI code
 * calls to animate its content. Three AnimatedContent wrappers swap content when a Boolean target
 * changes. Other helpers return an animated Float or Color that the caller applies itself, and
 * LoadingIndicator feeds the pulse helper into a spinner. Most helpers take their timing from
 * Duration and Easing, so changing those constants retimes them all. The file-level opt-in covers
 * the experimental `with` infix that pairs each enter transition with its exit.
 */
@file:OptIn(androidx.compose.animation.ExperimentalAnimationApi::class)

package online.dortetor.transcriber.ui.animation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.with
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * Utilities for consistent animations throughout the app
 */
object AnimationUtils {
    // Common durations
    object Duration {
        /**
         * Values are milliseconds and are passed to tween as durationMillis. SHORT drives
         * pressAnimation, and STANDARD drives the three content transitions and ColorTransition.
         */
        const val SHORT = 150
        const val STANDARD = 300
        const val LONG = 500
    }
    
    // Common easings
    object Easing {
        /**
         * Arguments are the two Bezier control points (x1, y1, x2, y2). STANDARD and EMPHASIZED
         * use identical points, so ScaleTransition currently eases exactly like the other
         * transitions.
         */
        val STANDARD = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)
        val DECELERATE = CubicBezierEasing(0.0f, 0.0f, 0.2f, 1.0f)
        val ACCELERATE = CubicBezierEasing(0.4f, 0.0f, 1.0f, 1.0f)
        val EMPHASIZED = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)
    }
    
    // Transitions between states
    
    /**
     * Fade transition between two states
     */
    @Composable
    fun FadeTransition(
        targetState: Boolean,
        content: @Composable (Boolean) -> Unit
    ) {
        // The spec is remembered with no key, so one lambda is built on first composition and
        // reused. It does not read targetState, so both directions crossfade identically over 300
        // ms.
        val transitionSpec: AnimatedContentTransitionScope<Boolean>.() -> ContentTransform = remember {
            {
                fadeIn(
                    animationSpec = tween(
                        durationMillis = Duration.STANDARD,
                        easing = Easing.STANDARD
                    ),
                    initialAlpha = 0f
                ) with fadeOut(
                    animationSpec = tween(
                        durationMillis = Duration.STANDARD,
                        easing = Easing.STANDARD
                    ),
                    targetAlpha = 0f
                )
            }
        }
        
        // During a change, AnimatedContent composes the old and new content at the same time. Each
        // copy receives its own state value, which is why content takes the state as a parameter
        // instead of reading targetState.
        AnimatedContent(
            targetState = targetState,
            transitionSpec = transitionSpec
        ) { state ->
            content(state)
        }
    }
    
    /**
     * Slide transition between two states (horizontal).
     * The slide direction follows the target state.
     */
    @Composable
    fun SlideHorizontalTransition(
        targetState: Boolean,
        content: @Composable (Boolean) -> Unit
    ) {
        // The spec is keyed on targetState because the lambda captures it to choose a direction.
        // Without the key, the first direction would be reused forever. Example: switching to true
        // makes the new content enter from +fullWidth (the right) while the old content exits to
        // -fullWidth (the left); switching to false mirrors both.
        val transitionSpec: AnimatedContentTransitionScope<Boolean>.() -> ContentTransform = remember(targetState) {
            {
                (slideInHorizontally(
                    animationSpec = tween(
                        durationMillis = Duration.STANDARD,
                        easing = Easing.STANDARD
                    ),
                    initialOffsetX = { if (targetState) it else -it }
                ) + fadeIn(initialAlpha = 0f, animationSpec = tween(Duration.STANDARD))) with
                (slideOutHorizontally(
                    animationSpec = tween(
                        durationMillis = Duration.STANDARD,
                        easing = Easing.STANDARD
                    ),
                    targetOffsetX = { if (targetState) -it else it }
                ) + fadeOut(targetAlpha = 0f, animationSpec = tween(Duration.STANDARD)))
            }
        }
        
        // The paired fades use tween without an easing argument, so they follow tween's default
        // curve rather than Easing.STANDARD. Their duration still matches the slides at 300 ms.
        AnimatedContent(
            targetState = targetState,
            transitionSpec = transitionSpec
        ) { state ->
            content(state)
        }
    }
    
    /**
     * Scale transition between two states
     */
    @Composable
    fun ScaleTransition(
        targetState: Boolean,
        content: @Composable (Boolean) -> Unit
    ) {
        // Content grows from 0.8 to full size on entry and shrinks to 0.8 on exit. The paired
        // fadeIn and fadeOut get no spec, so they run on the library default instead of the 300 ms
        // tween and may finish at a different time than the scale.
        val transitionSpec: AnimatedContentTransitionScope<Boolean>.() -> ContentTransform = remember {
            {
                (scaleIn(
                    animationSpec = tween(
                        durationMillis = Duration.STANDARD,
                        easing = Easing.EMPHASIZED
                    ),
                    initialScale = 0.8f
                ) + fadeIn(initialAlpha = 0f)) with
                (scaleOut(
                    animationSpec = tween(
                        durationMillis = Duration.STANDARD,
                        easing = Easing.EMPHASIZED
                    ),
                    targetScale = 0.8f
                ) + fadeOut(targetAlpha = 0f))
            }
        }
        
        AnimatedContent(
            targetState = targetState,
            transitionSpec = transitionSpec
        ) { state ->
            content(state)
        }
    }
    
    // Micro animations for UI elements
    
    /**
     * Color transition animation
     */
    @Composable
    fun ColorTransition(
        targetColor: Color
    ): Color {
        // Returns only the current frame's value, so the caller recomposes every frame for 300 ms.
        // A new target arriving mid-animation continues from the color currently shown.
        return animateColorAsState(
            targetValue = targetColor,
            animationSpec = tween(
                durationMillis = Duration.STANDARD
            )
        ).value
    }
    
    /**
     * Size transition animation
     */
    @Composable
    fun sizeTransition(
        targetSize: Float
    ): Float {
        // A spring has no fixed duration. Low-bouncy damping lets the value overshoot the target
        // slightly before settling, and a retarget mid-flight keeps the current velocity.
        return animateFloatAsState(
            targetValue = targetSize,
            animationSpec = spring(
                dampingRatio = Spring.DampingRatioLowBouncy,
                stiffness = Spring.StiffnessMedium
            )
        ).value
    }
    
    /**
     * Press animation - scale down slightly
     */
    @Composable
    fun pressAnimation(
        isPressed: Boolean
    ): Float {
        // The value moves to 0.95 while pressed and back to 1 on release over 150 ms, giving a
        // scale factor that shrinks by 5 percent.
        return animateFloatAsState(
            targetValue = if (isPressed) 0.95f else 1f,
            animationSpec = tween(
                durationMillis = Duration.SHORT
            )
        ).value
    }
    
    /**
     * Pulsing animation between 0.7 and 1
     */
    @Composable
    fun pulseAnimation(): Float {
        // Each call site remembers its own infinite transition, so two composables using
        // pulseAnimation run on independent clocks.
        val infiniteTransition = rememberInfiniteTransition()
        // With Reverse mode, one cycle goes 0.7 to 1 in 800 ms and back in another 800 ms, so a
        // full pulse takes 1.6 s.
        return infiniteTransition.animateFloat(
            initialValue = 0.7f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 800,
                    easing = Easing.STANDARD
                ),
                repeatMode = RepeatMode.Reverse
            )
        ).value
    }
    
    /**
     * Rotating animation, one full turn every two seconds
     */
    @Composable
    fun rotatingAnimation(): Float {
        val infiniteTransition = rememberInfiniteTransition()
        // repeatMode defaults to Restart, so the value jumps from 360 back to 0. The result looks
        // continuous because both angles draw the same. LinearEasing keeps the rotation speed
        // constant.
        return infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 2000,
                    easing = LinearEasing
                )
            )
        ).value
    }
    
    /**
     * Shimmer animation
     */
    @Composable
    fun shimmerEffect(
        targetValue: Float = 1000f,
        duration: Int = 1500
    ): Float {
        val infiniteTransition = rememberInfiniteTransition()
        // Restart snaps back to 0 after each sweep. With the defaults, the value climbs from 0 to
        // 1000 every 1.5 s and is left for the caller to use as an offset.
        return infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = targetValue,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = duration
                ),
                repeatMode = RepeatMode.Restart
            )
        ).value
    }
    
    /**
     * Loading indicator animation
     */
    @Composable
    fun LoadingIndicator(
        modifier: Modifier = Modifier,
        text: String = "Loading..."
    ) {
        // The pulse scales the spinner through graphicsLayer, which changes drawing only. The
        // spinner's layout size stays fixed, so the Text below does not move while it pulses.
        val pulseValue = pulseAnimation()
        
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.graphicsLayer(
                    scaleX = pulseValue,
                    scaleY = pulseValue
                ),
                strokeWidth = 3.dp
            )
            
            // Fixed 16 dp gap between the spinner and the label.
            Spacer(modifier = Modifier.height(16.dp))
            
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
