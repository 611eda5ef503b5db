/*
 * Shuts down the TTS manager when the Compose disposable effect that returned this result is
 * disposed.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.runtime.DisposableEffectResult
import online.dortetor.transcriber.tts.TtsManager

private class TtsManagerDisposal(
    private val ttsManager: TtsManager
) : DisposableEffectResult {
    override fun dispose() {
        ttsManager.shutdown()
    }
}
