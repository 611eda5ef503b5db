/*
 * Holds an outcome as a Success with data or an Error with a message and optional Throwable;
 * onSuccess and onError hand back the same instance, so calls can be chained.
 */
package online.dortetor.transcriber.mlkit

/**
 * Safe result wrapper for MLKit operations
 */
sealed class MLKitResult<out T> {
    
    data class Success<T>(val data: T) : MLKitResult<T>()
    
    data class Error(
        val message: String,
        val throwable: Throwable? = null
    ) : MLKitResult<Nothing>()
    
    // Convenience methods
    fun onSuccess(action: (T) -> Unit): MLKitResult<T> {
        if (this is Success) action(data)
        return this
    }
    
    fun onError(action: (String, Throwable?) -> Unit): MLKitResult<T> {
        if (this is Error) action(message, throwable)
        return this
    }
    
    fun <R> map(transform: (T) -> R): MLKitResult<R> {
        // An Error passes through without calling transform, and because Error extends
        // MLKitResult<Nothing> it still fits MLKitResult<R>.
        return when (this) {
            is Success -> Success(transform(data))
            is Error -> this
        }
    }
}
