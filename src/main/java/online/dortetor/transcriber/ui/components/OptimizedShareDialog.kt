/*
 * Builds a full-width share dialog whose state lives in OptimizedShareDialog and is handed to
 * OptimizedShareDialogCard as MutableState objects, so the card can both read and write it. When
 * the dialog opens or the content changes, a launched effect fetches ranked app suggestions and
 * then the installed apps grouped by PlatformType, and sets isLoading around that work. The
 * internal composables below are stateless pieces of such a dialog: header, suggested and
 * per-platform app chips, format chips, preview card and the Cancel/Share row. Apart from scroll
 * positions they keep no data of their own, and they report taps through callbacks.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.sharing.AppInfo
import online.dortetor.transcriber.sharing.ContentFormatterFactory
import online.dortetor.transcriber.sharing.FormattedContent
import online.dortetor.transcriber.sharing.PlatformType
import online.dortetor.transcriber.sharing.ShareHelper

/**
 * "Share with Optimization" dialog: owns the states of OptimizedShareDialogCard and loads the
 * suggested apps and the installed apps by platform. An empty format type means the formatter is
 * picked from the detected content type.
 */
@Composable
fun OptimizedShareDialog(
    content: String,
    title: String,
    shareHelper: ShareHelper,
    onDismiss: () -> Unit
) {
    // Scope for the card's click handlers; it is tied to this composable, so work launched in it
    // is cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Starts true; the effect below sets it to false only after both lookups have returned.
    val isLoading = remember { mutableStateOf(true) }
    val suggestedApps = remember { mutableStateOf<List<AppInfo>>(emptyList()) }
    // Holds a formatter type key; FormatSelectionSection offers the empty key plus each
    // ContentFormatterFactory type.
    val selectedFormatType = remember { mutableStateOf("") }
    // Null until a preview is set; visibility is tracked separately in showPreview, so whoever
    // writes one of the two must keep the other in step.
    val previewContent = remember { mutableStateOf<FormattedContent?>(null) }
    val showPreview = remember { mutableStateOf(false) }
    // Installed share targets grouped by platform; this stays empty until the IO lookup returns.
    val availablePlatforms = remember { mutableStateOf<Map<PlatformType, List<AppInfo>>>(emptyMap()) }

    // Keyed on content, so a new content string cancels an unfinished lookup and starts again. The
    // remembered states are not reset, so the previous suggestions stay in place while isLoading
    // is true again.
    LaunchedEffect(content) {
        isLoading.value = true
        // Ranked by SmartSharingService (share history, content type) when the helper has a history
        suggestedApps.value = shareHelper.getSmartSuggestions(content).map { it.appInfo }
        // The platform lookup is moved to the IO dispatcher. Suggestions are awaited first, so
        // loading ends only after both results are stored.
        availablePlatforms.value = withContext(Dispatchers.IO) { shareHelper.getAvailablePlatforms() }
        isLoading.value = false
    }

    // usePlatformDefaultWidth = false removes the platform's default dialog width limit, so the
    // card's own layout decides its width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Arguments are positional, so their order must match OptimizedShareDialogCard's parameter
        // list. The MutableState objects themselves are passed, not their values, so the card's
        // writes reach this composable's state.
        OptimizedShareDialogCard(
            Modifier,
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

@Composable
internal fun ShareDialogHeader(title: String, onDismiss: () -> Unit) {
    // The title takes weight 1f, so it fills the free width and pushes the close button to the
    // row's end; a long title wraps instead of displacing the button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f)
        )
        // Closing calls onDismiss, the same callback the Dialog uses for outside taps and back
        // presses.
        IconButton(onClick = onDismiss) {
            Icon(Icons.Default.Close, contentDescription = "Close")
        }
    }
}

@Composable
internal fun ShareDialogActions(onShare: () -> Unit, onDismiss: () -> Unit) {
    // The buttons are packed at the end with 8dp between them. Cancel only calls onDismiss and
    // Share only calls onShare, so closing the dialog after sharing is up to the caller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
    ) {
        TextButton(onClick = onDismiss) { Text("Cancel") }
        Button(onClick = onShare) { Text("Share") }
    }
}

@Composable
internal fun SuggestedAppsSection(suggestedApps: List<AppInfo>, onAppSelected: (AppInfo) -> Unit) {
    // A section title above a sideways-scrolling chip row; an empty list shows only the title.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Suggested Apps", style = MaterialTheme.typography.titleSmall)
        AppChipsRow(suggestedApps, onAppSelected)
    }
}

@Composable
internal fun PlatformAppsSection(platform: PlatformType, apps: List<AppInfo>, onAppClick: (AppInfo) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Turns the enum name into a heading. For example, a name such as VIDEO_CALL becomes
        // "video call" and then "Video call".
        Text(
            text = platform.name.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() },
            style = MaterialTheme.typography.titleSmall
        )
        AppChipsRow(apps, onAppClick)
    }
}

@Composable
private fun AppChipsRow(apps: List<AppInfo>, onAppClick: (AppInfo) -> Unit) {
    // Chip row shared by both app sections. It scrolls sideways so every app stays on one line,
    // and each chip passes its own AppInfo to the callback.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        apps.forEach { app ->
            AssistChip(onClick = { onAppClick(app) }, label = { Text(app.appName) })
        }
    }
}

/**
 * Format chips: "Auto" (empty type, picked from the content) and each formatter of
 * ContentFormatterFactory, plus the preview toggle.
 */
@Composable
internal fun FormatSelectionSection(
    selectedFormatType: String,
    onFormatSelected: (String) -> Unit,
    onTogglePreview: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The label takes the free width and the Preview button sits at the end; the button only
        // calls onTogglePreview and does not build the preview itself.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Format",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onTogglePreview) { Text("Preview") }
        }
        // Chips are the empty key followed by each formatter's first pair element. For example,
        // with types "a" and "b" the chips read Auto, a, b. Only the chip equal to
        // selectedFormatType is highlighted, so an unknown key highlights none.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            (listOf("") + ContentFormatterFactory.getAllFormatters().map { it.first }).forEach { formatType ->
                FilterChip(
                    selected = formatType == selectedFormatType,
                    onClick = { onFormatSelected(formatType) },
                    label = { Text(formatType.ifEmpty { "Auto" }) }
                )
            }
        }
    }
}

@Composable
internal fun PreviewSection(preview: FormattedContent, onDismiss: () -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The header line joins format type, character count and estimated read time with
            // middle dots; the close button calls onDismiss.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "${preview.formatType} · ${preview.characterCount} chars · ${preview.estimatedReadTime}",
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Close preview")
                }
            }
            // The full formatted text is shown without a line limit, so a long preview makes the
            // card as tall as its text.
            Text(preview.text, style = MaterialTheme.typography.bodySmall)
        }
    }
}
