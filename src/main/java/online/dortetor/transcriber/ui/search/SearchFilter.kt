/*
 * Lists the selectable search scopes, pairing each with a display name, description text and a
 * Material icon vector for the UI. The entries carry no matching logic or parameters. Figures such
 * as 80% or 7 days exist only inside the description strings.
 */
package online.dortetor.transcriber.ui.search

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Search filter configurations for different search scopes and criteria.
 */

enum class SearchFilter(
    val displayName: String,
    val description: String,
    val icon: ImageVector
) {
    /**
     * Default value of selectedFilter in SearchFilterState.
     */
    ALL(
        displayName = "All Content",
        description = "Search in note content and metadata",
        icon = Icons.Default.SelectAll
    ),
    
    CONTENT_ONLY(
        displayName = "Content Only",
        description = "Search only in transcribed text",
        icon = Icons.Default.Article
    ),
    
    METADATA_ONLY(
        displayName = "Metadata Only",
        description = "Search only in dates and titles",
        icon = Icons.Default.CalendarMonth
    ),
    
    ENHANCED_TEXT(
        displayName = "Enhanced Text",
        description = "Search only in ML-enhanced text",
        icon = Icons.Default.AutoFixHigh
    ),
    
    TAGS_ONLY(
        displayName = "Tags Only", 
        description = "Search only in note tags",
        icon = Icons.Default.Label
    ),
    
    /**
     * The 80% threshold is description text only, since the entry holds no numeric field.
     */
    HIGH_CONFIDENCE(
        displayName = "High Confidence",
        description = "Only notes with >80% confidence",
        icon = Icons.Default.HighQuality
    ),
    
    /**
     * The 7-day window is likewise only stated in the description, not stored as a value.
     */
    RECENT(
        displayName = "Recent Notes",
        description = "Notes from last 7 days",
        icon = Icons.Default.Schedule
    )
}
