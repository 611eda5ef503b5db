/*
 * Builds the transcription part of settings as one accordion whose rows read AppSettings and
 * SettingsViewModel flows. The language and model are resolved to display names, and
 * LanguageModelSupport advice about that pair is folded into the language row's subtitle. The
 * streaming and nerd mode rows come from their own components. A corrections row with a clear
 * button appears only while term rules exist. Row taps go either to the view model's language
 * dialog or to the onModelManagementClick callback.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Spellcheck
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R
import online.dortetor.transcriber.transcription.LanguageModelSupport

internal class TranscriptionSettingsItem(
    private val settingsViewModel: SettingsViewModel,
    private val warmPaperSage: androidx.compose.ui.graphics.Color,
    private val searchQuery: MutableState<String>,
    private val onModelManagementClick: () -> Unit,
    private val settingsState: State<AppSettings>,
) {
    @Composable
    operator fun invoke() {
        // collectAsState makes the section recompose whenever either flow emits a new value.
        val streamingEnabledState = settingsViewModel.streamingTranscriptionEnabled.collectAsState()
        val termRulesState = settingsViewModel.termRules.collectAsState()
        // The 4 or 5 tracks the rows emitted below: language, models, streaming and nerd mode
        // always appear, and corrections is added only when the term rule list is non-empty.
        // Change both together.
        AccordionSection(
            stringResource(R.string.transcription_settings),
            Icons.Default.Mic,
            warmPaperSage,
            if (termRulesState.value.isEmpty()) 4 else 5,
            searchQuery.value.isNotEmpty(),
        ) {
            // Resolve selected language code to a display name and fall back
            // to "Auto-detect" for empty or unrecognized codes.
            val languageDisplay = SupportedLanguage.fromCode(
                settingsState.value.transcriptionLanguageCode,
            )?.getLocalizedDisplayName() ?: stringResource(R.string.language_auto_detect)

            // Append a hint when the chosen model doesn't suit the chosen language.
            val advice = LanguageModelSupport.adviceFor(
                settingsState.value.transcriptionLanguageCode,
                settingsState.value.selectedModelName,
            )
            val languageSubtitle = stringResource(R.string.transcription_language)
            // Because this when is used as an expression, it must be exhaustive over Advice, so
            // any new Advice value needs a branch here.
            val tailLine: String? = when (advice) {
                LanguageModelSupport.Advice.NONE -> null
                LanguageModelSupport.Advice.ENGLISH_ONLY_MODEL ->
                    stringResource(
                        R.string.language_english_only_model_title,
                        modelDisplayName(settingsState.value.selectedModelName),
                    )
                LanguageModelSupport.Advice.NEEDS_STRONGER_MODEL ->
                    stringResource(
                        R.string.language_needs_model_title,
                        modelDisplayName(settingsState.value.selectedModelName),
                    )
            }
            // Example: a recognized language with NONE advice yields just its display name. With
            // ENGLISH_ONLY_MODEL it yields the name, an em dash, and then the formatted title
            // naming the selected model.
            val subtitleText = if (tailLine == null) {
                "$languageDisplay"
            } else {
                "$languageDisplay — $tailLine"
            }

            SettingsItem(
                title = languageSubtitle,
                subtitle = subtitleText,
                icon = Icons.Default.Language,
                onClick = settingsViewModel::showLanguageDialog,
            )

            SettingsItem(
                title = "Transcription Models",
                subtitle = "Current: ${modelDisplayName(settingsState.value.selectedModelName)} • Manage models",
                icon = Icons.Default.Download,
                onClick = onModelManagementClick,
            )

            // Streaming mode row, with its toggle as trailing content.
            SettingsItem(
                title = stringResource(R.string.settings_streaming_title),
                subtitle = stringResource(R.string.settings_streaming_subtitle),
                icon = Icons.Default.Bolt,
                onClick = null,
            ) {
                // StreamingSwitch receives the state already collected above rather than
                // collecting it again.
                StreamingSwitch(settingsViewModel, streamingEnabledState)
            }

            NerdModeRow(settingsViewModel)

            // The row is left out when no rules exist, which matches the 4 passed to
            // AccordionSection.
            if (termRulesState.value.isNotEmpty()) {
                // With five rules the subtitle gets the count 5 and the first three corrected
                // forms joined by commas. With one or two rules, every corrected form is listed.
                SettingsItem(
                    title = stringResource(R.string.settings_corrections_title),
                    subtitle = stringResource(
                        R.string.settings_corrections_subtitle,
                        termRulesState.value.size,
                        // First three corrected forms.
                        termRulesState.value.take(3).joinToString(", ") { it.corrected },
                    ),
                    icon = Icons.Default.Spellcheck,
                    onClick = null,
                ) {
                    ClearTermRulesButton(settingsViewModel)
                }
            }
        }
    }
}
