/*
 * Carries one stage's progress, message and optional details or duration.
 */
package online.dortetor.transcriber.ui.import_

data class ImportProgressUpdate(
    val stage: ImportStage,
    val stageProgress: Float,
    val message: String,
    val details: String? = null,
    val durationMs: Long? = null
)
