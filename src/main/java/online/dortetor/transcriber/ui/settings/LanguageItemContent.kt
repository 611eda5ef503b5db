/*
 * Draws one row of the language picker for the language at index: a full-width selectable row with
 * a radio button and the language's localized name. It marks the row selected only when the
 * language's code exactly equals currentLanguage, and a tap reports that language to
 * onLanguageSelected.
 */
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
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.localization.LocaleManager

/**
 * Language item content composable.
 */
@Composable
internal fun LazyItemScope.LanguageItemContent(
    items: List<LocaleManager.SupportedLanguage>,
    index: Int,
    currentLanguage: String,
    onLanguageSelected: (LocaleManager.SupportedLanguage) -> Unit
) {
    // index must lie within items, or the list lookup throws.
    val language = items[index]
    // The row and its radio button share one selected test and one click action, so tapping either
    // gives the same result.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(
                selected = language.code == currentLanguage,
                onClick = { onLanguageSelected(language) }
            )
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = language.code == currentLanguage,
            onClick = { onLanguageSelected(language) }
        )
        Spacer(Modifier.width(16.dp))
        // getLocalizedName is called with LocaleManager as the receiver in scope.
        Text(with(LocaleManager) { language.getLocalizedName() })
    }
}
