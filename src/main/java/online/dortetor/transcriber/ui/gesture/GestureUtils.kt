package online.dortetor.transcriber.ui.gesture

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import online.dortetor.transcriber.analytics.AnalyticsManager

/**
 * Gesture helpers shared by the screens.
 */
object GestureUtils {

    /**
     * Reports each tap on the element to [analyticsManager] without consuming it, so the element's
     * own click handling still runs. [name] reads "Screen:Part:Element"; its first part is the
     * screen name and the whole name the element id. Nothing is reported without a manager.
     */
    fun Modifier.tapInterception(
        name: String,
        analyticsManager: AnalyticsManager?,
        deviceInfo: String?
    ): Modifier = if (analyticsManager == null) this else pointerInput(name, analyticsManager, deviceInfo) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            analyticsManager.logTapInteraction(
                tapX = down.position.x,
                tapY = down.position.y,
                screenName = name.substringBefore(':'),
                timestamp = System.currentTimeMillis(),
                deviceInfo = deviceInfo,
                elementId = name
            )
        }
    }
}
