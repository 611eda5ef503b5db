/*
 * Adds one page to the displayed notes when the last visible item comes within preloadThreshold of
 * the list's end, as long as nothing is loading and hasMore is set. It grows displayedNotes as a
 * prefix of filteredNotes, updates the counts in performanceState, then advances currentPage.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import online.dortetor.transcriber.data.entity.Note

/**
 * FlowCollector for scroll-based pagination
 */
class ScrollPageCollector(
    private val paginationConfig: PaginationConfig,
    private val performanceState: MutableState<NoteListPerformanceState>,
    private val currentPage: MutableIntState,
    private val filteredNotes: MutableState<List<Note>>,
    private val displayedNotes: MutableState<List<Note>>
) : FlowCollector<LazyListLayoutInfo> {
    
    override suspend fun emit(value: LazyListLayoutInfo) {
        val totalItemsCount = value.totalItemsCount
        // An empty visible list counts as index 0.
        val lastVisibleItemIndex = value.visibleItemsInfo.lastOrNull()?.index ?: 0
        
        // If we're near the end, load more
        if (!performanceState.value.isLoading && performanceState.value.hasMore) {
            if (lastVisibleItemIndex >= totalItemsCount - paginationConfig.preloadThreshold) {
                val nextPage = currentPage.intValue + 1
                // Example: pageSize 20, 45 filtered notes, page 0. nextPage 1 gives endIndex 40,
                // and the next trigger gives min(60, 45) = 45 with hasMore false. startIndex only
                // feeds endIndex.
                val startIndex = nextPage * paginationConfig.pageSize
                val endIndex = minOf(startIndex + paginationConfig.pageSize, filteredNotes.value.size)
                
                displayedNotes.value = filteredNotes.value.take(endIndex)
                
                performanceState.value = performanceState.value.copy(
                    displayedNotes = displayedNotes.value.size,
                    hasMore = endIndex < filteredNotes.value.size
                )
                
                currentPage.intValue = nextPage
            }
        }
    }
}
