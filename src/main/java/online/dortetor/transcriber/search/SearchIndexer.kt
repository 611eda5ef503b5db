/*
 * Keeps an in-memory inverted index that maps lowercased terms to the ids of the notes containing
 * them. Terms come from each note's transcription, enhanced text, audio file name and language.
 * buildIndex clears everything, fills the note and term maps in one pass, then derives the n-gram
 * map from the finished term set. addNoteToIndex updates the note and term maps, and
 * removeNoteFromIndex also prunes n-gram entries for terms it drops; both recompute the document
 * count and average length afterwards. Queries read these shared maps and counters: term
 * intersection, BM25 and TF-IDF scoring, and prefix plus n-gram suggestions.
 */
package online.dortetor.transcriber.search

import java.util.concurrent.ConcurrentHashMap

import kotlin.math.ln

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import online.dortetor.transcriber.data.entity.Note

import timber.log.Timber

/**
 * Search indexer for note content
 * Builds a term index used for TF-IDF and BM25 scoring
 */
class SearchIndexer {
    
    /**
     * Keyed by lowercased term; each entry's noteIds holds every indexed note whose fields
     * produced that term, and its size is the document frequency used in scoring.
     */
    private val termIndex = ConcurrentHashMap<String, IndexedTerm>()
    /**
     * Keyed by note id, holding the note's term set, merged term counts and per-field character
     * lengths.
     */
    private val noteIndex = ConcurrentHashMap<String, IndexedNote>()
    /**
     * Maps each 2-gram and 3-gram to the terms containing it; only terms of three or more
     * characters are entered.
     */
    private val nGramIndex = ConcurrentHashMap<String, MutableSet<String>>()
    
    private var totalDocuments = 0
    /**
     * Mean of the summed field lengths per note, measured in characters rather than terms; BM25
     * uses it for length normalisation.
     */
    private var averageDocumentLength = 0.0
    
    /**
     * Build or rebuild the entire search index from notes
     */
    suspend fun buildIndex(notes: List<Note>) = withContext(Dispatchers.IO) {
        // Clearing first means notes missing from the new list disappear from every map and
        // counter.
        clearIndex()
        
        val startTime = System.currentTimeMillis()
        totalDocuments = notes.size
        
        var totalLength = 0
        
        // First pass: build document index
        notes.forEach { note ->
            val indexedNote = indexNote(note)
            noteIndex[note.id] = indexedNote
            // Field lengths are character counts, so a note with a 120-character transcription and
            // a 2-character language adds 122.
            totalLength += indexedNote.fieldLengths.values.sum()
            
            // Update term index
            indexedNote.terms.forEach { term ->
                val indexedTerm = termIndex.getOrPut(term) { IndexedTerm(term) }
                indexedTerm.noteIds.add(note.id)
            }
        }
        
        // Calculate average document length
        averageDocumentLength = if (totalDocuments > 0) {
            totalLength.toDouble() / totalDocuments
        } else 0.0
        
        // Second pass: build N-gram index for fuzzy search
        buildNGramIndex()
        
        val time = System.currentTimeMillis() - startTime
        Timber.d("Search index built in ${time}ms for $totalDocuments documents")
    }
    
    /**
     * Add a single note to the index
     */
    fun addNoteToIndex(note: Note) {
        val indexedNote = indexNote(note)
        noteIndex[note.id] = indexedNote
        
        // Update term index
        indexedNote.terms.forEach { term ->
            val indexedTerm = termIndex.getOrPut(term) { IndexedTerm(term) }
            indexedTerm.noteIds.add(note.id)
        }
        
        // Update document count and average length
        totalDocuments++
        val totalLength = noteIndex.values.sumOf { it.fieldLengths.values.sum() }
        // The total is re-summed over every indexed note rather than updated incrementally, so it
        // costs time proportional to the index size.
        averageDocumentLength = if (totalDocuments > 0) {
            totalLength.toDouble() / totalDocuments
        } else 0.0
    }
    
    /**
     * Remove a note from the index
     */
    fun removeNoteFromIndex(noteId: String) {
        val indexedNote = noteIndex.remove(noteId)
        if (indexedNote != null) {
            // Each term loses this note id; a term left with no notes is dropped, along with its
            // entries in the 2-gram and 3-gram sets, mirroring how buildNGramIndex filed it.
            indexedNote.terms.forEach { term ->
                termIndex[term]?.noteIds?.remove(noteId)
                // Remove term if no documents contain it
                if (termIndex[term]?.noteIds?.isEmpty() == true) {
                    termIndex.remove(term)
                    (generateNGrams(term, 2) + generateNGrams(term, 3)).forEach { nGramIndex[it]?.remove(term) }
                }
            }
            // Decrements only when the id was actually indexed, since the whole block depends on
            // the removal returning an entry.
            totalDocuments--
            val totalLength = noteIndex.values.sumOf { it.fieldLengths.values.sum() }
            averageDocumentLength = if (totalDocuments > 0) {
                totalLength.toDouble() / totalDocuments
            } else 0.0
        }
    }
    
