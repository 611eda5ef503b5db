package online.dortetor.transcriber.analytics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Logs one screen view each time a screen enters the composition.
 */
@Composable
fun TrackScreenView(
    screenName: String,
    screenClass: String,
    screenType: String,
    analyticsManager: AnalyticsManager,
) {
    LaunchedEffect(screenName) {
        NavigationAnalytics.getInstance(analyticsManager)
            .logScreenView(screenName, screenClass = screenClass, screenCategory = screenType)
    }
}
