package online.dortetor.transcriber

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.analytics.NavigationAnalytics

/**
 * Logs the navigation session exit event when the effect is disposed.
 */
internal class NavigationSessionExit(
    private val navigationAnalytics: NavigationAnalytics,
    private val currentScreenState: MutableState<Screen>
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at dispose time, so the last screen shown is logged, not the first.
        navigationAnalytics.logSessionExit(currentScreenState.value.toString())
    }
}
