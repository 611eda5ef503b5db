/*
 * Describes one stored transcription as a Room row. The id defaults to a fresh random UUID, and
 * the timestamps default to the moment of construction. The color holds a hex string rather than
 * the enum; NoteColor.fromHex turns any hex it doesn't know into DEFAULT.
 */
package online.dortetor.transcriber.data.entity

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Indexes on isDeleted and color let queries that filter by deletion state or by color use an
 * index instead of scanning every row.
 */
@Entity(tableName = "notes", indices = [Index("isDeleted"), Index("color")])
data class Note(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    
    val transcribedText: String,
    
    val enhancedText: String? = null,
    
    val timestamp: Long = System.currentTimeMillis(),
    
    val duration: Long = 0L,
    
    val audioFileName: String? = null,
    
    val language: String = "en",
    
    val confidenceScore: Float = 0f,
    
    val color: String = NoteColor.DEFAULT.hexValue,
    
    val createdAt: Long = System.currentTimeMillis(),
    
    val updatedAt: Long = System.currentTimeMillis(),

    val isDeleted: Boolean = false,
    
    val deletedAt: Long? = null,

    val modelUsed: String = "tiny",
    
    val textSegments: String? = null
) {
    // No column holds it (no migration adds one), so it is not stored.
    @Ignore
    val detectedLanguage: String? = null
}
