package online.dortetor.transcriber.video.model

/**
 * Represents the result of a video import operation
 */
sealed class VideoImportResult<out T> {
    data class Success<out T>(val data: T) : VideoImportResult<T>()
    /**
     * Typed as Nothing so that, through out T, it fits any VideoImportResult<T>.
     */
    data class Error(val message: String, val throwable: Throwable? = null) : VideoImportResult<Nothing>()
    data class Progress(val progress: VideoImportProgress) : VideoImportResult<Nothing>()
}