    /**
     * Search for notes containing specific terms (intersection)
     */
    fun searchTerms(searchTerms: List<String>): List<String> {
        // Guards the reduce below, which would throw on an empty list.
        if (searchTerms.isEmpty()) return emptyList()
        
        // Lookups are lowercased to match extractTerms; an unknown term yields an empty set, which
        // makes the whole intersection empty.
        val termMatches = searchTerms.map { term ->
            termIndex[term.lowercase()]?.noteIds ?: emptySet()
        }
        
        // Find intersection of all term matches
        return termMatches.reduce { acc, noteIds ->
            acc.intersect(noteIds)
        }.toList()
    }
    
    /**
     * Calculate BM25 relevance score for a note and search terms
     */
    fun calculateBM25Score(
        searchTerms: List<String>, 
        noteId: String, 
        k1: Double = 1.5, 
        b: Double = 0.75
    ): Double {
        val indexedNote = noteIndex[noteId] ?: return 0.0
        val docLength = indexedNote.fieldLengths.values.sum()
        
        var score = 0.0
        searchTerms.forEach { term ->
            val indexedTerm = termIndex[term.lowercase()]
            if (indexedTerm != null && indexedTerm.noteIds.contains(noteId)) {
                val termFreq = indexedNote.termFrequencies[term.lowercase()] ?: 0
                val documentFreq = indexedTerm.noteIds.size
                // BM25 inverse document frequency: with 10 documents and the term in 2, idf =
                // ln(8.5 / 2.5) ≈ 1.22.
                val idf = ln((totalDocuments - documentFreq + 0.5) / (documentFreq + 0.5))
                
                val numerator = termFreq * (k1 + 1)
                // Longer-than-average notes get a larger denominator; when docLength equals the
                // average the factor is 1, so termFreq 3 with k1 1.5 gives 7.5 / 4.5 ≈ 1.67.
                val denominator = termFreq + k1 * (1 - b + b * (docLength / averageDocumentLength))
                
                // Continuing the example, this term adds about 1.67 × 1.22 ≈ 2.04; per-term
                // contributions are summed over all search terms.
                score += idf * numerator / denominator
            }
        }
        
        return score
    }
    
    /**
     * Calculate TF-IDF score for a term in a document
     */
    fun calculateTFIDF(term: String, noteId: String): Double {
        val indexedNote = noteIndex[noteId] ?: return 0.0
        val indexedTerm = termIndex[term.lowercase()] ?: return 0.0
        
        val tf = (indexedNote.termFrequencies[term.lowercase()] ?: 0).toDouble()
        // Divides by the total of all term counts in the note, so a term seen 4 times among 20
        // counted terms gets 0.2.
        val maxTf = indexedNote.termFrequencies.values.sum().toDouble()
        val normalizedTf = if (maxTf > 0) tf / maxTf else 0.0
        
        val documentFreq = indexedTerm.noteIds.size.toDouble()
        // With 10 documents and the term in 2, idf = ln(5) ≈ 1.61, and the example above scores
        // about 0.32.
        val idf = if (documentFreq > 0) ln(totalDocuments / documentFreq) else 0.0
        
        return normalizedTf * idf
    }
    
    /**
     * Get suggested terms for autocomplete/fuzzy search
     */
    fun getSuggestedTerms(partialTerm: String, maxSuggestions: Int = 10): List<String> {
        // Single-character input returns nothing, matching extractTerms, which never indexes
        // one-letter tokens.
        if (partialTerm.length < 2) return emptyList()
        
        val suggestions = mutableSetOf<String>()
        val lowerPartial = partialTerm.lowercase()
        
        // Exact prefix matches
        termIndex.keys.filter { it.startsWith(lowerPartial) }
            .sortedByDescending { termIndex[it]?.noteIds?.size ?: 0 }
            .take(maxSuggestions)
            .forEach { suggestions.add(it) }
        
        // Prefix matches are ordered by how many notes use each term; fuzzy matching runs only if
        // they leave room.
        if (suggestions.size >= maxSuggestions) {
            return suggestions.toList()
        }
        
        // N-gram based fuzzy matches using the N-gram index
        val nGrams = generateNGrams(lowerPartial, 2) // Use 2-grams for broad matching
        // Every bigram of the input pulls in the indexed terms containing it, so a term can appear
        // once per shared bigram.
        val ngramSuggestions = nGrams.flatMap { ngram -> 
            nGramIndex[ngram] ?: emptySet() 
        }
        
        // Candidates are ranked by that repeat count: for "mee" the bigrams are "me" and "ee", so
        // "meeting" scores 2 and "mention" scores 1.
        val ngramMatches = ngramSuggestions
            .filter { !suggestions.contains(it) }
            .groupBy { it }
            .mapValues { it.value.size }
            .toList()
            .sortedByDescending { it.second }
            .map { it.first }
    
        // Only enough fuzzy matches are added to reach maxSuggestions; the set keeps insertion
        // order, so prefix matches come first.
        suggestions.addAll(ngramMatches.take(maxSuggestions - suggestions.size))
        
        return suggestions.toList()
    }
    
