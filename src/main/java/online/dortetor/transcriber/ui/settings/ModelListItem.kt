/*
 * Adapts a model list into indexed item content for a lazy list. Each card's selection, progress
 * and download state comes from the current ui state, matched by model name. Reading uiState.value
 * during composition makes the item recompose when that state changes.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import online.dortetor.transcriber.data.entity.WhisperModel

// Renders one model card of the list with its selection, download and delete actions.
internal class ModelListItem(
    private val items: List<WhisperModel>,
    private val viewModel: WorkingModelSelectionViewModel,
    private val uiState: State<ModelSelectionUiState>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items, or this lookup throws.
        val model = items[index]
        val isSelected = model.name == uiState.value.selectedModelName
        // This is null when the map holds no progress for this model name.
        val downloadProgress = uiState.value.downloadProgress[model.name]
        val isDownloaded = uiState.value.downloadedModels.contains(model.name)
        // Each callback is keyed on viewModel and model, so it stays the same across
        // recompositions and is rebuilt only when either one changes.
        val onSelectModel = remember(viewModel, model) {
            { viewModel.selectModel(model) }
        }
        val onDownloadModel = remember(viewModel, model) {
            { viewModel.downloadModel(model) }
        }
        val onDeleteModel = remember(viewModel, model) {
            { viewModel.deleteModel(model) }
        }
        WorkingModelCard(
            model = model,
            isSelected = isSelected,
            downloadProgress = downloadProgress,
            isDownloaded = isDownloaded,
            onSelect = onSelectModel,
            onDownload = onDownloadModel,
            onDelete = onDeleteModel
        )
    }
}
