/*
 * Wraps the optimized share dialog body in a Material 3 Card. Every state holder and callback
 * passes straight through to the content composable without being read here, so all loading,
 * suggestion, format, preview and platform state lives in the caller's MutableState objects.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import online.dortetor.transcriber.sharing.AppInfo
import online.dortetor.transcriber.sharing.FormattedContent
import online.dortetor.transcriber.sharing.PlatformType
import online.dortetor.transcriber.sharing.ShareHelper

/**
 * Card container of the share dialog: 95% of the available width and
 * 80% of the available height, with rounded corners.
 */
@Composable
internal fun OptimizedShareDialogCard(
    modifier: Modifier,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    shareHelper: ShareHelper,
    content: String,
    title: String,
    isLoading: MutableState<Boolean>,
    suggestedApps: MutableState<List<AppInfo>>,
    selectedFormatType: MutableState<String>,
    previewContent: MutableState<FormattedContent?>,
    showPreview: MutableState<Boolean>,
    availablePlatforms: MutableState<Map<PlatformType, List<AppInfo>>>
) {
    // The size fractions come after the caller's modifier, so they apply to whatever constraints
    // that modifier leaves; for example, a 400dp wide space gives a 380dp card.
    Card(
        modifier = modifier
            .fillMaxWidth(0.95f)
            .fillMaxHeight(0.8f),
        shape = RoundedCornerShape(16.dp)
    ) {
        // The Card's content lambda runs in a ColumnScope, which is the receiver this extension
        // function needs.
        OptimizedShareDialogCardContent(
            onDismiss,
            scope,
            shareHelper,
            content,
            title,
            isLoading,
            suggestedApps,
            selectedFormatType,
            previewContent,
            showPreview,
            availablePlatforms
        )
    }
}
