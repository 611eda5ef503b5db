/*
 * Keeps the view model's active model in step with settings: each emitted AppSettings is turned
 * into a model and written into the UI state, and errors are logged instead of thrown.
 */
package online.dortetor.transcriber.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import online.dortetor.transcriber.data.entity.AvailableModels
import online.dortetor.transcriber.ui.settings.AppSettings
import timber.log.Timber

internal class ActiveModelCollector(private val viewModel: AudioRecordingViewModel) : FlowCollector<AppSettings> {
    override suspend fun emit(settings: AppSettings) {
        try {
            // A name that getModelByName does not resolve falls back to the default model.
            val activeModel = AvailableModels.getModelByName(settings.selectedModelName) 
                ?: AvailableModels.getDefaultModel()
            viewModel._uiState.update {
                it.copy(activeModel = activeModel)
            }
            Timber.d("Active model updated from settings: ${activeModel.displayName}")
        } catch (e: Exception) {
            Timber.e(e, "Failed to update active model from settings")
        }
    }
}
