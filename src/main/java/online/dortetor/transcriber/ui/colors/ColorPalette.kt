package online.dortetor.transcriber.ui.colors

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.data.entity.NoteColor

/** The swatch colour of [color] for the current theme. */
@Composable
internal fun noteColorSwatch(color: NoteColor): Color =
    Color(android.graphics.Color.parseColor(NoteColor.getThemeAwareHex(color, isSystemInDarkTheme())))

/**
 * A round swatch for one [NoteColor]; a check mark shows while it is selected.
 */
@Composable
internal fun ColorSwatch(
    color: NoteColor,
    selected: Boolean,
    onClick: () -> Unit,
    compact: Boolean
) {
    val size = if (compact) 28.dp else 36.dp
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(noteColorSwatch(color))
            .border(
                width = if (selected) 3.dp else 1.dp,
                color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline,
                shape = CircleShape
            )
            .clickable(onClick = onClick)
            .testTag("color_${color.name}")
            .semantics {
                contentDescription = color.colorName
                this.selected = selected
            },
        contentAlignment = Alignment.Center
    ) {
        if (selected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(size / 2)
            )
        }
    }
}

/**
 * A row of [NoteColor] swatches; tapping one reports it through [onColorSelected].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColorPalette(
    selectedColor: NoteColor,
    onColorSelected: (NoteColor) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp)
    ) {
        NoteColor.entries.forEach { color ->
            ColorSwatch(
                color = color,
                selected = color == selectedColor,
                onClick = { onColorSelected(color) },
                compact = compact
            )
        }
    }
}