    /**
     * Get statistics about the index
     */
    fun getIndexStats(): IndexStats {
        // Arguments are positional: document count, distinct terms, distinct n-grams, average
        // length, and the largest note count of any term, or 0 when no terms exist.
        return IndexStats(
            totalDocuments,
            termIndex.size,
            nGramIndex.size,
            averageDocumentLength,
            termIndex.values.maxOfOrNull { it.noteIds.size } ?: 0
        )
    }
    
    /**
     * Get most frequent terms across the index
     */
    fun getMostFrequentTerms(limit: Int = 50): List<Pair<String, Int>> {
        // Ranks terms by how many notes contain them, not by total occurrences.
        return termIndex.values
            .map { it.term to it.noteIds.size }
            .sortedByDescending { it.second }
            .take(limit)
    }
    
    /**
     * Check if a note is indexed
     */
    fun isIndexed(noteId: String): Boolean = noteIndex.containsKey(noteId)
    
    /**
     * Clear the entire index
     */
    private fun clearIndex() {
        // Resets both counters along with the maps, so scores stay consistent with an empty index.
        termIndex.clear()
        noteIndex.clear()
        nGramIndex.clear()
        totalDocuments = 0
        averageDocumentLength = 0.0
    }
    
    /**
     * Get the number of notes containing a term
     */
    fun getTermFrequency(term: String): Int {
        // Returns document frequency, the number of notes containing the term, not its occurrence
        // count.
        return termIndex[term.lowercase()]?.noteIds?.size ?: 0
    }
    
    /**
     * Counts from every field are merged into one map, so "meeting" twice in the transcription and
     * once in the enhanced text is stored as 3.
     */
    private fun indexNote(note: Note): IndexedNote {
        val allTerms = mutableSetOf<String>()
        val termFrequencies = mutableMapOf<String, Int>()
        val fieldLengths = mutableMapOf<SearchFieldType, Int>()
        
        // Index transcribed text
        val transcribedTerms = extractTerms(note.transcribedText)
        allTerms.addAll(transcribedTerms.keys)
        transcribedTerms.forEach { (term, freq) ->
            termFrequencies[term] = termFrequencies.getOrDefault(term, 0) + freq
        }
        // Transcription and language are always recorded; enhanced text and file name get a length
        // entry only when non-null.
        fieldLengths[SearchFieldType.TRANSCRIBED_TEXT] = note.transcribedText.length
        
        // Index enhanced text
        note.enhancedText?.let { enhancedText ->
            val enhancedTerms = extractTerms(enhancedText)
            allTerms.addAll(enhancedTerms.keys)
            enhancedTerms.forEach { (term, freq) ->
                termFrequencies[term] = termFrequencies.getOrDefault(term, 0) + freq
            }
            fieldLengths[SearchFieldType.ENHANCED_TEXT] = enhancedText.length
        }
        
        // Index filename
        note.audioFileName?.let { filename ->
            val filenameTerms = extractTerms(filename)
            allTerms.addAll(filenameTerms.keys)
            filenameTerms.forEach { (term, freq) ->
                termFrequencies[term] = termFrequencies.getOrDefault(term, 0) + freq
            }
            fieldLengths[SearchFieldType.FILENAME] = filename.length
        }
        
        // Index language
        val languageTerms = extractTerms(note.language)
        allTerms.addAll(languageTerms.keys)
        languageTerms.forEach { (term, freq) ->
            termFrequencies[term] = termFrequencies.getOrDefault(term, 0) + freq
        }
        fieldLengths[SearchFieldType.LANGUAGE] = note.language.length
        
        return IndexedNote(
            note.id,
            allTerms,
            termFrequencies,
            fieldLengths
        )
    }
    
    /**
     * Blank input yields an empty map.
     */
    private fun extractTerms(text: String): Map<String, Int> {
        // Splitting on \W+ can produce empty strings at the edges, which the length filter below
        // discards along with one-letter words.
        if (text.isBlank()) return emptyMap()
        
        // Simple tokenization on non-word characters
        val words = text.lowercase()
            .split("\\W+".toRegex())
            .filter { it.length > 1 }
        
        // Counts repeats, so "Test, a test!" becomes {test=2}.
        return words.groupBy { it }.mapValues { it.value.size }
    }
    
    /**
     * Runs only from buildIndex, after the term map is complete.
     */
    private fun buildNGramIndex() {
        // Build N-gram index for fuzzy matching
        termIndex.keys.forEach { term ->
            if (term.length >= 3) {
                // Generate 2-grams and 3-grams
                val ngrams = generateNGrams(term, 2) + generateNGrams(term, 3)
                ngrams.forEach { ngram ->
                    nGramIndex.getOrPut(ngram) { mutableSetOf() }.add(term)
                }
            }
        }
    }
    
    /**
     * Yields overlapping substrings: "note" with n = 2 gives no, ot, te; text shorter than n gives
     * an empty list.
     */
    private fun generateNGrams(text: String, n: Int): List<String> {
        if (text.length < n) return emptyList()
        
        return (0..text.length - n).map { i ->
            text.substring(i, i + n)
        }
    }
}
