/*
 * Renders a note's word count in three Compose forms: a compact icon-and-label row, a selectable
 * filter chip for one length category, and a detailed block with an estimated reading time. The
 * compact and detailed views classify the count through getContentLength and show the icon and
 * displayName of the ContentLength entry it returns. The detailed view falls back to
 * calculateReadingTime when no reading time is supplied. The chip gets its category from the
 * caller and uses the count only as a label suffix. All colors come from the current
 * MaterialTheme.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun WordCountDisplay(
    wordCount: Int,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    showIcon: Boolean = true,
    showWords: Boolean = true,
    modifier: Modifier = Modifier
) {
    // One classification feeds both the icon and the spoken description below, so the two always
    // name the same category.
    val contentLength = getContentLength(wordCount)
    val displayText = if (showWords) "$wordCount words" else "$wordCount"
    
    Row(
        modifier = modifier.semantics {
            // The row carries a single description that combines count and category, because the
            // icon below is given a null description and so adds nothing for accessibility
            // services.
            contentDescription = "$wordCount words, ${contentLength.displayName} content"
        },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        if (showIcon) {
            Icon(
                imageVector = contentLength.icon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = color
            )
        }
        
        Text(
            text = displayText,
            style = MaterialTheme.typography.labelSmall,
            color = color
        )
    }
}

@Composable
fun ContentLengthChip(
    contentLength: ContentLength,
    wordCount: Int,
    selected: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A selected chip takes a container color tied to its category (primary, secondary or tertiary
    // container for SHORT, MEDIUM or LONG); every unselected chip uses the plain surface color.
    val backgroundColor = if (selected) {
        when (contentLength) {
            ContentLength.SHORT -> MaterialTheme.colorScheme.primaryContainer
            ContentLength.MEDIUM -> MaterialTheme.colorScheme.secondaryContainer
            ContentLength.LONG -> MaterialTheme.colorScheme.tertiaryContainer
        }
    } else {
        MaterialTheme.colorScheme.surface
    }
    
    // Each content color is the on-color paired with the container picked above, which keeps text
    // and icon contrast matched to the background.
    val contentColor = if (selected) {
        when (contentLength) {
            ContentLength.SHORT -> MaterialTheme.colorScheme.onPrimaryContainer
            ContentLength.MEDIUM -> MaterialTheme.colorScheme.onSecondaryContainer
            ContentLength.LONG -> MaterialTheme.colorScheme.onTertiaryContainer
        }
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    
    // Both container colors get the same value because selection is already folded into
    // backgroundColor, so FilterChip never switches the container on its own.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = contentLength.displayName,
                    style = MaterialTheme.typography.labelMedium,
                    color = contentColor
                )
                
                // A count of zero or less hides the parenthesized suffix, so the chip shows just
                // the category name.
                if (wordCount > 0) {
                    Text(
                        text = "($wordCount)",
                        style = MaterialTheme.typography.labelSmall,
                        color = contentColor.copy(alpha = 0.7f)
                    )
                }
            }
        },
        leadingIcon = {
            Icon(
                imageVector = contentLength.icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = contentColor
            )
        },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = backgroundColor,
            selectedContainerColor = backgroundColor
        ),
        modifier = modifier
    )
}

@Composable
fun DetailedWordCountDisplay(
    wordCount: Int,
    readingTime: Int? = null,
    modifier: Modifier = Modifier
) {
    val contentLength = getContentLength(wordCount)
    // A reading time from the caller is used even when it is zero; only null triggers the
    // estimate.
    val estimatedReadingTime = readingTime ?: calculateReadingTime(wordCount)
    
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(
                imageVector = contentLength.icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            
            Text(
                text = "$wordCount words",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface
            )
            
            Text(
                text = "\u2022 ${contentLength.displayName}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        
        // calculateReadingTime never returns less than 1, so this line is hidden only when the
        // caller passes a readingTime of zero or below.
        if (estimatedReadingTime > 0) {
            Text(
                text = "~$estimatedReadingTime min read",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Divides the count by 200 words per minute, truncates toward zero, then raises the result to at
 * least one minute. For example, 450 words gives 2.25, shown as 2, while 0 or 150 words give 1.
 */
fun calculateReadingTime(wordCount: Int): Int {
    val averageWordsPerMinute = 200 // Average reading speed
    return maxOf(1, (wordCount / averageWordsPerMinute.toDouble()).toInt())
}

/**
 * Checks the entries in declaration order and returns the first whose range contains the count; a
 * count that falls in no range falls back to SHORT.
 */
fun getContentLength(wordCount: Int): ContentLength {
    return ContentLength.values().find { 
        wordCount in it.range 
    } ?: ContentLength.SHORT
}
