/*
 * Holds a snapshot of one model download, with helpers that read its status and turn the fraction
 * into a whole percent.
 */
package online.dortetor.transcriber.data.entity

data class ModelDownloadProgress(
    val modelName: String,
    val status: ModelDownloadStatus,
    val progress: Float = 0f,        // 0.0f to 1.0f
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val error: String? = null
) {
    /**
     * Truncates toward zero, so a progress of 0.999f gives 99, not 100.
     */
    fun getProgressPercentage(): Int = (progress * 100).toInt()
    fun isCompleted(): Boolean = status == ModelDownloadStatus.DOWNLOADED
    val hasFailed: Boolean
        get() = status == ModelDownloadStatus.FAILED
    fun isInProgress(): Boolean = status == ModelDownloadStatus.DOWNLOADING || status == ModelDownloadStatus.VALIDATING
}
