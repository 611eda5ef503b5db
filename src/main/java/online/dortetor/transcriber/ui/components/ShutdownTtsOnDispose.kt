/*
 * Compose effect result that shuts down the given text-to-speech manager when the effect is
 * disposed.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.runtime.DisposableEffectResult
import online.dortetor.transcriber.tts.TtsManager

class ShutdownTtsOnDispose(
    private val ttsManager: TtsManager
) : DisposableEffectResult {
    override fun dispose() {
        ttsManager.shutdown()
    }
}
