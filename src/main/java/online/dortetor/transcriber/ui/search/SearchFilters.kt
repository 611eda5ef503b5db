/*
 * Compose UI for editing a SearchFilterState, the search type plus optional confidence, date-range
 * and tag filters. No section keeps local state: each one receives its slice of the state and
 * emits a replacement, and the parent callbacks wrap it into a full state with copy. The caller
 * must store what onFilterChange emits and pass it back in, or nothing on screen changes.
 * SearchFiltersPanel is the full editor and chooses its sections from selectedFilter and
 * availableTags. CompactSearchFilters is a one-row summary in which tapping an active confidence
 * or date chip clears it. For the optional filters null means off; each checkbox either creates a
 * starting value or emits null.
 */
package online.dortetor.transcriber.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 *  UI Components for Search Filters
 * Provides intuitive filter selection with standard UX patterns
 */

/**
 * Expanded search filters panel with all filtering options
 */
@Composable
fun SearchFiltersPanel(
    filterState: SearchFilterState,
    onFilterChange: (SearchFilterState) -> Unit,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    availableTags: List<String> = emptyList()
) {
    // When hidden the panel emits nothing and takes no layout space, and the filter state is left
    // exactly as it was.
    if (!visible) return

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // Sections are stacked in one padded column, and the if-blocks below decide which of them
        // are composed on each recomposition.
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            // Filter type section
            Text(
                text = "Search Filters",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Filter type selection
            FilterChipGroup(
                selectedFilter = filterState.selectedFilter,
                onFilterChange = { newFilter ->
                    onFilterChange(filterState.copy(selectedFilter = newFilter))
                }
            )

            // Advanced filters (shown for relevant filter types)
            if (filterState.selectedFilter == SearchFilter.ALL ||
                filterState.selectedFilter == SearchFilter.CONTENT_ONLY) {

                // Confidence and date sections appear only for ALL and CONTENT_ONLY. Switching to
                // another type hides them but does not clear their values, so they remain set in
                // the state the caller holds.
                Spacer(modifier = Modifier.height(16.dp))

                // Each child callback copies the filterState captured in this composition with one
                // field replaced, so the other fields carry over unchanged.
                ConfidenceFilterSection(
                    filter = filterState.confidenceFilter,
                    onFilterChange = { confidenceFilter ->
                        onFilterChange(filterState.copy(confidenceFilter = confidenceFilter))
                    }
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Same pattern as the confidence section: the section emits a DateRangeFilter or
                // null, and only dateRangeFilter is replaced in the copy.
                DateRangeFilterSection(
                    filter = filterState.dateRangeFilter,
                    onFilterChange = { dateRangeFilter ->
                        onFilterChange(filterState.copy(dateRangeFilter = dateRangeFilter))
                    }
                )
            }

            // Tag filtering (shown only when tags are available)
            if ((filterState.selectedFilter == SearchFilter.ALL ||
                 filterState.selectedFilter == SearchFilter.TAGS_ONLY) &&
                availableTags.isNotEmpty()) {

                // The tag section needs a type of ALL or TAGS_ONLY and at least one available tag.
                // With an empty tag list it is hidden even when tagFilter is non-null.
                Spacer(modifier = Modifier.height(16.dp))

                TagFilterSection(
                    filter = filterState.tagFilter,
                    availableTags = availableTags,
                    onFilterChange = { tagFilter ->
                        onFilterChange(filterState.copy(tagFilter = tagFilter))
                    }
                )
            }
        }
    }
}

/**
 * Compact filter chips display
 */
@Composable
fun CompactSearchFilters(
    filterState: SearchFilterState,
    onFilterChange: (SearchFilterState) -> Unit,
    modifier: Modifier = Modifier
) {
    // Chips appear for the search type and for confidence and date only while those are non-null;
    // the tag filter has no chip here. The confidence label multiplies by 100 and truncates with
    // toInt, so 0.85 shows "85%+".
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Filter type chip
        FilterChip(
            selected = filterState.selectedFilter != SearchFilter.ALL,
            onClick = {
                // Toggle between ALL and CONTENT_ONLY
                val next = when (filterState.selectedFilter) {
                    // Only ALL leads to CONTENT_ONLY, and every other type, including
                    // METADATA_ONLY, ENHANCED_TEXT and TAGS_ONLY, returns to ALL, so this chip
                    // never reaches those three. The chip shows as selected whenever the type is
                    // not ALL.
                    SearchFilter.ALL -> SearchFilter.CONTENT_ONLY
                    else -> SearchFilter.ALL
                }
                onFilterChange(filterState.copy(selectedFilter = next))
            },
            label = { Text(filterState.selectedFilter.displayName, style = MaterialTheme.typography.labelSmall) },
            leadingIcon = {
                Icon(
                    imageVector = filterState.selectedFilter.icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
            }
        )

        // Confidence filter chip
        filterState.confidenceFilter?.let { confidenceFilter ->
            FilterChip(
                selected = true,
                onClick = {
                    onFilterChange(filterState.copy(confidenceFilter = null))
                },
                label = {
                    Text(
                        "${(confidenceFilter.minConfidence * 100).toInt()}%+",
                        style = MaterialTheme.typography.labelSmall
                    )
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.ThumbUp,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                }
            )
        }

        // Date range filter chip
        filterState.dateRangeFilter?.let { _ ->
            FilterChip(
                selected = true,
                onClick = {
                    onFilterChange(filterState.copy(dateRangeFilter = null))
                },
                label = {
                    Text(
                        "Date",
                        style = MaterialTheme.typography.labelSmall
                    )
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.DateRange,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                }
            )
        }
    }
}

