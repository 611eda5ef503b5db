/*
 * Shared Float animation specs for session UI elements: tweens of 200, 400 and 600 ms, a bouncy
 * spring for entries and a 250 ms exit tween.
 */
package online.dortetor.transcriber.ui.session

import androidx.compose.animation.core.EaseInBack
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * Animation specifications for different UI elements
 */
object SessionAnimationSpecs {
    val fastTransition = tween<Float>(
        durationMillis = 200,
        easing = EaseInOut
    )

    val mediumTransition = tween<Float>(
        durationMillis = 400,
        easing = EaseInOutCubic
    )

    /**
     * EaseOutBack overshoots the target value near the end before settling back.
     */
    val slowTransition = tween<Float>(
        durationMillis = 600,
        easing = EaseOutBack
    )

    /**
     * A spring has no fixed duration and runs until it settles. Medium-bouncy damping overshoots
     * the target a few times.
     */
    val bounceEnter = spring<Float>(
        dampingRatio = Spring.DampingRatioMediumBouncy,
        stiffness = Spring.StiffnessMedium
    )

    /**
     * EaseInBack first moves slightly away from the target before accelerating toward it.
     */
    val smoothExit = tween<Float>(
        durationMillis = 250,
        easing = EaseInBack
    )
}
