package online.dortetor.transcriber.data.entity

import java.util.UUID

/**
 * Each omitted default is evaluated per instance: a fresh random id, and separate clock reads, so
 * timestamp, createdAt and updatedAt may differ by a millisecond.
 */
data class Note(
    val id: String = UUID.randomUUID().toString(),
    
    val transcribedText: String,
    
    val enhancedText: String? = null,
    
    val timestamp: Long = System.currentTimeMillis(),
    
    val duration: Long = 0L,
    
    val audioFileName: String? = null,
    
    val language: String = "en",
    
    val detectedLanguage: String? = null,
    
    val confidenceScore: Float = 0f,
    
    val color: String = NoteColor.DEFAULT.hexValue,
    
    val createdAt: Long = System.currentTimeMillis(),
    
    val updatedAt: Long = System.currentTimeMillis(),

    val isDeleted: Boolean = false,
    
    val deletedAt: Long? = null,

    val modelUsed: String = "tiny",
    
    val textSegments: String? = null
)
