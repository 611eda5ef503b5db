/*
 * Holds an outcome as either Success with a value or Error with a message and optional cause.
 * onSuccess and onError run their callback only for the matching case and return the same
 * instance, so calls can be chained.
 */
package online.dortetor.transcriber.transcription

/**
 * Sealed class для результатов транскрипции
 */
sealed class TranscriptionResult<out T> {
    data class Success<T>(val data: T) : TranscriptionResult<T>()
    data class Error(val message: String, val throwable: Throwable? = null) : TranscriptionResult<Nothing>()
    
    fun onSuccess(action: (T) -> Unit): TranscriptionResult<T> {
        if (this is Success) action(data)
        return this
    }
    
    fun onError(action: (String, Throwable?) -> Unit): TranscriptionResult<T> {
        if (this is Error) action(message, throwable)
        return this
    }
    
    /**
     * Error passes through unchanged, which type-checks because it extends
     * TranscriptionResult<Nothing>.
     */
    fun <R> map(transform: (T) -> R): TranscriptionResult<R> = when (this) {
        is Success -> Success(transform(data))
        is Error -> this
    }
}