/**
 * Radio group for selecting the filter type
 */
@Composable
private fun FilterChipGroup(
    selectedFilter: SearchFilter,
    onFilterChange: (SearchFilter) -> Unit,
    modifier: Modifier = Modifier
) {
    // selectableGroup marks the column as one radio group for accessibility services, so the rows
    // are presented together rather than as unrelated toggles.
    Column(
        modifier = modifier.selectableGroup()
    ) {
        // This fixed list, not the enum itself, sets which types are offered and in what order, so
        // a SearchFilter value missing here cannot be picked in the panel.
        val filters = listOf(
            SearchFilter.ALL,
            SearchFilter.CONTENT_ONLY,
            SearchFilter.METADATA_ONLY,
            SearchFilter.ENHANCED_TEXT,
            SearchFilter.TAGS_ONLY
        )

        // Each row compares against selectedFilter, so one row shows as selected whenever
        // selectedFilter is among the five listed.
        filters.forEach { filter ->
            FilterRadioButton(
                filter = filter,
                selected = selectedFilter == filter,
                onClick = { onFilterChange(filter) }
            )
        }
    }
}

/**
 * Individual filter radio button with icon and description
 */
@Composable
private fun FilterRadioButton(
    filter: SearchFilter,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The whole row is the click target through selectable with Role.RadioButton. clip comes
    // before selectable so the ripple follows the rounded corners, and padding comes after so the
    // touch area includes it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.RadioButton
            )
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Passing null leaves the RadioButton with no click handler of its own, so a tap on it
        // reaches the row's selectable and is handled once.
        RadioButton(
            selected = selected,
            onClick = null // Handled by parent selectable
        )

        Spacer(modifier = Modifier.width(12.dp))

        // Icon and title use the primary colour only for the selected row, which mirrors the radio
        // state visually.
        Icon(
            imageVector = filter.icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (selected) MaterialTheme.colorScheme.primary
                  else MaterialTheme.colorScheme.onSurfaceVariant
        )

        Spacer(modifier = Modifier.width(12.dp))

        Column {
            // The title is bold when selected, and the description below always uses the muted
            // variant colour.
            Text(
                text = filter.displayName,
                style = MaterialTheme.typography.bodyMedium,
                color = if (selected) MaterialTheme.colorScheme.primary
                       else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )

            Text(
                text = filter.description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Confidence filter section with slider
 */
@Composable
private fun ConfidenceFilterSection(
    filter: ConfidenceFilter?,
    onFilterChange: (ConfidenceFilter?) -> Unit,
    modifier: Modifier = Modifier
) {
    // The checkbox state comes only from whether filter is null, so the section turns on and off
    // through the caller's state rather than a local flag.
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = filter != null,
                onCheckedChange = { enabled ->
                    if (enabled) {
                        // Enabling starts at 0.8, which is one of the slider stops, so the first
                        // drag does not jump from an off-grid value.
                        onFilterChange(ConfidenceFilter(0.8f))
                    } else {
                        onFilterChange(null)
                    }
                }
            )

            Spacer(modifier = Modifier.width(8.dp))

            Text(
                text = "Minimum Confidence",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
        }

        // The slider and label exist only while a filter is set. Each drag emits a new
        // ConfidenceFilter, and the thumb moves only after the caller feeds that value back as
        // filter.
        filter?.let { currentFilter ->
            Spacer(modifier = Modifier.height(8.dp))

            // With steps = 9 the slider has 11 stops at tenths (0.0, 0.1, ... 1.0). The starting
            // 0.8 from the checkbox is one of the stops.
            Slider(
                value = currentFilter.minConfidence,
                onValueChange = { newValue ->
                    onFilterChange(ConfidenceFilter(newValue))
                },
                valueRange = 0f..1f,
                steps = 9,
                modifier = Modifier.padding(horizontal = 16.dp)
            )

            // The percentage is truncated by toInt, so the starting 0.8 reads "80% confidence or
            // higher".
            Text(
                text = "${(currentFilter.minConfidence * 100).toInt()}% confidence or higher",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }
    }
}

/**
 * Date range filter section
 */
@Composable
private fun DateRangeFilterSection(
    filter: DateRangeFilter?,
    onFilterChange: (DateRangeFilter?) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Like the confidence checkbox, this one only reflects filter != null and emits either
            // a fresh range or null.
            Checkbox(
                checked = filter != null,
                onCheckedChange = { enabled ->
                    if (enabled) {
                        // The clock is read when the box is ticked, not during composition, so the
                        // range ends at the moment of the tap.
                        val now = System.currentTimeMillis()
                        // 7 * 24 * 60 * 60 is the Int 604800, and multiplying by 1000L turns the
                        // product into the Long 604,800,000 ms (seven days).
                        val weekAgo = now - (7 * 24 * 60 * 60 * 1000L)
                        onFilterChange(DateRangeFilter(weekAgo, now))
                    } else {
                        onFilterChange(null)
                    }
                }
            )

            Spacer(modifier = Modifier.width(8.dp))

            Text(
                text = "Date Range Filter",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
        }

        filter?.let { currentFilter ->
            Spacer(modifier = Modifier.height(8.dp))

            // Quick date range options
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Durations are rolling windows back from now, so "Today" means the last 24 hours
                // rather than since midnight. Month is 30 days: 2,592,000 as an Int, then times
                // 1000L gives 2,592,000,000 ms. That exceeds Int's maximum, which is why the final
                // factor is a Long.
                val quickRanges = listOf(
                    "Today" to (24 * 60 * 60 * 1000L),
                    "Week" to (7 * 24 * 60 * 60 * 1000L),
                    "Month" to (30 * 24 * 60 * 60 * 1000L)
                )

                // Each chip reads the clock on tap and replaces the whole range. weight(1f) splits
                // the row width equally among the three chips, and none shows as selected because
                // the current range is never compared to them.
                quickRanges.forEach { (label, duration) ->
                    AssistChip(
                        onClick = {
                            val now = System.currentTimeMillis()
                            onFilterChange(DateRangeFilter(now - duration, now))
                        },
                        label = { Text(label, style = MaterialTheme.typography.labelSmall) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * Tag filter section with multi-selection support
 */
@Composable
private fun TagFilterSection(
    filter: TagFilter?,
    availableTags: List<String>,
    onFilterChange: (TagFilter?) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Same null-means-off pattern as the other sections. The tag list and match mode below
            // appear only after this box is ticked.
            Checkbox(
                checked = filter != null,
                onCheckedChange = { enabled ->
                    if (enabled) {
                        // Enabling starts with no tags chosen and useAndOperation false, which
                        // corresponds to the "Any Tag" chip.
                        onFilterChange(TagFilter(emptyList(), false))
                    } else {
                        onFilterChange(null)
                    }
                }
            )

            Spacer(modifier = Modifier.width(8.dp))

            Text(
                text = "Filter by Tags",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
        }

        filter?.let { currentFilter ->
            Spacer(modifier = Modifier.height(8.dp))

            // Match type selector
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "Match:",
                    style = MaterialTheme.typography.labelMedium
                )

                // The two chips act as a pair driven by one Boolean, so exactly one of them shows
                // as selected. Tapping the already selected one re-emits the same value.
                FilterChip(
                    selected = !currentFilter.useAndOperation,
                    onClick = {
                        onFilterChange(currentFilter.copy(useAndOperation = false))
                    },
                    label = { Text("Any Tag") }
                )

                // "All Tags" sets useAndOperation to true; the chosen tags are kept unchanged by
                // copy.
                FilterChip(
                    selected = currentFilter.useAndOperation,
                    onClick = {
                        onFilterChange(currentFilter.copy(useAndOperation = true))
                    },
                    label = { Text("All Tags") }
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Tag selection
            Text(
                text = "Select tags:",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 16.dp)
            )

            Spacer(modifier = Modifier.height(4.dp))

            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Group tags into rows of 3 for predictable layout
                val rowsOfTags = availableTags.chunked(3)

                // Each chunk of up to three tags becomes one row. Seven tags, for example, give
                // rows of 3, 3 and 1.
                rowsOfTags.forEach { rowTags ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // isSelected is computed from currentFilter in this composition, and the
                        // click handler uses that captured value to decide whether to add or
                        // remove.
                        rowTags.forEach { tag ->
                            val isSelected = currentFilter.selectedTags.contains(tag)

                            FilterChip(
                                selected = isSelected,
                                onClick = {
                                    val newTags = if (isSelected) {
                                        // A tag already selected is removed from selectedTags.
                                        currentFilter.selectedTags - tag
                                    } else {
                                        // An unselected tag is appended. Because this branch runs
                                        // only when the tag is absent, tapping never adds
                                        // duplicates.
                                        currentFilter.selectedTags + tag
                                    }
                                    onFilterChange(currentFilter.copy(selectedTags = newTags))
                                },
                                label = {
                                    Text(
                                        text = tag,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                },
                                modifier = Modifier
                                    .weight(1f, fill = false) // Allow chips to shrink if needed
                            )
                        }

                        // Add spacers for incomplete rows to maintain alignment
                        repeat(3 - rowTags.size) {
                            // A short final row gets 3 - size spacers, so the seven-tag example
                            // adds two spacers after the lone chip. A full row gets none.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }

            // The count comes from selectedTags itself, not from availableTags, so it includes any
            // selected tag that is no longer offered in the list above.
            if (currentFilter.selectedTags.isNotEmpty()) {
                Spacer(modifier = Modifier.height(4.dp))
                // The count line is shown only when at least one tag is selected, so an enabled
                // but empty tag filter shows no count.
                Text(
                    text = "${currentFilter.selectedTags.size} tags selected",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
        }
    }
}
