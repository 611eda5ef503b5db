/*
 * Renders a NoteCategory in two forms, both reading its displayName, icon and color().
 * CategoryChip wraps a Material3 FilterChip whose label, leading icon and container are tinted
 * with the category color. CategoryIcon draws the category icon inside a circular badge. No state
 * is shared and the two can be used independently.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun CategoryChip(
    category: NoteCategory,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // A null onClick becomes an empty lambda, so a tap on the chip has no effect.
    FilterChip(
        selected = selected,
        onClick = onClick ?: {},
        label = {
            Text(
                text = category.displayName,
                color = if (selected) {
                    // A selected chip inverts its colors: the text and icon use onPrimary over a
                    // solid container in the category color.
                    MaterialTheme.colorScheme.onPrimary
                } else {
                    category.color()
                },
                style = MaterialTheme.typography.labelMedium
            )
        },
        modifier = modifier,
        leadingIcon = {
            Icon(
                imageVector = category.icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (selected) {
                    MaterialTheme.colorScheme.onPrimary
                } else {
                    category.color()
                }
            )
        },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = if (selected) {
                category.color()
            } else {
                // An unselected chip gets a faint 15%-alpha wash of the category color. The
                // selected branch above matches selectedContainerColor.
                category.color().copy(alpha = 0.15f)
            },
            selectedContainerColor = category.color()
        )
    )
}

@Composable
fun CategoryIcon(
    category: NoteCategory,
    color: Color? = null,
    modifier: Modifier = Modifier,
    filled: Boolean = true
) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(
                if (filled) {
                    // A caller color replaces only the background, at 0.8 alpha. The icon tint
                    // below still uses the category color.
                    if (color != null) {
                        color.copy(alpha = 0.8f)
                    } else {
                        category.color().copy(alpha = 0.15f)
                    }
                } else {
                    Color.Transparent
                }
            )
            .padding(if (filled) 6.dp else 0.dp)
            .semantics {
                // The badge carries the whole accessible label, displayName followed by "
                // category". The inner Icon passes null so that screen readers announce only this
                // label.
                contentDescription = "${category.displayName} category"
            },
        contentAlignment = Alignment.Center
    ) {
        // A filled badge is 14dp plus 6dp of padding on each side, about 26dp if the caller's
        // modifier does not size it. An unfilled badge shows a bare 20dp icon.
        Icon(
            imageVector = category.icon,
            contentDescription = null,
            modifier = Modifier.size(if (filled) 14.dp else 20.dp),
            tint = category.color()
        )
    }
}
