/*
 * Turns an AudioError into an AudioErrorResult with a retry callback and a hint, and separately
 * inspects the device to build an AudioDiagnosis. Both paths share private probes for the
 * microphone feature, headset inputs and free space in the cache directory. The probes read live
 * system state on every call, and nothing is kept between calls except the Context.
 */
package online.dortetor.transcriber.audio

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import timber.log.Timber

class AudioErrorHandler(
    private val context: Context
) {
    /**
     * Logs the technical message, not userMessage, then picks a hint by error type. The when is an
     * exhaustive expression over the sealed class, so a new subtype won't compile without a
     * branch. Every branch sets canRetry to true and passes onRetry through, so retryAction can be
     * null while canRetry is true.
     */
    fun handleError(error: AudioError, onRetry: (() -> Unit)? = null): AudioErrorResult {
        Timber.e("Audio error: ${error.message}")

        return when (error) {
            is AudioError.PermissionDenied -> {
                AudioErrorResult(
                    error = error,
                    canRetry = true,
                    retryAction = onRetry,
                    additionalInfo = "Tap 'Allow' when prompted for microphone access"
                )
            }
            is AudioError.MicrophoneUnavailable -> {
                // The hint follows headset state at call time: an attached wired or Bluetooth SCO
                // input suggests the built-in microphone.
                AudioErrorResult(
                    error = error,
                    canRetry = true,
                    retryAction = onRetry,
                    additionalInfo = if (isHeadsetConnected()) {
                        "Try using your device's built-in microphone instead"
                    } else {
                        "Make sure no other apps are using the microphone"
                    }
                )
            }
            is AudioError.InsufficientStorage -> {
                val availableSpace = getAvailableStorage()
                AudioErrorResult(
                    error = error,
                    canRetry = true,
                    retryAction = onRetry,
                    additionalInfo = "Available space: ${formatBytes(availableSpace)}"
                )
            }
            is AudioError.AudioFocusLost -> {
                AudioErrorResult(
                    error = error,
                    canRetry = true,
                    retryAction = onRetry,
                    additionalInfo = "Close music or video apps and try again"
                )
            }
            is AudioError.InitializationFailed -> {
                AudioErrorResult(
                    error = error,
                    canRetry = true,
                    retryAction = onRetry,
                    additionalInfo = "Try restarting the app or device if the problem persists"
                )
            }
            is AudioError.RecordingFailed -> {
                AudioErrorResult(
                    error = error,
                    canRetry = true,
                    retryAction = onRetry,
                    additionalInfo = "Check that your microphone is working properly"
                )
            }
            is AudioError.ProcessingFailed -> {
                AudioErrorResult(
                    error = error,
                    canRetry = true,
                    retryAction = onRetry,
                    additionalInfo = "The audio file may be corrupted"
                )
            }
            is AudioError.UnknownError -> {
                // If localizedMessage is null, the hint reads "Error details: null".
                AudioErrorResult(
                    error = error,
                    canRetry = true,
                    retryAction = onRetry,
                    additionalInfo = "Error details: ${error.throwable.localizedMessage}"
                )
            }
        }
    }

    /**
     * Reports only whether the device declares a microphone feature, not whether it is free; a
     * null package manager counts as no microphone.
     */
    private fun isMicrophoneAvailable(): Boolean {
        return context.packageManager?.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) ?: false
    }

    private fun isHeadsetConnected(): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).any {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        }
    }

    /**
     * Measures free space on the cache directory's volume; any exception yields 0, which
     * diagnoseAudioIssue then reports as low storage.
     */
    private fun getAvailableStorage(): Long {
        return try {
            context.cacheDir.freeSpace
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Uses binary units and integer division, so values truncate: 1,610,612,736 bytes gives "1GB"
     * and 1,048,575 bytes gives "1023KB".
     */
    private fun formatBytes(bytes: Long): String {
        return when {
            bytes >= 1073741824 -> "${bytes / 1073741824}GB"
            bytes >= 1048576 -> "${bytes / 1048576}MB"
            bytes >= 1024 -> "${bytes / 1024}KB"
            else -> "${bytes}B"
        }
    }

    /**
     * Runs independent checks and records an issue plus a matching suggestion for each that fails;
     * isHealthy is true only when no issue was recorded.
     */
    fun diagnoseAudioIssue(): AudioDiagnosis {
        val issues = mutableListOf<String>()
        val suggestions = mutableListOf<String>()

        if (!isMicrophoneAvailable()) {
            issues.add("Microphone not detected")
            suggestions.add("Check hardware connection")
        }

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Any mode other than normal, such as a call or communication session, counts as the audio
        // system being in use.
        if (audioManager.mode != AudioManager.MODE_NORMAL) {
            issues.add("Audio system in use")
            suggestions.add("Close other audio apps")
        }

        // 10_485_760 is 10 × 1024 × 1024 bytes, so 10,485,759 free bytes already triggers this.
        if (getAvailableStorage() < 10_485_760) { // 10MB
            issues.add("Low storage space")
            suggestions.add("Free up storage space")
        }

        // A headset adds only a suggestion, never an issue, so it leaves isHealthy unchanged.
        if (isHeadsetConnected()) {
            suggestions.add("Using headset microphone")
        }

        return AudioDiagnosis(
            issues = issues,
            suggestions = suggestions,
            isHealthy = issues.isEmpty()
        )
    }
}
