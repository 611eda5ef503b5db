/*
 * Renders one WhisperModel as a card plus a details dialog, and keeps only whether that dialog is
 * open. Selection, download and delete are reported to the caller through callbacks. The card's
 * look follows isSelected, and the card is tappable only once isDownloaded is true. Its middle
 * part switches between a download button and DownloadProgressIndicator based on isDownloaded and
 * downloadProgress. DownloadProgressIndicator in turn shows either a progress bar or an error with
 * a retry button, depending on hasFailed.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.data.entity.ModelDownloadProgress
import online.dortetor.transcriber.data.entity.WhisperModel

/**
 * One model in the model list: name, badges, size and description; tapping a downloaded model
 * selects it, others show the download button (or the progress while downloading).
 */
@Composable
fun WorkingModelCard(
    model: WhisperModel,
    isSelected: Boolean,
    downloadProgress: ModelDownloadProgress?,
    isDownloaded: Boolean,
    onSelect: () -> Unit,
    onDownload: () -> Unit,
    onDelete: () -> Unit
) {
    // A per-card dialog flag. remember has no key here, so the flag survives if the same card slot
    // is later given a different model.
    var showDetails by remember { mutableStateOf(false) }
    // Taps select only downloaded models; for the others, clickable is disabled, so onSelect never
    // fires. Selected cards get a 2dp primary border and the primaryContainer colour.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(enabled = isDownloaded, onClick = onSelect),
        border = if (isSelected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainer
        )
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The name takes weight 1f, so the badges and the check icon stay at the row's end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = model.displayName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                if (model.isRecommended) {
                    Surface(color = MaterialTheme.colorScheme.primary, shape = RoundedCornerShape(8.dp), content = lambda5)
                    Spacer(Modifier.width(4.dp))
                }
                if (model.isDefault) {
                    Surface(
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        shape = RoundedCornerShape(8.dp),
                        content = ComposableSingletonsModelCardKt1.lambda1
                    )
                }
                // Selected models show a check icon described as "Active model" for screen
                // readers.
                if (isSelected) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Default.CheckCircle, contentDescription = "Active model", tint = MaterialTheme.colorScheme.primary)
                }
            }
            Text(
                text = "${model.sizeFormatted} • ${model.accuracyLevel.displayName}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(text = model.description, style = MaterialTheme.typography.bodyMedium)

            // The three cases: not downloaded with progress shows the indicator, whose retry
            // reuses onDownload; not downloaded without progress shows the download button;
            // downloaded shows neither, even if a progress object is still passed in.
            if (downloadProgress != null && !isDownloaded) {
                DownloadProgressIndicator(progress = downloadProgress, onRetry = onDownload)
            } else if (!isDownloaded) {
                Button(onClick = onDownload, content = lambda7)
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { showDetails = true }, content = ComposableSingletonsModelCardKt2.lambda1)
                Spacer(Modifier.weight(1f))
                // Delete is offered only for downloaded models that are not the default one, so
                // the default model cannot be removed from this card.
                if (isDownloaded && !model.isDefault) {
                    TextButton(onClick = onDelete, content = ComposableSingletonsModelCardKt3.lambda1)
                }
            }
        }
    }

    if (showDetails) {
        AlertDialog(
            onDismissRequest = { showDetails = false },
            title = { Text(model.displayName) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(model.description)
                    Text("Size: ${model.sizeFormatted}")
                    // Speed prefers measuredSpeed; when it is null, the performance level's enum
                    // name is shown in lower case.
                    Text("Speed: ${model.measuredSpeed ?: model.performanceLevel.name.lowercase()}")
                    Text("Accuracy: ${model.accuracyLevel.displayName}")
                    Text("Memory: up to ${model.maxRamMB} MB")
                    // The languages line appears only when languageOptimization is non-null.
                    model.languageOptimization?.let { Text("Languages: $it") }
                }
            },
            confirmButton = { TextButton(onClick = { showDetails = false }) { Text("OK") } }
        )
    }
}

/**
 * Download state of one model: a progress bar while downloading, and the error with a retry
 * button once the download has failed.
 */
@Composable
fun DownloadProgressIndicator(progress: ModelDownloadProgress, onRetry: () -> Unit) {
    // Failure wins over progress: a failed download shows the error text, or "Download failed"
    // when error is null, plus a retry button that calls onRetry.
    if (progress.hasFailed) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = progress.error ?: "Download failed",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onRetry, content = ComposableSingletonsDownloadProgressIndicatorKt.lambda_2)
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Progress is passed as a lambda, so the value is read when the bar draws.
            // LinearProgressIndicator expects a value from 0f to 1f, while the label below shows
            // getProgressPercentage.
            LinearProgressIndicator(progress = { progress.progress }, modifier = Modifier.fillMaxWidth())
            Text(
                text = "Downloading… ${progress.getProgressPercentage()}%",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
