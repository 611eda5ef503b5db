/*
 * Holds one process-wide transcription-loading flag: the show and hide methods set it, and
 * observers collect the read-only flow.
 */
package online.dortetor.transcriber.ui.global

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Global loading state manager for showing transcription loading indicators
 */
object GlobalLoadingState {
    
    private val _isTranscriptionLoading = MutableStateFlow(false)
    val isTranscriptionLoading: StateFlow<Boolean> = _isTranscriptionLoading.asStateFlow()
    
    fun showTranscriptionLoading() {
        _isTranscriptionLoading.value = true
    }
    
    fun hideTranscriptionLoading() {
        _isTranscriptionLoading.value = false
    }
    
    /**
     * Reads the value once without subscribing; repeated show calls leave it true until a single
     * hide call.
     */
    fun isLoading(): Boolean = _isTranscriptionLoading.value
}
