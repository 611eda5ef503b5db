/*
 * Keeps a search index in step with the repository's note stream and answers queries against the
 * current note list. A collector started at construction builds the index from the first emission
 * that builds successfully, and afterwards diffs each new list against the previous snapshot to
 * remove, re-add or add single notes. A query runs on the IO dispatcher: notes are narrowed by
 * confidence, date and language, scored fuzzily or exactly per searchable field, sorted, capped,
 * then published through searchResults with one analytics event. searchAsync and clearSearch share
 * currentSearchJob, so a newer call cancels the pending search, and cleanup cancels the whole
 * scope, which also stops the collector.
 */
package online.dortetor.transcriber.search

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.ui.search.SearchFilter
import timber.log.Timber

/**
 * Central search engine for note content search and filtering
 * Provides full-text and fuzzy search with relevance ranking
 */
class NoteSearchEngine(
    private val noteRepository: NoteRepository,
    private val searchIndexer: SearchIndexer = SearchIndexer(),
    private val textHighlighter: TextHighlighter = TextHighlighter(),
    private val fuzzySearchEngine: FuzzySearchEngine = FuzzySearchEngine(),
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
) {
    
    /**
     * Holds only the job launched by the latest searchAsync, so the next searchAsync, clearSearch
     * or cleanup can cancel it; a direct call to search is not tracked here.
     */
    private var currentSearchJob: Job? = null
    /**
     * Becomes true only after buildIndex succeeds; until then every emission triggers a full build
     * instead of a diff, so a failed build is retried on the next emission.
     */
    private var isIndexBuilt = false
    
    // Search results and state
    private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
    /**
     * Holds the results of the last finished search, or an empty list after a failed one.
     */
    val searchResults: StateFlow<List<SearchResult>> = _searchResults.asStateFlow()
    
    /**
     * True from the start of a search's IO block until its analytics event has been emitted. A
     * cancelled search rethrows before the reset, so after one only clearSearch puts it back to
     * false.
     */
    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()
    
    /**
     * Created with no replay and no buffer, so emit suspends until every current subscriber has
     * taken the event, and with no subscribers the event is dropped.
     */
    private val _searchAnalytics = MutableSharedFlow<SearchAnalytics>()
    val searchAnalytics: SharedFlow<SearchAnalytics> = _searchAnalytics.asSharedFlow()
    
    // Last seen notes, used to compute incremental index updates
    private var lastNotesSnapshot: List<Note> = emptyList()
    
    /**
     * The collector runs in the injected scope for each list that getAllNotes emits, and it stops
     * only when that scope is cancelled. For example, a first emission of notes 1, 2 and 3 builds
     * the index, and a later emission of only 2 and 3 removes note 1 from the index.
     */
    init {
        // Observe note changes and update index incrementally
        coroutineScope.launch {
            noteRepository.getAllNotes().collect { notes ->
                if (isIndexBuilt) {
                    // Diffs against the list from the previous emission, not against what the
                    // indexer currently holds.
                    updateIndexIncrementally(lastNotesSnapshot, notes)
                } else {
                    buildSearchIndex(notes)
                }
                // Assigned after processing, so the next diff compares against this list even when
                // the indexing step above failed and only logged.
                lastNotesSnapshot = notes
            }
        }
    }
    
    /**
     * Perform search with the given query
     */
    suspend fun search(searchQuery: SearchQuery): List<SearchResult> {
        // An invalid query returns at once without touching searchResults or isSearching and
        // without emitting analytics.
        if (!searchQuery.isValid()) {
            return emptyList()
        }
        
        return withContext(Dispatchers.IO) {
            _isSearching.value = true
            val searchStartTime = System.currentTimeMillis()
            
            // The try covers fetching, ranking and publishing. Analytics are read afterwards from
            // the flow, so a failed search reports a count of 0.
            try {
                // Get all notes for search
                val allNotes = noteRepository.getAllNotes().first()
                
                // Perform search based on query type
                val results = performSearch(allNotes, searchQuery)
                
                // Update results
                _searchResults.value = results
                
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from searchAsync, clearSearch or cleanup ends the
                // coroutine instead of being logged as an error and clearing the results.
                throw e
            } catch (e: Exception) {
                Timber.e(e, "Error performing search: ${searchQuery.rawQuery}")
                _searchResults.value = emptyList()
            }
            
            // Record search analytics
            val searchTime = System.currentTimeMillis() - searchStartTime
            // Duration covers the note fetch, filtering, scoring and sorting, measured in
            // wall-clock milliseconds.
            val analytics = SearchAnalytics(
                query = searchQuery.rawQuery,
                resultsCount = _searchResults.value.size,
                searchDurationMs = searchTime,
                filterUsed = searchQuery.filter
            )
            
            _searchAnalytics.emit(analytics)
            
            _isSearching.value = false
            Timber.d("Search completed in ${searchTime}ms for query: ${searchQuery.rawQuery}")
            // Returns the flow's value rather than the local results, so the error path returns
            // the empty list it just published.
            _searchResults.value
        }
    }
    
    /**
     * Clear search results and reset state
     */
    fun clearSearch() {
        // Cancels only a search started through searchAsync; a caller's own search() coroutine
        // keeps running and may publish results afterwards.
        currentSearchJob?.cancel()
        _searchResults.value = emptyList()
        _isSearching.value = false
    }
    
    /**
     * Perform search asynchronously in a coroutine
     */
    fun searchAsync(searchQuery: SearchQuery): Job {
        // Cancels the previous search first, so rapid calls leave only the newest query able to
        // finish.
        currentSearchJob?.cancel()
        
        currentSearchJob = coroutineScope.launch {
            search(searchQuery)
        }
        
        // The field was assigned on the line above, so this returns the job just launched.
        return currentSearchJob!!
    }
    
    /**
     * Filtering runs before scoring, so excluded notes are never scored, and the cap is applied
     * after sorting, so it keeps the top entries under the chosen order. A negative maxResults
     * makes take throw, which search's catch turns into an empty result.
     */
    private suspend fun performSearch(
        notes: List<Note>,
        searchQuery: SearchQuery
    ): List<SearchResult> {
        
        // Apply basic filters first
        val filteredNotes = applyFilters(notes, searchQuery)
        
        // Perform search based on fuzzy tolerance
        val searchResults = if (searchQuery.fuzzyTolerance > 0) {
            // Any fuzzyTolerance above 0 takes this path; 0 or a negative tolerance uses exact
            // matching.
            performFuzzySearch(filteredNotes, searchQuery)
        } else {
            performExactSearch(filteredNotes, searchQuery)
        }
        
        // Sort results
        val sortedResults = sortResults(searchResults, filteredNotes, searchQuery.sortBy, searchQuery.sortOrder)
        
        // Apply result limit
        return sortedResults.take(searchQuery.maxResults)
    }
    
    /**
     * Each filter is optional and narrows the previous result. The date range is inclusive at both
     * ends: with a start of 100 and an end of 200, notes created at 100 and at 200 both stay.
     * Language is compared by exact, case-sensitive string equality.
     */
    private fun applyFilters(notes: List<Note>, searchQuery: SearchQuery): List<Note> {
        return notes.let { noteList ->
            var filtered = noteList
            
            // Apply confidence filter
            searchQuery.minConfidenceScore?.let { minScore ->
                filtered = filtered.filter { it.confidenceScore >= minScore }
            }
            
            // Apply date filter
            if (searchQuery.hasDateFilter) {
                filtered = filtered.filter { note ->
                    note.createdAt >= searchQuery.startDate!! && note.createdAt <= searchQuery.endDate!!
                }
            }
            
            // Apply language filter
            searchQuery.languageFilter?.let { language ->
                filtered = filtered.filter { it.language == language }
            }
            
            filtered
        }
    }
    
    /**
     * Relevance comes from the fuzzy engine for the whole note, while matching fields and snippets
     * are found per searchable field of the query's filter.
     */
    private suspend fun performFuzzySearch(
        notes: List<Note>,
        searchQuery: SearchQuery
    ): List<SearchResult> {
        
        return notes.mapNotNull { note ->
            // Calculate fuzzy relevance score
            val relevanceScore = fuzzySearchEngine.calculateFuzzyRelevance(note, searchQuery)
            
            // The test is strict, so a score of exactly 0.1 is dropped.
            if (relevanceScore > 0.1f) { // Include even low-relevance fuzzy matches
                // Find fuzzy matching fields
                val matchingFields = findFuzzyMatchingFields(note, searchQuery)
                
                // Extract fuzzy highlighted snippets
                val snippets = extractFuzzyHighlightedSnippets(note, searchQuery)
                
                SearchResult(
                    noteId = note.id,
                    relevanceScore = relevanceScore,
                    matchingFields = matchingFields,
                    highlightedSnippets = snippets
                )
            } else {
                null
            }
        }
    }
    
    /**
     * Terms are rebuilt from the raw query rather than taken from the query's processed terms, and
     * the rebuilt copy drives scoring, field matching and snippets below.
     */
    private fun performExactSearch(
        notes: List<Note>,
        typedQuery: SearchQuery
    ): List<SearchResult> {
        // QueryParser's operators: a note holding an excluded word drops out; the other operators'
        // texts (a quoted phrase whole) are the terms, so a plain query keeps its processed terms.
        val (excluded, kept) = QueryParser().parse(typedQuery.rawQuery).partition { it.type == OperatorType.EXCLUDE }
        // Each kept operator value is lowercased, one-character terms are dropped and duplicates
        // removed. For example, the values "Meeting", "a" and "meeting" become the single term
        // "meeting"; if nothing remains, every note scores 0.
        val searchQuery = typedQuery.copy(processedTerms = kept.map { op -> op.value.map { it.lowercaseChar() }.joinToString("") }.filter { it.length > 1 }.distinct())
        
        // A note drops out if any non-blank excluded value occurs as a case-insensitive substring
        // in any field of the active filter. A note whose filter yields no fields is kept here but
        // scores 0 below.
        return notes.filterNot { note ->
            excluded.isNotEmpty() && getSearchableFields(note, searchQuery.filter).values.let { fields ->
                excluded.any { op -> op.value.isNotBlank() && fields.any { it.contains(op.value, ignoreCase = true) } }
            }
        }.mapNotNull { note ->
            // Check if note matches search query
            val relevanceScore = calculateRelevanceScore(note, searchQuery)
            
            // Only strictly positive scores produce a result.
            if (relevanceScore > 0) {
                // Find matching fields
                val matchingFields = findMatchingFields(note, searchQuery)
                
                // Extract highlighted snippets
                val snippets = extractHighlightedSnippets(note, searchQuery)
                
                SearchResult(
                    noteId = note.id,
                    relevanceScore = relevanceScore,
                    matchingFields = matchingFields,
                    highlightedSnippets = snippets
                )
            } else {
                null
            }
        }
    }
    
    /**
     * Averages the weighted field scores over the non-blank fields only. For example, a
     * transcribed score of 0.5 (weight 1.0) and an enhanced score of 0.4 (weight 1.2) with a blank
     * filename give (0.5 + 0.48) / 2 = 0.49. A non-blank field that does not match still counts in
     * the divisor and lowers the average.
     */
    private fun calculateRelevanceScore(note: Note, searchQuery: SearchQuery): Float {
        val searchTerms = searchQuery.processedTerms
        if (searchTerms.isEmpty()) return 0f
        
        var totalScore = 0f
        var fieldCount = 0
        
        // Get searchable fields based on filter
        val searchableFields = getSearchableFields(note, searchQuery.filter)
        
        searchableFields.forEach { (fieldType, text) ->
            if (text.isNotBlank()) {
                val fieldScore = textHighlighter.calculateRelevanceScore(text, searchTerms)
                val weightedScore = fieldScore * getFieldWeight(fieldType)
                totalScore += weightedScore
                fieldCount++
            }
        }
        
        return if (fieldCount > 0) totalScore / fieldCount else 0f
    }
    
    /**
     * The when covers every filter, and a filter that yields an empty map makes the note
     * unsearchable in exact scoring, matching fields and snippets. Missing enhanced text or file
     * names become empty strings, which later steps skip as blank.
     */
    private fun getSearchableFields(note: Note, filter: SearchFilter): Map<SearchFieldType, String> {
        return when (filter) {
            SearchFilter.ALL -> mapOf(
                SearchFieldType.TRANSCRIBED_TEXT to note.transcribedText,
                SearchFieldType.ENHANCED_TEXT to (note.enhancedText ?: ""),
                SearchFieldType.FILENAME to (note.audioFileName ?: ""),
                SearchFieldType.LANGUAGE to note.language
            )
            
            SearchFilter.CONTENT_ONLY -> mapOf(
                SearchFieldType.TRANSCRIBED_TEXT to note.transcribedText,
                SearchFieldType.ENHANCED_TEXT to (note.enhancedText ?: "")
            )
            
            SearchFilter.METADATA_ONLY -> mapOf(
                SearchFieldType.FILENAME to (note.audioFileName ?: ""),
                SearchFieldType.LANGUAGE to note.language,
                SearchFieldType.TIMESTAMP to note.createdAt.toString()
            )
            
            SearchFilter.ENHANCED_TEXT -> mapOf(
                SearchFieldType.ENHANCED_TEXT to (note.enhancedText ?: "")
            )
            
            // The 0.8 threshold is inclusive; notes below it contribute no fields.
            SearchFilter.HIGH_CONFIDENCE -> {
                if (note.confidenceScore >= 0.8f) {
                    mapOf(
                        SearchFieldType.TRANSCRIBED_TEXT to note.transcribedText,
                        SearchFieldType.ENHANCED_TEXT to (note.enhancedText ?: "")
                    )
                } else {
                    emptyMap()
                }
            }
            
            SearchFilter.RECENT -> {
                // Recomputed on each call from the current clock in milliseconds. The product
                // 604,800,000 fits in an Int, and the comparison treats createdAt as epoch
                // milliseconds.
                val weekAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)
                if (note.createdAt >= weekAgo) {
                    mapOf(
                        SearchFieldType.TRANSCRIBED_TEXT to note.transcribedText,
                        SearchFieldType.ENHANCED_TEXT to (note.enhancedText ?: "")
                    )
                } else {
                    emptyMap()
                }
            }
            
            // With no fields, exact search scores every note 0 under this filter.
            SearchFilter.TAGS_ONLY -> {
                emptyMap()
            }
        }
    }
    
    /**
     * Weights scale each field score before averaging, so the same match counts 20% more in
     * enhanced text than in transcribed text and 70% less in a timestamp.
     */
    private fun getFieldWeight(fieldType: SearchFieldType): Float {
        return when (fieldType) {
            SearchFieldType.ENHANCED_TEXT -> 1.2f      // Higher weight for enhanced text
            SearchFieldType.TRANSCRIBED_TEXT -> 1.0f   // Standard weight
            SearchFieldType.FILENAME -> 0.8f           // Lower weight for filename
            SearchFieldType.LANGUAGE -> 0.5f           // Lower weight for language
            SearchFieldType.TIMESTAMP -> 0.3f          // Lowest weight for timestamp
            SearchFieldType.METADATA -> 0.6f           // Medium weight for metadata
        }
    }
    
    /**
     * Adds one entry per non-blank field that has at least one match. The snippet is the first one
     * the highlighter extracts, or the field's first 100 characters when it extracts none.
     */
    private fun findMatchingFields(note: Note, searchQuery: SearchQuery): List<MatchingField> {
        val searchTerms = searchQuery.processedTerms
        val matchingFields = mutableListOf<MatchingField>()
        
        val searchableFields = getSearchableFields(note, searchQuery.filter)
        
        searchableFields.forEach { (fieldType, text) ->
            if (text.isNotBlank()) {
                val matches = textHighlighter.findMatches(text, searchTerms)
                if (matches.isNotEmpty()) {
                    val snippet = textHighlighter.extractSnippets(text, searchTerms, 1)
                        .firstOrNull()?.text ?: text.take(100)
                    
                    matchingFields.add(
                        MatchingField(
                            fieldName = fieldType.name,
                            fieldType = fieldType,
                            matchCount = matches.size,
                            snippet = snippet
                        )
                    )
                }
            }
        }
        
        return matchingFields
    }
    
    private fun extractHighlightedSnippets(note: Note, searchQuery: SearchQuery): List<TextSnippet> {
        val searchTerms = searchQuery.processedTerms
        val searchableFields = getSearchableFields(note, searchQuery.filter)
        val snippets = mutableListOf<TextSnippet>()
        
        searchableFields.forEach { (fieldType, text) ->
            if (text.isNotBlank()) {
                val fieldSnippets = textHighlighter.extractSnippets(text, searchTerms)
                // Snippets from the highlighter are copied with the field they came from, so
                // callers can tell transcribed and enhanced text apart.
                snippets.addAll(fieldSnippets.map { it.copy(fieldType = fieldType) })
            }
        }
        
        return snippets
    }
    
    /**
     * Same shape as the exact version, but the preview is always the field's first 100 characters
     * rather than text around the match.
     */
    private fun findFuzzyMatchingFields(note: Note, searchQuery: SearchQuery): List<MatchingField> {
        val searchableFields = getSearchableFields(note, searchQuery.filter)
        val matchingFields = mutableListOf<MatchingField>()
        
        searchableFields.forEach { (fieldType, text) ->
            if (text.isNotBlank()) {
                val matches = fuzzySearchEngine.findFuzzyMatches(text, searchQuery.processedTerms, searchQuery.fuzzyTolerance)
                if (matches.isNotEmpty()) {
                    val previewText = text.take(100) // Simple preview for fuzzy matches
                    
                    matchingFields.add(
                        MatchingField(
                            fieldName = fieldType.name,
                            fieldType = fieldType,
                            matchCount = matches.size,
                            snippet = previewText
                        )
                    )
                }
            }
        }
        
        return matchingFields
    }
    
    private fun extractFuzzyHighlightedSnippets(note: Note, searchQuery: SearchQuery): List<TextSnippet> {
        val searchableFields = getSearchableFields(note, searchQuery.filter)
        val snippets = mutableListOf<TextSnippet>()
        
        searchableFields.forEach { (fieldType, text) ->
            if (text.isNotBlank()) {
                val fieldSnippets = fuzzySearchEngine.extractFuzzySnippets(
                    text, 
                    searchQuery.processedTerms, 
                    searchQuery.fuzzyTolerance
                )
                // Tags each fuzzy snippet with its source field, as in the exact path.
                snippets.addAll(fieldSnippets.map { it.copy(fieldType = fieldType) })
            }
        }
        
        return snippets
    }
    
    /**
     * Looks notes up by id among the filtered notes that produced the results. Kotlin ranks null
     * below any value, so a descending sort puts entries with no key last, and the sorts are
     * stable, so equal keys keep the scoring order.
     */
    private fun sortResults(
        results: List<SearchResult>,
        notes: List<Note>,
        sortBy: SearchSortBy,
        sortOrder: SortOrder
    ): List<SearchResult> {
        
        val notesById = notes.associateBy { it.id }
        val sortedResults = when (sortBy) {
            SearchSortBy.RELEVANCE -> results.sortedByDescending { it.relevanceScore }
            
            SearchSortBy.DATE_CREATED -> {
                results.sortedByDescending { notesById[it.noteId]?.createdAt }
            }
            
            SearchSortBy.DATE_UPDATED -> {
                results.sortedByDescending { notesById[it.noteId]?.updatedAt }
            }
            
            SearchSortBy.CONFIDENCE_SCORE -> {
                results.sortedByDescending { notesById[it.noteId]?.confidenceScore }
            }
            
            SearchSortBy.DURATION -> {
                results.sortedByDescending { notesById[it.noteId]?.duration }
            }
            
            SearchSortBy.ALPHABETICAL -> {
                // The key is the first 50 characters of the enhanced text, or of the transcribed
                // text when there is none, compared case-sensitively in descending order.
                results.sortedByDescending { notesById[it.noteId]?.let { note -> note.enhancedText?.take(50) ?: note.transcribedText.take(50) } }
            }
        }
        
        // Reversal applies to every branch. RELEVANCE and CONFIDENCE_SCORE then list the lowest
        // scores first, and the date, duration and title orderings run the other way.
        return if (sortOrder == SortOrder.ASCENDING) sortedResults.reversed() else sortedResults
    }
    
    /**
     * Skips the rebuild only when an index already exists and the list is empty. This guard
     * matters for the fallback in updateIndexIncrementally, which calls here while isIndexBuilt is
     * already true.
     */
    private suspend fun buildSearchIndex(notes: List<Note>) {
        if (isIndexBuilt && notes.isEmpty()) return
        
        withContext(Dispatchers.IO) {
            try {
                searchIndexer.buildIndex(notes)
                // Set only after buildIndex returns, so an exception leaves the flag false and the
                // next emission tries a full build again.
                isIndexBuilt = true
                Timber.d("Search index built for ${notes.size} notes")
            } catch (e: Exception) {
                Timber.e(e, "Error building search index")
            }
        }
    }
    
    /**
     * Diffs by note id. For example, old notes 1, 2 and 3 against new notes 2, a changed 3 and a
     * new 4 remove 1, remove and re-add 3, and add 4, giving 3 changes in the log.
     */
    private suspend fun updateIndexIncrementally(oldNotes: List<Note>, newNotes: List<Note>) {
        withContext(Dispatchers.IO) {
            try {
                // Create lookup maps for efficient comparison
                val oldNoteMap = oldNotes.associateBy { it.id }
                val newNoteMap = newNotes.associateBy { it.id }
                
                // Find notes that were removed
                val removedNoteIds = oldNoteMap.keys - newNoteMap.keys
                removedNoteIds.forEach { noteId ->
                    searchIndexer.removeNoteFromIndex(noteId)
                    Timber.v("Removed note from search index: $noteId")
                }
                
                // Find notes that were added or modified
                val changedNotes = newNotes.filter { newNote ->
                    val oldNote = oldNoteMap[newNote.id]
                    // Notes with a new id, or with an id whose indexed content or updatedAt
                    // differs, count as changed.
                    oldNote == null || hasNoteChanged(oldNote, newNote)
                }
                
                // Add or update changed notes
                changedNotes.forEach { note ->
                    val wasExisting = oldNoteMap.containsKey(note.id)
                    if (wasExisting) {
                        // A changed note is removed before being re-added, so the indexer never
                        // receives the same id twice.
                        searchIndexer.removeNoteFromIndex(note.id)
                    }
                    searchIndexer.addNoteToIndex(note)
                    Timber.v("${if (wasExisting) "Updated" else "Added"} note in search index: ${note.id}")
                }
                
                val totalChanges = removedNoteIds.size + changedNotes.size
                if (totalChanges > 0) {
                    Timber.d("Incrementally updated search index: $totalChanges changes processed")
                } else {
                    Timber.v("No search index updates needed")
                }
                
            } catch (e: Exception) {
                // Any failure in the diff falls back to rebuilding from the whole new list.
                // Removals done before the failure are not undone first.
                Timber.e(e, "Error updating search index incrementally, falling back to full rebuild")
                // Fallback to full rebuild if incremental update fails
                buildSearchIndex(newNotes)
            }
        }
    }
    
    /**
     * Check if note content has changed enough to require reindexing
     */
    private fun hasNoteChanged(oldNote: Note, newNote: Note): Boolean {
        // Compares only the indexed text fields, the language and updatedAt, so a change to
        // confidenceScore or duration alone does not reindex the note.
        return oldNote.transcribedText != newNote.transcribedText ||
               oldNote.enhancedText != newNote.enhancedText ||
               oldNote.audioFileName != newNote.audioFileName ||
               oldNote.language != newNote.language ||
               oldNote.updatedAt != newNote.updatedAt
    }
    
    /**
     * Cancel the current search and the engine's coroutine scope
     */
    fun cleanup() {
        // Cancelling the scope stops the note collector and any running searchAsync. Later
        // searchAsync calls launch into the cancelled scope, so their jobs are cancelled at once
        // and never search.
        currentSearchJob?.cancel()
        coroutineScope.cancel()
    }
}
