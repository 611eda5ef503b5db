package online.dortetor.transcriber.streaming

import timber.log.Timber

/** Runs one database call, reporting any failure and yielding null instead of throwing. */
internal class DbCall<T>(private val block: () -> T) {
    /**
     * Any Throwable is logged and becomes null, indistinguishable from block returning null.
     */
    fun call(): T? = runCatching(block).onFailure { Timber.e(it, "STREAMING: database call failed") }.getOrNull()
}
