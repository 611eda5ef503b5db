package online.dortetor.transcriber.duplicate

import online.dortetor.transcriber.data.entity.Note

/**
 * Represents a potential duplicate recording match
 */
data class DuplicateMatch(
    val note: Note,                          // The potentially duplicate note
    val similarity: Float,                   // Similarity score
    val matchType: DuplicateMatchType,       // Type of match detected
    val matchReasons: List<String>           // Reasons why this was flagged as duplicate
)
