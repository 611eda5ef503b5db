/*
 * Lazy-list item that lists the suggested apps. Picking an app launches a coroutine that shares
 * content and title to that app's package through ShareHelper, then dismisses on success.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.sharing.AppInfo
import online.dortetor.transcriber.sharing.ShareHelper

@Composable
internal fun LazyItemScope.SuggestedAppsItem(
    scope: CoroutineScope,
    shareHelper: ShareHelper,
    content: String,
    title: String,
    onDismiss: () -> Unit,
    suggestedAppsState: MutableState<List<AppInfo>>,
    selectedFormatTypeState: MutableState<String>
) {
    val suggestedApps = suggestedAppsState.value

    SuggestedAppsSection(
        suggestedApps = suggestedApps,
        onAppSelected = { app ->
            scope.launch {
                // selectedFormatTypeState is read when the app is tapped, so the latest selected
                // format is used. The empty onError means a failure skips onDismiss and reports
                // nothing.
                shareHelper.shareWithOptimization(
                    content = content,
                    title = title,
                    targetPackage = app.packageName,
                    formatType = selectedFormatTypeState.value,
                    onSuccess = { onDismiss() },
                    onError = { }
                )
            }
        }
    )
}
