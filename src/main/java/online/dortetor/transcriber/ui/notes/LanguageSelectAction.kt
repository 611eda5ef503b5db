/*
 * Stores its fixed language code into the shared selectedTargetLanguage state whenever invoked,
 * e.g. as a click handler.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.runtime.MutableState

internal class LanguageSelectAction(
    private val languageCode: String,
    private val selectedTargetLanguage: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        selectedTargetLanguage.value = languageCode
    }
}
