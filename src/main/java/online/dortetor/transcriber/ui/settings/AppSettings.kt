package online.dortetor.transcriber.ui.settings

import java.util.Locale

import online.dortetor.transcriber.envelope.BuiltInEnvelopes
import online.dortetor.transcriber.envelope.EnvelopeIds
import online.dortetor.transcriber.ui.theme.ThemeMode

/**
 * App-wide settings as stored by [SettingsPreferencesManager]; the defaults are the ones the
 * settings flow gives for absent keys.
 */
data class AppSettings(
    val themeMode: ThemeMode = ThemeMode.AUTO,
    val dynamicColor: Boolean = true,
    val textSizeScale: Float = 1.0f,
    val languageCode: String = "",
    val countryCode: String = "",
    val transcriptionLanguageCode: String = SupportedLanguage.getDefault().code,
    val transcriptionCountryCode: String = "",
    val selectedModelName: String = "tiny",
    val ttsSpeed: Float = 1.0f,
    val enableFloatingBubble: Boolean = false,
    val enableShakeToRecord: Boolean = false,
    val enableNerdMode: Boolean = false,
    val defaultEnvelopeId: String = EnvelopeIds.DEFAULT,
    val enabledEnvelopeIds: Set<String> = BuiltInEnvelopes.all.filter { it.enabled }.map { it.id }.toSet(),
    val customEnvelopesJson: String = "",
) {
    /** The chosen UI locale, or null while the app follows the system language. */
    val locale: Locale?
        get() = if (languageCode.isEmpty() || languageCode == SupportedLanguage.getDefault().code) null
        else Locale(languageCode, countryCode)
}
