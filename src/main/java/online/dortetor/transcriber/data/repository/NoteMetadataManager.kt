package online.dortetor.transcriber.data.repository

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import online.dortetor.transcriber.ui.notes.NoteCategory
import online.dortetor.transcriber.ui.notes.NoteCategoryClassifier
import timber.log.Timber

/**
 * Enhanced Note Metadata Manager
 *
 * Computes, caches and aggregates metadata for notes.
 *
 * @param noteRepository Repository for note data access
 */
class NoteMetadataManager(
    private val noteRepository: NoteRepository
) {

    // === CACHING ===

    private val metadataCache = ConcurrentHashMap<String, EnhancedNoteMetadata>()
    private val categoryClassifier = NoteCategoryClassifier()

    // === PUBLIC API ===

    /**
     * Gets enhanced metadata for a note by ID
     *
     * @param noteId The unique identifier of the note
     * @return EnhancedNoteMetadata for the note, or null if it is missing or fails to load
     */
    suspend fun getNoteMetadata(noteId: String): EnhancedNoteMetadata? = withContext(Dispatchers.IO) {
        try {
            // Check cache first
            metadataCache[noteId]?.let { return@withContext it }

            // Load from repository and compute metadata
            val note = noteRepository.getNoteById(noteId) ?: return@withContext null
            val metadata = EnhancedNoteMetadata.fromNote(
                note = note,
                categoryClassifier = categoryClassifier
            )

            // Cache the result
            metadataCache[noteId] = metadata

            metadata

        } catch (e: Exception) {
            // Repository and computation failures are reported as null, the same as a missing
            // note; nothing is cached, so a later call tries again.
            Timber.e(e, "Error getting metadata for note: $noteId")
            null
        }
    }

    /**
     * Gets metadata for multiple notes
     *
     * @param noteIds List of note identifiers
     * @return Map of noteId to EnhancedNoteMetadata
     */
    suspend fun getNotesMetadata(
        noteIds: List<String>
    ): Map<String, EnhancedNoteMetadata> = withContext(Dispatchers.IO) {

        try {
            val result = mutableMapOf<String, EnhancedNoteMetadata>()
            val uncachedIds = mutableListOf<String>()

            // Separate cached and uncached
            noteIds.forEach { noteId ->
                val cached = metadataCache[noteId]
                if (cached != null) {
                    result[noteId] = cached
                } else {
                    uncachedIds.add(noteId)
                }
            }

            // Load uncached metadata
            if (uncachedIds.isNotEmpty()) {
                val chunkSize = 20
                // Chunks run one after another and every id is still fetched on its own, so the
                // chunk size does not change the number of repository calls.
                uncachedIds.chunked(chunkSize).forEach { chunk ->
                    chunk.forEach { noteId ->
                        noteRepository.getNoteById(noteId)?.let { note ->
                            val metadata = EnhancedNoteMetadata.fromNote(
                                note = note,
                                categoryClassifier = categoryClassifier
                            )
                            // Ids with no note are left out of the map rather than mapped to null.
                            result[noteId] = metadata
                            metadataCache[noteId] = metadata
                        }
                    }
                }
            }

            result

        } catch (e: Exception) {
            // One failure discards cached hits and loaded results alike, though entries cached
            // before it stay cached.
            Timber.e(e, "Error getting batch metadata")
            emptyMap()
        }
    }

    /**
     * Gets reactive metadata updates for real-time UI
     *
     * @return Flow of updated note metadata
     */
    fun getNotesMetadataFlow(): Flow<List<EnhancedNoteMetadata>> {
        return noteRepository.getAllNotes().map { notes ->
            notes.mapNotNull { note ->
                try {
                    // Metadata is recomputed from the freshly emitted note and replaces the cached
                    // entry; a note that fails is dropped while the rest are still emitted.
                    EnhancedNoteMetadata.fromNote(
                        note = note,
                        categoryClassifier = categoryClassifier
                    ).also { metadata ->
                        metadataCache[note.id] = metadata
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Error computing metadata for note: ${note.id}")
                    null
                }
            }
        }
    }

    /**
     * Refreshes metadata cache for specific note
     *
     * @param noteId Note identifier to refresh
     * @return Updated metadata
     */
    suspend fun refreshNoteMetadata(noteId: String): EnhancedNoteMetadata? {
        // Eviction must come first, or getNoteMetadata would return the old cached entry.
        metadataCache.remove(noteId)
        return getNoteMetadata(noteId)
    }

    /**
     * Refreshes metadata cache for multiple notes
     *
     * @param noteIds List of note identifiers to refresh
     */
    suspend fun refreshNotesMetadata(noteIds: List<String>) {
        // Only evicts; each note is reloaded on its next read.
        noteIds.forEach { noteId ->
            metadataCache.remove(noteId)
        }
    }

    /**
     * Computes statistics from the metadata of all notes
     *
     * @return NoteStatistics with aggregated values
     */
    suspend fun getNoteStatistics(): NoteStatistics = withContext(Dispatchers.IO) {
        try {
            // Every note in the repository is counted, whatever the cache currently holds.
            val allMetadata = run {
                noteRepository.getAllNotes().first().map { note ->
                    EnhancedNoteMetadata.fromNote(
                        note = note,
                        categoryClassifier = categoryClassifier
                    )
                }
            }

            // Without this guard, averageWordCount would be NaN (0.0 / 0), and average() of an
            // empty list is NaN too.
            if (allMetadata.isEmpty()) {
                return@withContext NoteStatistics()
            }

            val totalNotes = allMetadata.size
            val totalWords = allMetadata.sumOf { it.wordCount }
            val totalDuration = allMetadata.sumOf { it.duration }
            val averageWordCount = totalWords.toDouble() / totalNotes

            val categoryDistribution = allMetadata.groupingBy { it.category }.eachCount()
            // eachCount keeps encounter order and maxByOrNull returns the first maximum, so a tie
            // goes to the category met first.
            val mostCommonCategory = categoryDistribution.maxByOrNull { it.value }?.key ?: NoteCategory.UNKNOWN

            // toInt truncates: reading times 2 and 3 average to 2.5 and report 2.
            val averageReadingTime = allMetadata.map { it.estimatedReadingTime }.average().toInt()
            val totalCharacters = allMetadata.sumOf { it.characterCount }

            val notesWithAudio = allMetadata.count { it.hasAudioFile }
            val notesWithMultipleSessions = allMetadata.count { it.sessionCount > 1 }

            NoteStatistics(
                totalNotes = totalNotes,
                totalWords = totalWords,
                totalCharacters = totalCharacters,
                totalDuration = totalDuration,
                averageWordCount = averageWordCount,
                categoryDistribution = categoryDistribution,
                mostCommonCategory = mostCommonCategory,
                averageReadingTime = averageReadingTime,
                notesWithAudio = notesWithAudio,
                notesWithMultipleSessions = notesWithMultipleSessions
            )

        } catch (e: Exception) {
            Timber.e(e, "Error computing note statistics")
            NoteStatistics()
        }
    }

    /**
     * Records an access in the cached metadata of a note
     *
     * @param noteId Note identifier that was accessed
     */
    suspend fun trackNoteAccess(noteId: String) {
        // Notes that are not cached are ignored, and the count lives only in the cache, so any
        // eviction resets it to the value computed on reload.
        metadataCache.computeIfPresent(noteId) { _, metadata ->
            metadata.copy(
                lastAccessed = System.currentTimeMillis(),
                accessCount = metadata.accessCount + 1
            )
        }
    }

    /**
     * Clears metadata cache
     */
    fun clearCache() {
        metadataCache.clear()
        Timber.d("Metadata cache cleared")
    }

    /**
     * Gets cache statistics
     */
    fun getCacheStats(): CacheStats {
        val cacheSize = metadataCache.size
        val memoryUsage = metadataCache.values.sumOf { estimateMetadataSize(it) }

        return CacheStats(
            cacheSize = cacheSize,
            memoryUsageBytes = memoryUsage
        )
    }

    /**
     * Cleanup resources
     */
    fun cleanup() {
        categoryClassifier.close()
        clearCache()
    }

    // === PRIVATE HELPER METHODS ===

    private fun estimateMetadataSize(metadata: EnhancedNoteMetadata): Long {
        // Rough estimate of memory usage
        var size = 0L
        // For a 10-character title and a 50-character preview, the estimate is 20 + 100 + 200 =
        // 320 bytes.
        size += metadata.title.length * 2L // UTF-16 encoding
        size += metadata.previewText.length * 2L
        size += 200L // Approximate size for the remaining fields
        return size
    }
}

/**
 * Statistics about notes in the system
 */
data class NoteStatistics(
    val totalNotes: Int = 0,
    val totalWords: Int = 0,
    val totalCharacters: Int = 0,
    val totalDuration: Long = 0L,
    val averageWordCount: Double = 0.0,
    val categoryDistribution: Map<NoteCategory, Int> = emptyMap(),
    val mostCommonCategory: NoteCategory = NoteCategory.UNKNOWN,
    val averageReadingTime: Int = 0,
    val notesWithAudio: Int = 0,
    val notesWithMultipleSessions: Int = 0
)

/**
 * Memory cache statistics
 */
data class CacheStats(
    val cacheSize: Int,
    val memoryUsageBytes: Long
)
