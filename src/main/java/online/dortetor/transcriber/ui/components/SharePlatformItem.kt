package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.sharing.AppInfo
import online.dortetor.transcriber.sharing.PlatformType
import online.dortetor.transcriber.sharing.ShareHelper

/**
 * Adds one section per platform that has apps, showing at most five of them.
 * Clicking an app shares the content to that app in the selected format.
 */
internal fun LazyListScope.sharePlatformItems(
    groups: List<Map.Entry<PlatformType, List<AppInfo>>>,
    scope: CoroutineScope,
    shareHelper: ShareHelper,
    content: String,
    title: String,
    onDismiss: () -> Unit,
    selectedFormatType: MutableState<String>
) {
    items(groups) { entry ->
        val platform = entry.key
        val apps = entry.value
        // An empty platform still takes one lazy-list slot but draws nothing.
        if (apps.isNotEmpty()) {
            // Only the first five apps, in list order, are shown; any others cannot be picked from
            // this section.
            PlatformAppsSection(
                platform,
                apps.take(5),
                { app: AppInfo ->
                    scope.launch {
                        // The format is read when the app is tapped, so the latest selection
                        // applies. Error messages are dropped, and the share stops if the scope
                        // is cancelled.
                        shareHelper.shareWithOptimization(
                            content = content,
                            title = title,
                            targetPackage = app.packageName,
                            formatType = selectedFormatType.value,
                            onSuccess = { onDismiss() },
                            onError = { _ -> }
                        )
                    }
                }
            )
        }
    }
}
