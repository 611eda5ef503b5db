/*
 * Two composables render a note's session type from SessionType's SINGLE and MULTI values, each
 * using that type's icon. SessionTypeChip takes the type and selection state from the caller and
 * reports taps through onClick. SessionTypeIndicator derives the type itself from a session count.
 * Both tint single sessions with the primary palette and multi sessions with the secondary
 * palette.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Filter chip showing a session type, with the session count for multi-session notes
 */
@Composable
fun SessionTypeChip(
    sessionType: SessionType,
    count: Int = 1,
    isSelected: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only a selected chip gets a type-specific palette: primaryContainer for SINGLE,
    // secondaryContainer for MULTI. Any unselected chip uses surface and onSurface whatever its
    // type.
    val (containerColor, contentColor) = when {
        isSelected -> when (sessionType) {
            SessionType.SINGLE -> Pair(
                MaterialTheme.colorScheme.primaryContainer,
                MaterialTheme.colorScheme.onPrimaryContainer
            )
            SessionType.MULTI -> Pair(
                MaterialTheme.colorScheme.secondaryContainer,
                MaterialTheme.colorScheme.onSecondaryContainer
            )
        }
        else -> Pair(
            MaterialTheme.colorScheme.surface,
            MaterialTheme.colorScheme.onSurface
        )
    }

    // The computed colour is passed as both containerColor and selectedContainerColor. The chip's
    // background therefore follows the pair chosen above rather than FilterChip's own selected
    // styling.
    FilterChip(
        onClick = onClick,
        label = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = sessionType.displayName,
                    style = MaterialTheme.typography.labelMedium,
                    color = contentColor
                )
                // The count appears only when both conditions hold. MULTI with count 3 shows
                // "(3)". MULTI with the default count of 1 shows only the name, and SINGLE never
                // shows a count. The count is drawn at 70% alpha of the content colour.
                if (sessionType == SessionType.MULTI && count > 1) {
                    Text(
                        text = "($count)",
                        style = MaterialTheme.typography.labelSmall,
                        color = contentColor.copy(alpha = 0.7f)
                    )
                }
            }
        },
        selected = isSelected,
        leadingIcon = {
            Icon(
                imageVector = sessionType.icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = contentColor
            )
        },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = containerColor,
            selectedContainerColor = containerColor
        ),
        modifier = modifier
    )
}

/**
 * Compact indicator of whether a note comes from one or several recording sessions
 */
@Composable
fun SessionTypeIndicator(
    sessionCount: Int,
    color: Color,
    modifier: Modifier = Modifier
) {
    // Any count of 1 or less, including 0 or a negative value, maps to SINGLE. Only 2 or more
    // gives MULTI.
    val sessionType = if (sessionCount > 1) SessionType.MULTI else SessionType.SINGLE

    // The container colours are used at 30% alpha, so the pill is a light tint rather than a solid
    // fill.
    val backgroundColor = when (sessionType) {
        SessionType.SINGLE -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
        SessionType.MULTI -> MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.3f)
    }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .semantics {
                // The icon's contentDescription is null, so this string is what accessibility
                // services announce. A count of 3 reads "3 recording sessions", while 0 or 1 reads
                // "Single recording session".
                contentDescription = if (sessionCount > 1) {
                    "$sessionCount recording sessions"
                } else {
                    "Single recording session"
                }
            }
    ) {
        Icon(
            imageVector = sessionType.icon,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = when (sessionType) {
                // The icon tint uses the full-strength primary or secondary colour, which stands
                // out against the 30% alpha background of the same palette.
                SessionType.SINGLE -> MaterialTheme.colorScheme.primary
                SessionType.MULTI -> MaterialTheme.colorScheme.secondary
            }
        )

        // This check matches the MULTI condition above, so a number appears exactly when the
        // secondary styling is in use.
        if (sessionCount > 1) {
            Text(
                text = "$sessionCount",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.secondary,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
