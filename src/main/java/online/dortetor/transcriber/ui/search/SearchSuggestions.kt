/*
 * Renders search suggestions in Compose in three forms: a lazy list of tappable rows, a column of
 * colored assist chips, and a titled section that wraps the list. Each form trims its input to a
 * maximum count. A tap reports only the suggestion's query string, while deleting a row passes
 * back the whole suggestion. The suggestion type chooses the leading icon through one shared
 * lookup, and it also decides the frequency line, the delete button and the chip color. The
 * functions hold no state, and the caller owns and updates the data.
 */
package online.dortetor.transcriber.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Search suggestions component
 */
@Composable
fun SearchSuggestions(
    suggestions: List<SearchSuggestion>,
    onSuggestionClick: (String) -> Unit,
    onSuggestionDelete: (SearchSuggestion) -> Unit = {},
    modifier: Modifier = Modifier,
    maxItems: Int = 8
) {
    // An empty list emits no composable at all, so no empty LazyColumn takes up layout space.
    if (suggestions.isEmpty()) return
    
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // take keeps the first maxItems in the order given, and nothing is re-sorted here. For
        // example, 10 suggestions with the default of 8 drop the last two. Zero shows nothing, and
        // a negative value makes take throw.
        val itemsToShow = suggestions.take(maxItems)
        
        // Combining query, type and lastUsed lets the same query appear as both RECENT and
        // POPULAR. These three fields together must still be unique within itemsToShow, because
        // LazyColumn rejects duplicate keys.
        items(
            items = itemsToShow,
            key = { suggestion -> "${suggestion.query}_${suggestion.type}_${suggestion.lastUsed}" }
        ) { suggestion ->
            SearchSuggestionItem(
                suggestion = suggestion,
                onClick = { onSuggestionClick(suggestion.query) },
                onDelete = { onSuggestionDelete(suggestion) }
            )
        }
    }
}

/**
 * Individual search suggestion item
 */
@Composable
private fun SearchSuggestionItem(
    suggestion: SearchSuggestion,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clip comes before clickable so the ripple follows the rounded corners. padding comes after
    // clickable so the whole padded area responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Suggestion type icon
        Icon(
            imageVector = getSuggestionIcon(suggestion.type),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        
        Spacer(modifier = Modifier.width(12.dp))
        
        // Suggestion content
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // The enclosing column's weight(1f) gives it the width left over after the icon and
            // any delete button. A long query is therefore cut to one line with an ellipsis
            // instead of pushing the button off the row.
            Text(
                text = suggestion.query,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            
            // Show frequency for popular suggestions
            if (suggestion.type == SuggestionType.POPULAR && suggestion.frequency > 1) {
                // This line appears only for POPULAR entries with a frequency above 1. A frequency
                // of 1 shows nothing, and a frequency of 5 shows "Searched 5 times".
                Text(
                    text = "Searched ${suggestion.frequency} times",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        
        // Delete button for recent suggestions
        if (suggestion.type == SuggestionType.RECENT) {
            // Only RECENT rows get a delete button. The inner IconButton handles its own tap, so
            // deleting does not also fire the row's onClick.
            IconButton(
                onClick = onDelete,
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Clear,
                    contentDescription = "Remove from recent",
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Compact suggestion chips
 */
@Composable
fun CompactSearchSuggestions(
    suggestions: List<SearchSuggestion>,
    onSuggestionClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    maxItems: Int = 3
) {
    // Unlike SearchSuggestions, this function does no empty check, so an empty list still emits an
    // empty padded Column. A plain Column composes every kept chip at once, which suits the small
    // default count of 3.
    Column(
        modifier = modifier
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        suggestions.take(maxItems).forEach { suggestion ->
            SuggestionChip(
                suggestion = suggestion,
                onClick = { onSuggestionClick(suggestion.query) }
            )
        }
    }
}

/**
 * Suggestion chip
 */
@Composable
private fun SuggestionChip(
    suggestion: SearchSuggestion,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Because this when is used as an expression, it must cover every SuggestionType. Adding a
    // type therefore needs a branch here and in getSuggestionIcon.
    val containerColor = when (suggestion.type) {
        SuggestionType.RECENT -> MaterialTheme.colorScheme.secondaryContainer
        SuggestionType.POPULAR -> MaterialTheme.colorScheme.primaryContainer
        SuggestionType.SUGGESTED -> MaterialTheme.colorScheme.tertiaryContainer
    }
    
    AssistChip(
        onClick = onClick,
        label = {
            Text(
                text = suggestion.query,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        leadingIcon = {
            Icon(
                imageVector = getSuggestionIcon(suggestion.type),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        },
        colors = AssistChipDefaults.assistChipColors(
            containerColor = containerColor,
            labelColor = MaterialTheme.colorScheme.onSurface,
            leadingIconContentColor = MaterialTheme.colorScheme.onSurfaceVariant
        ),
        modifier = modifier
    )
}

/**
 * Get icon for suggestion type
 */
private fun getSuggestionIcon(type: SuggestionType): ImageVector {
    // Rows and chips both call this lookup, so each type shows the same icon in either layout.
    return when (type) {
        SuggestionType.RECENT -> Icons.Default.History
        SuggestionType.POPULAR -> Icons.Default.TrendingUp
        SuggestionType.SUGGESTED -> Icons.Default.Search
    }
}

/**
 * Suggestion section with a header
 */
@Composable
fun SearchSuggestionsSection(
    title: String,
    suggestions: List<SearchSuggestion>,
    onSuggestionClick: (String) -> Unit,
    onSuggestionDelete: (SearchSuggestion) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Returning early keeps the header from appearing above an empty list. SearchSuggestions would
    // render nothing in that case anyway.
    if (suggestions.isEmpty()) return
    
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )
        
        // The caller's modifier applies to the outer Column, not to the list. The list keeps its
        // default modifier and the default limit of 8 items.
        SearchSuggestions(
            suggestions = suggestions,
            onSuggestionClick = onSuggestionClick,
            onSuggestionDelete = onSuggestionDelete
        )
    }
}
