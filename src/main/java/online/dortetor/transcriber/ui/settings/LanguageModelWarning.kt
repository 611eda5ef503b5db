/*
 * Shows a warning card when LanguageModelSupport gives any advice other than NONE for the chosen
 * language code and model name, and shows nothing otherwise. It looks up the language's localized
 * name and the model's display name, then picks a title and body string pair by advice kind. The
 * card's button does not act by itself; it passes clicks to the caller through onManageModels.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import online.dortetor.transcriber.R
import online.dortetor.transcriber.data.entity.AvailableModels
import online.dortetor.transcriber.transcription.LanguageModelSupport
import online.dortetor.transcriber.transcription.LanguageModelSupport.Advice

@Composable
fun LanguageModelWarning(
    languageCode: String,
    modelName: String,
    onManageModels: () -> Unit,
    modifier: Modifier = Modifier
) {
    val advice = LanguageModelSupport.adviceFor(languageCode, modelName)
    if (advice == Advice.NONE) return

    val language = SupportedLanguage.fromCode(languageCode)
    // If the language code or model name cannot be resolved, the composable returns early and
    // emits nothing, so a warning never shows with a missing name.
    val languageName = language?.let { it.getLocalizedDisplayName() } ?: return
    val modelDisplayName = AvailableModels.getModelByName(modelName)?.displayName
        ?: return

    // ENGLISH_ONLY_MODEL has its own strings, and every other non-NONE advice shares the "needs
    // model" strings.
    val title = when (advice) {
        Advice.ENGLISH_ONLY_MODEL ->
            stringResource(
                R.string.language_english_only_model_title,
                modelDisplayName
            )
        else ->
            stringResource(
                R.string.language_needs_model_title,
                modelDisplayName
            )
    }
    // Arguments go model name first, then language name, so the string resources' placeholders
    // must follow that order.
    val body = when (advice) {
        Advice.ENGLISH_ONLY_MODEL ->
            stringResource(
                R.string.language_english_only_model_body,
                modelDisplayName,
                languageName
            )
        else ->
            stringResource(
                R.string.language_needs_model_body,
                modelDisplayName,
                languageName
            )
    }

    // The card extends the caller's modifier, so full width and the 12dp bottom gap are always
    // added after it.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer
        )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleSmall)
            Text(
                text = body,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp)
            )
            TextButton(
                onClick = onManageModels,
            ) {
                Text(stringResource(R.string.language_open_models))
            }
        }
    }
}
