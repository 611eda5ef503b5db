/*
 * Draws one row of a language picker for a list index, showing a flag, a display name and the
 * uppercased code taken from items. Tapping a row writes its code into the mutable state shared
 * with the caller. Because the background reads that same state, Compose recomposes the rows and
 * tints the selected one with translucent primary.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class TranslationLanguageItem(
    private val items: List<String>,
    private val selectedTargetLanguage: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The code string is both the value matched against the selection and the text shown on
        // the second line.
        val language = items[index]
        val langInfo = getLanguageInfo(language)
        
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { selectedTargetLanguage.value = language }
                .background(
                    if (selectedTargetLanguage.value == language)
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                    else Color.Transparent,
                    RoundedCornerShape(8.dp)
                )
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The flag is drawn at headline size.
            Text(
                text = langInfo.flag,
                style = MaterialTheme.typography.headlineSmall
            )
            
            Column {
                Text(
                    text = langInfo.name,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
                // Shows the code uppercased without depending on locale; for example, "en" becomes
                // "EN".
                Text(
                    text = language.uppercase(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
