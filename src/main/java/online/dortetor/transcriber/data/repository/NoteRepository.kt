package online.dortetor.transcriber.data.repository

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.analytics.PerformanceAnalytics
import online.dortetor.transcriber.data.dao.SimpleNoteDao
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.TextSegment
import online.dortetor.transcriber.data.entity.TextSegmentUtils
import online.dortetor.transcriber.data.entity.getTextSegments
import timber.log.Timber

/**
 * Repository class for Note operations
 * Provides a clean API for UI components to interact with note data
 */
class NoteRepository private constructor(
    private val context: Context,
    private val noteDao: SimpleNoteDao
) {

    // Analytics Manager instance
    private val analyticsManager: AnalyticsManager by lazy {
        // Lazy, so the analytics singleton is created on first use, inside the IO context of
        // whichever call needs it.
        AnalyticsManager.getInstance(context)
    }
    
    // Performance Analytics instance for error tracking
    private val performanceAnalytics: PerformanceAnalytics by lazy {
        PerformanceAnalytics.getInstance(context)
    }

    companion object {
        /**
         * Volatile makes an instance assigned under the lock visible to the unsynchronized read in
         * both accessors.
         */
        @Volatile
        private var INSTANCE: NoteRepository? = null

        /**
         * Get singleton instance of NoteRepository
         * @param context Application context
         * @return NoteRepository instance
         */
        suspend fun getInstance(context: Context): NoteRepository {
            // The first read is unsynchronized and relies on the @Volatile field. The second null
            // check inside the lock stops two callers that both saw null from building two
            // repositories. Nothing in this body suspends, so this behaves exactly like
            // getInstanceNow.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val database = SimpleVoxaNotesDatabase.getDatabase(context)
                    // Only the application context is kept, so this process-wide singleton never
                    // holds on to an Activity or other short-lived context.
                    val repository = NoteRepository(context.applicationContext, database.noteDao())
                    INSTANCE = repository
                    repository
                }
            }
        }

        /**
         * Get instance synchronously
         * @param context Application context
         * @return NoteRepository instance
         */
        fun getInstanceNow(context: Context): NoteRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val database = SimpleVoxaNotesDatabase.getDatabase(context)
                    val repository = NoteRepository(context.applicationContext, database.noteDao())
                    INSTANCE = repository
                    repository
                }
            }
        }
    }

    /**
     * Get the most recent notes
     * @param limit Maximum number of notes to return
     * @return List of the most recent notes
     */
    suspend fun getRecentNotes(limit: Int = 10): List<Note> {
        return withContext(Dispatchers.IO) {
            try {
                // The first page at offset 0 holds the most recent notes, up to limit.
                noteDao.getNotesPage(limit, 0)
            } catch (e: Exception) {
                Timber.e(e, "Error retrieving recent notes")
                emptyList()
            }
        }
    }

    /**
     * Save transcription as a note
     * @param transcribedText Raw transcription text
     * @param enhancedText Enhanced text (optional)
     * @param duration Audio duration
     * @param audioFileName Audio file name
     * @param language Language
     * @param confidenceScore Transcription confidence
     * @param modelUsed Model used
     * @return Result with note ID or error
     */
    suspend fun saveTranscriptionAsNote(
        transcribedText: String,
        enhancedText: String? = null,
        duration: Long = 0,
        audioFileName: String? = null,
        language: String = "en",
        confidenceScore: Float = 0.0f,
        modelUsed: String = "tiny"
    ): Result<String> {
        val note = Note(
            transcribedText = transcribedText,
            enhancedText = enhancedText,
            duration = duration,
            audioFileName = audioFileName,
            language = language,
            confidenceScore = confidenceScore,
            modelUsed = modelUsed
        )
        // The insert and the analytics calls share one try. An exception from the count or logging
        // after a successful insert still returns failure.
        return withContext(Dispatchers.IO) {
            try {
                noteDao.insertNote(note)
                Timber.d("Transcription saved as note: ${note.id}")
                
                // Update Analytics: Set total notes count
                val totalNotes = noteDao.getNotesCount()
                analyticsManager.setTotalNotesCount(totalNotes)
                
                // Calculate word and character counts for analytics
                val textToAnalyze = enhancedText?.takeIf { !it.isBlank() } ?: transcribedText
                // Splits on runs of whitespace without dropping empty pieces. "hello  world" gives
                // 2, but an empty string gives 1, and leading or trailing whitespace adds one
                // each: " hi " gives 3.
                val wordCount = textToAnalyze.split("\\s+".toRegex()).size
                val characterCount = textToAnalyze.length
                val hasAudio = !audioFileName.isNullOrBlank()
                
                // Update Analytics: Log note created from transcription
                analyticsManager.logNoteCreated(
                    noteId = note.id,
                    wordCount = wordCount,
                    characterCount = characterCount,
                    source = "transcription",
                    hasAudio = hasAudio,
                    modelUsed = modelUsed,
                    confidence = confidenceScore,
                    language = language
                )
                
                // The returned ID comes from the Note object built above, not from the insert
                // call.
                Result.success(note.id)
            } catch (e: Exception) {
                Timber.e(e, "Error saving transcription as note")
                performanceAnalytics.trackError("note_repository", "save_transcription_failed", true)
                Result.failure(e)
            }
        }
    }

    /**
     * Append new content to an existing note with next color
     * @param noteId ID of the note to append to
     * @param newContent New content to add
     * @return Result indicating success or failure
     */
    suspend fun appendToNote(noteId: String, newContent: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val existingNote = noteDao.getNoteById(noteId)
                if (existingNote != null) {
                    // Calculate previous content word count for analytics
                    val previousText = existingNote.enhancedText?.takeIf { !it.isBlank() } ?: existingNote.transcribedText
                    val previousWordCount = previousText.split("\\s+".toRegex()).size
                    
                    // Get current segments or create default segment from existing content
                    val existingSegments = if (!existingNote.textSegments.isNullOrBlank()) {
                        existingNote.getTextSegments()
                    } else {
                        // Without stored segments, wrap the current content in a default segment
                        val existingContent = existingNote.enhancedText?.takeIf { !it.isBlank() } ?: existingNote.transcribedText
                        listOf(TextSegment(existingContent, NoteColor.DEFAULT))
                    }
                    
                    // Get next append color and create new segment
                    val nextColor = NoteColor.getNextAppendColor(existingSegments.size)
                    val newSegment = TextSegment(newContent, nextColor)
                    val updatedSegments = existingSegments + newSegment
                    
                    // Combine and serialize the updated segments
                    val combinedText = TextSegmentUtils.segmentsToText(updatedSegments)
                    // The segment list is the source of the coloured view. The plain text fields
                    // are updated separately below.
                    val serializedSegments = TextSegmentUtils.serializeTextSegments(updatedSegments)
                    
                    // Update note with new content
                    val updatedNote = existingNote.copy(
                        transcribedText = existingNote.transcribedText + newContent,
                        enhancedText = if (!existingNote.enhancedText.isNullOrBlank()) {
                            // newContent is concatenated exactly as given, so any spacing must
                            // already be part of it. Enhanced text grows only when it already
                            // holds text. A blank value is left as is, so readers fall back to
                            // transcribedText.
                            existingNote.enhancedText + newContent
                        } else {
                            existingNote.enhancedText
                        },
                        updatedAt = System.currentTimeMillis(),
                        textSegments = serializedSegments
                    )
                    
                    noteDao.updateNote(updatedNote)
                    Timber.d("Content appended to note with color ${nextColor.colorName}: $noteId")
                    
                    // Update Analytics: Log note updated
                    val finalText = updatedNote.enhancedText?.takeIf { !it.isBlank() } ?: updatedNote.transcribedText
                    val finalWordCount = finalText.split("\\s+".toRegex()).size
                    analyticsManager.logNoteUpdated(
                        noteId = noteId,
                        previousWordCount = previousWordCount,
                        newWordCount = finalWordCount,
                        editType = "append"
                    )
                    
                    Result.success(Unit)
                } else {
                    Timber.w("Note not found for appending: $noteId")
                    // A missing note is reported as a failed Result, not thrown.
                    Result.failure(IllegalArgumentException("Note not found"))
                }
            } catch (e: Exception) {
                Timber.e(e, "Error appending to note: $noteId")
                Result.failure(e)
            }
        }
    }

    /**
     * Delete all notes
     * @return Result with affected row count or error
     */
    suspend fun deleteAllNotes(): Result<Int> {
        return withContext(Dispatchers.IO) {
            try {
                val affectedRows = noteDao.deleteAllNotes()
                Timber.d("All notes deleted, Affected rows: $affectedRows")
                
                // Update Analytics: Set total notes count to 0
                if (affectedRows > 0) {
                    analyticsManager.setTotalNotesCount(0)
                }
                
                Result.success(affectedRows)
            } catch (e: Exception) {
                Timber.e(e, "Error deleting all notes")
                Result.failure(e)
            }
        }
    }

    /**
     * Delete a note
     * @param note Note to delete
     * @return Result indicating success or failure
     */
    suspend fun deleteNote(note: Note): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                // Calculate analytics data before deletion
                val textForAnalytics = note.enhancedText?.takeIf { !it.isBlank() } ?: note.transcribedText
                val wordCount = textForAnalytics.split("\\s+".toRegex()).size
                // Integer division floors to whole days: 86,400,000 ms per day, so a note 36 hours
                // old counts as 1 day.
                val ageInDays = ((System.currentTimeMillis() - note.createdAt) / (1000 * 60 * 60 * 24)).toInt()
                val hasAudio = !note.audioFileName.isNullOrBlank()
                
                // Update Analytics: Log note deleted
                analyticsManager.logNoteDeleted(
                    noteId = note.id,
                    wordCount = wordCount,
                    ageInDays = ageInDays,
                    source = "swipe",
                    hadAudio = hasAudio
                )
                
                // The affected-row count is not checked here. The total is re-read from the table
                // afterwards either way.
                noteDao.deleteNoteById(note.id)
                Timber.d("Note deleted: ${note.id}")
                
                // Update Analytics: Update total count
                val totalNotes = noteDao.getNotesCount()
                analyticsManager.setTotalNotesCount(totalNotes)
                
                Result.success(Unit)
            } catch (e: Exception) {
                Timber.e(e, "Error deleting note: ${note.id}")
                Result.failure(e)
            }
        }
    }

    /**
     * Delete a note by ID
     * @param noteId ID of the note to delete
     * @return Result with affected row count or error
     */
    suspend fun deleteNoteById(noteId: String): Result<Int> {
        return withContext(Dispatchers.IO) {
            try {
                val affectedRows = noteDao.deleteNoteById(noteId)
                Timber.d("Note deleted by ID: $noteId, Affected rows: $affectedRows")
                
                // Update Analytics: Update total count after deletion
                if (affectedRows > 0) {
                    val totalNotes = noteDao.getNotesCount()
                    analyticsManager.setTotalNotesCount(totalNotes)
                }
                
                Result.success(affectedRows)
            } catch (e: Exception) {
                Timber.e(e, "Error deleting note by ID: $noteId")
                Result.failure(e)
            }
        }
    }

    /**
     * Get all notes as Flow for reactive updates
     * @return Flow of notes list
     */
    fun getAllNotes(): Flow<List<Note>> {
        // The catch applies only to upstream DAO errors. After emitting the empty list the flow
        // completes, so no further updates arrive on it.
        return noteDao.getAllNotes()
            .catch { e ->
                Timber.e(e, "Error retrieving all notes")
                emit(emptyList())
            }
    }

    /**
     * Get note by ID
     * @param noteId ID of the note to retrieve
     * @return Note or null if not found
     */
    suspend fun getNoteById(noteId: String): Note? {
        return withContext(Dispatchers.IO) {
            try {
                noteDao.getNoteById(noteId)
            } catch (e: Exception) {
                Timber.e(e, "Error retrieving note by ID: $noteId")
                // Null covers both a missing note and a failed query.
                null
            }
        }
    }

    /**
     * Get notes by color as Flow
     * @param color NoteColor to filter by
     * @return Flow of notes with the specified color
     */
    fun getNotesByColor(color: NoteColor): Flow<List<Note>> {
        return noteDao.getNotesByColor(color.hexValue)
            .catch { e ->
                Timber.e(e, "Error retrieving notes by color: ${color.colorName}")
                emit(emptyList())
            }
    }

    /**
     * Get notes by multiple colors as Flow
     * @param colors List of NoteColors to filter by
     * @return Flow of notes with any of the specified colors
     */
    fun getNotesByColors(colors: List<NoteColor>): Flow<List<Note>> {
        val colorHexList = colors.map { it.hexValue }
        return noteDao.getNotesByColors(colorHexList)
            .catch { e ->
                Timber.e(e, "Error retrieving notes by colors")
                emit(emptyList())
            }
    }

    /**
     * Get notes count
     * @return Total number of notes
     */
    suspend fun getNotesCount(): Int {
        return withContext(Dispatchers.IO) {
            try {
                noteDao.getNotesCount()
            } catch (e: Exception) {
                Timber.e(e, "Error getting notes count")
                // Errors are reported as 0, the same value as an empty table.
                0
            }
        }
    }

    /**
     * Get used colors in notes collection as Flow
     * @return Flow of used colors
     */
    fun getUsedColors(): Flow<List<NoteColor>> {
        // The map sits before the catch, so a failure in NoteColor.fromHex is also turned into an
        // empty list.
        return noteDao.getUsedColors()
            .map { colorHexList ->
                colorHexList.map { hexValue -> NoteColor.fromHex(hexValue) }
            }
            .catch { e ->
                Timber.e(e, "Error retrieving used colors")
                emit(emptyList())
            }
    }

    /**
     * Save a note
     * @param note Note to save
     * @return Result with note ID or error
     */
    suspend fun saveNote(note: Note): Result<String> {
        return withContext(Dispatchers.IO) {
            try {
                noteDao.insertNote(note)
                Timber.d("Note saved successfully with ID: ${note.id}")
                
                // Update Analytics: Set total notes count
                val totalNotes = noteDao.getNotesCount()
                analyticsManager.setTotalNotesCount(totalNotes)
                
                // Calculate word and character counts for analytics
                val textToAnalyze = note.enhancedText?.takeIf { !it.isBlank() } ?: note.transcribedText
                val wordCount = textToAnalyze.split("\\s+".toRegex()).size
                val characterCount = textToAnalyze.length
                val hasAudio = !note.audioFileName.isNullOrBlank()
                
                // Update Analytics: Log note created
                analyticsManager.logNoteCreated(
                    noteId = note.id,
                    wordCount = wordCount,
                    characterCount = characterCount,
                    source = if (hasAudio) "transcription" else "manual",
                    hasAudio = hasAudio,
                    modelUsed = note.modelUsed,
                    confidence = note.confidenceScore,
                    language = note.language
                )
                
                Result.success(note.id)
            } catch (e: Exception) {
                Timber.e(e, "Error saving note: ${note.id}")
                performanceAnalytics.trackError("note_repository", "save_note_failed", true)
                Result.failure(e)
            }
        }
    }

    /**
     * Search notes by text query
     * @param query Search query
     * @return List of notes matching the query
     */
    suspend fun searchNotes(query: String): List<Note> {
        return withContext(Dispatchers.IO) {
            try {
                // The timing covers only the DAO query, in milliseconds.
                val startTime = System.currentTimeMillis()
                val results = noteDao.searchNotes(query)
                val duration = System.currentTimeMillis() - startTime
                
                // Update Analytics: Log search performed
                analyticsManager.logNoteSearchPerformed(
                    queryLength = query.length,
                    resultsCount = results.size,
                    searchDurationMs = duration
                )
                
                results
            } catch (e: Exception) {
                Timber.e(e, "Error searching notes with query: $query")
                // On failure no search event is logged, and the caller cannot tell an error from a
                // search with no matches.
                emptyList()
            }
        }
    }

    /**
     * Search notes by text query and filter by single color
     * @param query Search query
     * @param color NoteColor to filter by
     * @return List of notes matching the query and color
     */
    suspend fun searchNotesByColor(query: String, color: NoteColor): List<Note> {
        return withContext(Dispatchers.IO) {
            try {
                noteDao.searchNotesByColor(query, color.hexValue)
            } catch (e: Exception) {
                Timber.e(e, "Error searching notes by color with query: $query, color: ${color.colorName}")
                emptyList()
            }
        }
    }

    /**
     * Search notes by text query and filter by multiple colors
     * @param query Search query
     * @param colors List of NoteColors to filter by
     * @return List of notes matching the query and any of the specified colors
     */
    suspend fun searchNotesByColors(query: String, colors: List<NoteColor>): List<Note> {
        return withContext(Dispatchers.IO) {
            try {
                val colorHexList = colors.map { it.hexValue }
                noteDao.searchNotesByColors(query, colorHexList)
            } catch (e: Exception) {
                Timber.e(e, "Error searching notes by colors with query: $query")
                emptyList()
            }
        }
    }

    /**
     * Update a note
     * @param note Note to update
     * @return Result indicating success or failure
     */
    suspend fun updateNote(note: Note): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                // Calculate original word count before update
                val originalNote = noteDao.getNoteById(note.id)
                // A note not yet in the table yields an empty string, so the original count is 0.
                val originalTextForAnalytics = originalNote?.enhancedText?.takeIf { !it.isBlank() } ?: originalNote?.transcribedText ?: ""
                // The blank guard is needed because splitting an empty string would report 1 word.
                val originalWordCount = if (originalTextForAnalytics.isNotBlank()) {
                    originalTextForAnalytics.split("\\s+".toRegex()).size
                } else 0
                
                // updatedAt is always overwritten here; any value set by the caller is discarded.
                val updatedNote = note.copy(updatedAt = System.currentTimeMillis())
                noteDao.updateNote(updatedNote)
                Timber.d("Note updated: ${note.id}")
                
                // Update Analytics: Log note updated
                val textForAnalytics = note.enhancedText?.takeIf { !it.isBlank() } ?: note.transcribedText
                val newWordCount = textForAnalytics.split("\\s+".toRegex()).size
                
                analyticsManager.logNoteUpdated(
                    noteId = note.id,
                    previousWordCount = originalWordCount,
                    newWordCount = newWordCount,
                    editType = "manual_edit"
                )
                
                Result.success(Unit)
            } catch (e: Exception) {
                Timber.e(e, "Error updating note: ${note.id}")
                Result.failure(e)
            }
        }
    }
}
