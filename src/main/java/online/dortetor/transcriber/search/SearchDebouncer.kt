/*
 * Runs a suspend action only after `delay` milliseconds pass with no newer request, by cancelling
 * any pending job before launching the next one in the given scope.
 */
package online.dortetor.transcriber.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Debounces search input
 */
class SearchDebouncer(
    private val delay: Long = 300L,
    private val coroutineScope: CoroutineScope
) {
    private var debounceJob: Job? = null
    
    fun debounce(action: suspend () -> Unit) {
        debounceJob?.cancel()
        debounceJob = coroutineScope.launch {
            delay(delay)
            action()
        }
    }
    
    /**
     * Drops the pending action, if one is waiting.
     */
    fun cancel() {
        debounceJob?.cancel()
    }
}
