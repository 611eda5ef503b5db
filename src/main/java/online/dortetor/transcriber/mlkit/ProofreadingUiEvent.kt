/*
 * Describes proofreading states for the UI: model download start, progress and completion, then
 * inference start and completion with a suggestion count, or an error whose type defaults to
 * GENERIC.
 */
package online.dortetor.transcriber.mlkit

/**
 * Represents UI events during proofreading operations.
 */
sealed class ProofreadingUiEvent {
    data class ModelDownloadStarted(val bytesToDownload: Long) : ProofreadingUiEvent()
    data class ModelDownloadProgress(val bytesDownloaded: Long) : ProofreadingUiEvent()
    object ModelDownloadCompleted : ProofreadingUiEvent()
    object InferenceStarted : ProofreadingUiEvent()
    data class InferenceCompleted(val suggestionsCount: Int) : ProofreadingUiEvent()
    data class Error(val message: String, val type: ErrorType = ErrorType.GENERIC) : ProofreadingUiEvent()
}
