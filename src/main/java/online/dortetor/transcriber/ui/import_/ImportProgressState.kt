package online.dortetor.transcriber.ui.import_

/**
 * Represents the current progress state of import operations
 */
data class ImportProgressState(
    val stage: ImportStage = ImportStage.LOADING_FILE,
    val progress: Float = 0f,
    val message: String = "Starting...",
    val estimatedTimeRemaining: String? = null,
    val errorMessage: String? = null
)
