/*
 * Pairs a stored Note with the SearchResult computed for it.
 */
package online.dortetor.transcriber.search

import online.dortetor.transcriber.data.entity.Note

data class NoteWithSearchResult(
    val note: Note,
    val searchResult: SearchResult
)
