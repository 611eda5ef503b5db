package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R
import online.dortetor.transcriber.localization.LocaleManager

/**
 * Auto item content composable.
 */
@Composable
internal fun LazyItemScope.AutoLanguageItem(
    currentLanguage: String,
    onLanguageSelected: (LocaleManager.SupportedLanguage) -> Unit
) {
    // "Auto" follows the device language (Resources.getSystem() is never localized by the app),
    // falling back to English where the app has no translation.
    val systemLanguage = LocaleManager.SupportedLanguage.fromCode(
        android.content.res.Resources.getSystem().configuration.locales[0].language
    ) ?: LocaleManager.SupportedLanguage.ENGLISH
    // Shows as selected whenever currentLanguage matches the language that Auto applies,
    // so it can appear selected at the same time as a language row with that same code.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(
                selected = LocaleManager.SupportedLanguage.fromCode(currentLanguage) == systemLanguage,
                onClick = { onLanguageSelected(systemLanguage) }
            )
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Uses the same selected check and click callback as the row, so tapping either the radio
        // button or the row reports the same choice.
        RadioButton(
            selected = LocaleManager.SupportedLanguage.fromCode(currentLanguage) == systemLanguage,
            onClick = { onLanguageSelected(systemLanguage) }
        )
        Spacer(Modifier.width(16.dp))
        Text(stringResource(R.string.theme_auto))
    }
}
