/*
 * Holds a welcome message and a loading flag as Compose state, exposing read-only views so the UI
 * only reads them while changes go through the two setters, each logging the new value with Timber
 * before assigning it.
 */
package online.dortetor.transcriber.presentation.viewmodel

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import timber.log.Timber

class MainViewModel : ViewModel() {

    private val _welcomeMessage = mutableStateOf("Welcome to the future of transcription")
    val welcomeMessage: State<String> = _welcomeMessage

    private val _isLoading = mutableStateOf(false)
    val isLoading: State<Boolean> = _isLoading

    init {
        Timber.d("MainViewModel initialized")
    }

    override fun onCleared() {
        super.onCleared()
        Timber.d("MainViewModel cleared")
    }

    fun setLoading(loading: Boolean) {
        Timber.d("Loading state changed: $loading")
        // Assigning the value notifies Compose readers of isLoading, so dependent UI recomposes.
        _isLoading.value = loading
    }

    fun updateWelcomeMessage(message: String) {
        Timber.d("Welcome message updated: $message")
        _welcomeMessage.value = message
    }
}
