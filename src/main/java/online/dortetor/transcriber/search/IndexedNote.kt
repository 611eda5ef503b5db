/*
 * Holds one note's id, terms, per-term counts and per-field lengths.
 */
package online.dortetor.transcriber.search

data class IndexedNote(
    val noteId: String,
    val terms: Set<String>,
    val termFrequencies: Map<String, Int>,
    val fieldLengths: Map<SearchFieldType, Int>
)
