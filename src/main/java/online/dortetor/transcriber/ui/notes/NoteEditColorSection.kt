/*
 * Lays out the note color picker as a padded column: a heading, the shared color palette and a
 * dimmed hint line. The chosen color comes in as a parameter, and each pick goes straight back
 * through onColorChanged. The section keeps no state of its own. The caller must therefore pass
 * the new selectedColor back in for the palette's selection to move.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.ui.colors.ColorPalette

@Composable
internal fun ColumnScope.NoteEditColorSection(
    selectedColor: NoteColor,
    onColorChanged: (NoteColor) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.note_color),
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        
        // The lambda only forwards each chosen color, so it acts the same as passing
        // onColorChanged directly.
        ColorPalette(
            selectedColor,
            { color -> onColorChanged(color) },
            Modifier,
            false
        )
        
        // Uses the heading's color at 70% alpha so the hint reads as secondary text.
        Text(
            text = stringResource(R.string.color_organization_description),
            color = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
