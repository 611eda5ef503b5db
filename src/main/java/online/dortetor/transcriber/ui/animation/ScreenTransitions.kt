/*
 * Chooses and runs the Compose animation shown when the displayed screen changes.
 * AnimatedScreenContainer gives AnimatedContent a transition spec picked by ScreenType. The
 * PRIMARY and SECONDARY specs also depend on NavigationDirection, while MODAL and OVERLAY ignore
 * it. Each spec pairs an enter animation for the incoming screen with an exit animation for the
 * outgoing one through togetherWith. Durations and easings come from AnimationUtils.
 */
package online.dortetor.transcriber.ui.animation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Contains different transition specs grouped by the type of screen transition.
 */
object ScreenTransitions {
    
    /**
     * Scale and fade transitions for modal screens
     */
    private fun modalScreenTransition(): ContentTransform = scaleIn(
        animationSpec = tween(AnimationUtils.Duration.STANDARD, easing = AnimationUtils.Easing.EMPHASIZED),
        initialScale = 0.8f
    ) + fadeIn() togetherWith scaleOut(
        animationSpec = tween(AnimationUtils.Duration.SHORT, easing = AnimationUtils.Easing.ACCELERATE),
        targetScale = 0.8f
    ) + fadeOut()
    
    /**
     * Vertical sliding transitions for overlay screens
     */
    private fun overlayScreenTransition(): ContentTransform {
        // Stiffness only affects the enter slide, since the exit uses a fixed SHORT tween. The two
        // halves can therefore finish at different times, and the low-bouncy damping can make the
        // incoming screen overshoot briefly.
        val stiffness = Spring.StiffnessMedium
        // The offset lambda receives the content height. With a 1000 px screen, the incoming one
        // starts 500 px above its place (-1000/2) and springs down while it fades in.
        return slideInVertically(animationSpec = spring(stiffness = stiffness, dampingRatio = Spring.DampingRatioLowBouncy)) { -it / 2 } + fadeIn() togetherWith
                // The exit uses the same -it/2, so the outgoing screen also moves up by half its
                // height as it fades.
                slideOutVertically(animationSpec = tween(AnimationUtils.Duration.SHORT)) { -it / 2 } + fadeOut()
    }
    
    /**
     * Horizontal sliding transitions for primary navigation
     */
    private fun primaryScreenTransition(direction: NavigationDirection): ContentTransform = 
        slideInHorizontally(
            initialOffsetX = { _ -> 
                when (direction) {
                    // Offsets are fixed pixels, not a fraction of the width. FORWARD starts the
                    // new screen 300 px right of its final position and slides it to 0 over
                    // STANDARD with EMPHASIZED easing.
                    NavigationDirection.FORWARD -> 300 // Slide in from right
                    NavigationDirection.BACKWARD -> -300 // Slide in from left
                    // With UP or DOWN both offsets are 0, so the change is only the STANDARD
                    // fade-in and fade-out.
                    NavigationDirection.UP -> 0 // No horizontal slide for vertical navigation
                    NavigationDirection.DOWN -> 0 // No horizontal slide for vertical navigation
                }
            },
            animationSpec = tween(AnimationUtils.Duration.STANDARD, easing = AnimationUtils.Easing.EMPHASIZED)
        ) + fadeIn(
            animationSpec = tween(AnimationUtils.Duration.STANDARD)
        ) togetherWith slideOutHorizontally(
            targetOffsetX = { _ -> 
                when (direction) {
                    // This mirrors the enter offset so both screens move the same way. On FORWARD
                    // the new screen goes from +300 to 0 while the old one goes from 0 to -300.
                    NavigationDirection.FORWARD -> -300 // Slide out to left
                    NavigationDirection.BACKWARD -> 300 // Slide out to right
                    NavigationDirection.UP -> 0 // No horizontal slide for vertical navigation
                    NavigationDirection.DOWN -> 0 // No horizontal slide for vertical navigation
                }
            },
            animationSpec = tween(AnimationUtils.Duration.STANDARD, easing = AnimationUtils.Easing.EMPHASIZED)
        ) + fadeOut(
            animationSpec = tween(AnimationUtils.Duration.STANDARD)
        )
    
    /**
     * Vertical sliding transitions for secondary screens
     */
    private fun secondaryScreenTransition(direction: NavigationDirection): ContentTransform = 
        slideInVertically(
            initialOffsetY = { fullHeight -> 
                if (direction == NavigationDirection.FORWARD) fullHeight else -fullHeight
            },
            animationSpec = tween(AnimationUtils.Duration.STANDARD, easing = AnimationUtils.Easing.DECELERATE)
        ) + fadeIn() togetherWith slideOutVertically(
            targetOffsetY = { fullHeight -> 
                if (direction == NavigationDirection.FORWARD) -fullHeight else fullHeight
            },
            animationSpec = tween(AnimationUtils.Duration.STANDARD, easing = AnimationUtils.Easing.ACCELERATE)
        ) + fadeOut()
    
    /**
     * Apply the appropriate transition based on the navigation parameters.
     */
    @Composable
    fun AnimatedScreenContainer(
        currentScreen: String,
        targetScreen: String,
        direction: NavigationDirection = NavigationDirection.FORWARD,
        type: ScreenType = ScreenType.PRIMARY,
        content: @Composable (String) -> Unit
    ) {
        // AnimatedContent is keyed on currentScreen only. Each time it changes, transitionSpec is
        // evaluated and content is called with both the old and the new name while they animate.
        // The type and direction values of that recomposition pick the animation, so they must
        // change no later than the screen does.
        AnimatedContent(
            targetState = currentScreen,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                when (type) {
                    ScreenType.PRIMARY -> primaryScreenTransition(direction)
                    // Only FORWARD makes the new screen enter from below, starting at its full
                    // height (e.g. 2000 px), while the old one leaves upward. BACKWARD, UP and
                    // DOWN all take the reverse.
                    ScreenType.SECONDARY -> secondaryScreenTransition(direction)
                    // The new screen grows from 80% scale over STANDARD while the old one shrinks
                    // to 80% over the SHORT duration, both with fades.
                    ScreenType.MODAL -> modalScreenTransition()
                    ScreenType.OVERLAY -> overlayScreenTransition()
                }
            }
        ) { screenName ->
            content(screenName)
        }
    }
}
