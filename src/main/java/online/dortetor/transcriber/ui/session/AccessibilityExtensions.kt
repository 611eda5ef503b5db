/*
 * Adds Modifier extensions for accessibility: a content description for screen readers, a minimum
 * 44dp touch target, and a tap handler that vibrates before running its callback. On a tap, the
 * handler calls performHapticFeedback, which picks the vibrator service by API level and turns the
 * strength into a one-shot vibration length.
 */
package online.dortetor.transcriber.ui.session

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Extension functions for improved accessibility
 */

/**
 * Add contentDescription to any composable for screen readers
 */
fun Modifier.accessibilityDescription(description: String): Modifier {
    // With mergeDescendants = false, child semantics are not folded into this node, so the
    // description labels only this element.
    return this.semantics(mergeDescendants = false) {
        this.contentDescription = description
    }
}

/**
 * Ensure touch target is at least 44x44dp
 */
fun Modifier.accessibleTouchTarget(): Modifier {
    // This only raises the minimum size, so larger content keeps its own measured size.
    return this.defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)
}

/**
 * Add haptic feedback on tap
 */
@Composable
fun Modifier.hapticFeedback(
    onTap: () -> Unit,
    strength: HapticStrength = HapticStrength.MEDIUM
): Modifier {
    val context = LocalContext.current
    // The tap detector starts once under key Unit, so rememberUpdatedState lets it read the latest
    // callback and strength without restarting the gesture detection.
    val currentOnTap = rememberUpdatedState(onTap)
    val currentStrength = rememberUpdatedState(strength)
    
    return this.pointerInput(Unit) {
        detectTapGestures(
            onTap = {
                // Trigger haptic feedback
                performHapticFeedback(context, currentStrength.value)
                currentOnTap.value()
            }
        )
    }
}

/**
 * Perform haptic feedback based on strength
 */
private fun performHapticFeedback(context: Context, strength: HapticStrength) {
    // From API 31 (S) the vibrator comes from VibratorManager; older levels use the deprecated
    // VIBRATOR_SERVICE.
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
        vibratorManager.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
    
    val effect = when (strength) {
        // Lengths are in milliseconds: LIGHT 50, MEDIUM 100, STRONG 200, each at the device
        // default amplitude.
        HapticStrength.LIGHT -> VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
        HapticStrength.MEDIUM -> VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE)
        HapticStrength.STRONG -> VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)
    }
    
    vibrator.vibrate(effect)
}
