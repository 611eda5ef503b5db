package online.dortetor.transcriber.data.repository

import online.dortetor.transcriber.ui.notes.NoteCategory

/**
 * Estadísticas de las notas
 */
data class NoteStatistics(
    val totalNotes: Int = 0,
    val totalWords: Int = 0,
    val totalCharacters: Int = 0,
    val totalDuration: Long = 0L,
    val averageWordsPerNote: Double = 0.0,
    val categoryDistribution: Map<NoteCategory, Int> = emptyMap(),
    val mostActiveCategory: NoteCategory = NoteCategory.UNKNOWN,
    val averageReadingTime: Int = 0,
    val notesWithAudio: Int = 0,
    val multiSessionNotes: Int = 0
)
