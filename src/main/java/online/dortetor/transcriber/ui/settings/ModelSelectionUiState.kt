/*
 * Immutable state for model selection; the defaults describe a screen that is still loading, with
 * only "tiny" counted as downloaded.
 */
package online.dortetor.transcriber.ui.settings

import online.dortetor.transcriber.data.entity.ModelDownloadProgress

data class ModelSelectionUiState(
    val isLoading: Boolean = true,
    val selectedModelName: String = "",
    val downloadedModels: Set<String> = setOf("tiny"),
    val downloadProgress: Map<String, ModelDownloadProgress> = emptyMap(),
    val error: String? = null
)
