/*
 * Lists the recording failures the audio layer can report. Each pairs a technical message for logs
 * with text meant for the user and a recoverability flag. Every case is a singleton object except
 * UnknownError, which wraps the caught Throwable so its details can be shown later.
 */
package online.dortetor.transcriber.audio

/**
 * Each subtype declared here passes isRecoverable = true, so the false default applies only to a
 * subtype that leaves it out.
 */
sealed class AudioError(
    val message: String,
    val userMessage: String,
    val isRecoverable: Boolean = false
) {
    object PermissionDenied : AudioError(
        message = "Audio recording permission not granted",
        userMessage = "Please grant microphone permission to record audio",
        isRecoverable = true
    )

    object MicrophoneUnavailable : AudioError(
        message = "Microphone is not available or in use by another app",
        userMessage = "Microphone is currently in use. Please close other apps and try again",
        isRecoverable = true
    )

    object AudioFocusLost : AudioError(
        message = "Audio focus lost during recording",
        userMessage = "Recording interrupted by another audio app",
        isRecoverable = true
    )

    object InsufficientStorage : AudioError(
        message = "Not enough storage space for audio recording",
        userMessage = "Not enough storage space. Please free up space and try again",
        isRecoverable = true
    )

    object InitializationFailed : AudioError(
        message = "Failed to initialize audio recorder",
        userMessage = "Unable to start recording. Please check your device's microphone",
        isRecoverable = true
    )

    object RecordingFailed : AudioError(
        message = "Audio recording failed during operation",
        userMessage = "Recording failed. Please try again",
        isRecoverable = true
    )

    object ProcessingFailed : AudioError(
        message = "Audio processing failed",
        userMessage = "Failed to process audio. Please try again",
        isRecoverable = true
    )

    /**
     * A throwable without a message renders as "Unknown error: null". As a data class, two
     * instances are equal when they wrap equal throwables.
     */
    data class UnknownError(val throwable: Throwable) : AudioError(
        message = "Unknown error: ${throwable.message}",
        userMessage = "An unexpected error occurred. Please try again",
        isRecoverable = true
    )
}
