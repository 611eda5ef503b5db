/*
 * Declares the app's Room database at schema version 8 over five entity tables and hands out one
 * shared instance. getDatabase builds it lazily under a lock and registers a chain of Migration
 * objects that Room runs in sequence to bring an older file up to version 8; a file at version 5,
 * for example, runs 5→6, 6→7 and 7→8. After migrating, Room checks the resulting tables against
 * the entity classes, so each migration's SQL must match those definitions exactly. closeDatabase
 * releases the instance so a later getDatabase call opens a fresh one.
 */
package online.dortetor.transcriber.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.IOException
import online.dortetor.transcriber.data.dao.NoteHistoryDao
import online.dortetor.transcriber.data.dao.SimpleNoteDao
import online.dortetor.transcriber.data.dao.TagDao
import online.dortetor.transcriber.data.dao.TranscriptSegmentDao
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteHistory
import online.dortetor.transcriber.data.entity.NoteTagCrossRef
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.data.entity.TranscriptSegment

/**
 * Simple Room Database for VoxaNotes
 * Direct database access without encryption
 */
@Database(
    entities = [Note::class, Tag::class, NoteTagCrossRef::class, NoteHistory::class, TranscriptSegment::class],
    version = 8,
    exportSchema = false
)
/**
 * Room generates the implementation of this class and of each DAO returned by the accessors below.
 */
abstract class SimpleVoxaNotesDatabase : RoomDatabase() {

    abstract fun noteDao(): SimpleNoteDao
    abstract fun tagDao(): TagDao
    abstract fun noteHistoryDao(): NoteHistoryDao
    abstract fun transcriptSegmentDao(): TranscriptSegmentDao

    companion object {
        /**
         * File name Room opens under the app's databases directory; changing it would open a new,
         * empty database instead of the existing one.
         */
        private const val DATABASE_NAME = "voxanotes_simple_database"

        // Migration from version 1 to 2: Add tag support
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // Creates the tag tables with IF NOT EXISTS, so running this on a file that already
            // has them does not fail; the primary key on (noteId, tagId) allows each note-tag pair
            // only once.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create tags table
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS tags (
                        id TEXT NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL,
                        createdAt INTEGER NOT NULL
                    )
                """)
                
                // Create note_tag_cross_ref table
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS note_tag_cross_ref (
                        noteId TEXT NOT NULL,
                        tagId TEXT NOT NULL,
                        PRIMARY KEY(noteId, tagId),
                        FOREIGN KEY(noteId) REFERENCES notes(id) ON DELETE CASCADE,
                        FOREIGN KEY(tagId) REFERENCES tags(id) ON DELETE CASCADE
                    )
                """)
                
                // Create indices for better performance
                database.execSQL("CREATE INDEX IF NOT EXISTS index_note_tag_cross_ref_noteId ON note_tag_cross_ref(noteId)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_note_tag_cross_ref_tagId ON note_tag_cross_ref(tagId)")
            }
        }
        
        // Migration from version 2 to 3: Add soft delete and note history
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            // Existing notes get isDeleted 0 from the column default, so they all stay visible,
            // while deletedAt is added without a default and starts as NULL.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Add soft delete columns to notes table
                database.execSQL("ALTER TABLE notes ADD COLUMN isDeleted INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE notes ADD COLUMN deletedAt INTEGER")
                
                // Create note_history table
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS note_history (
                        id TEXT NOT NULL PRIMARY KEY,
                        noteId TEXT NOT NULL,
                        previousContent TEXT NOT NULL,
                        changeType TEXT NOT NULL,
                        timestamp INTEGER NOT NULL,
                        FOREIGN KEY(noteId) REFERENCES notes(id) ON DELETE CASCADE
                    )
                """)
                
                // Create indices for better performance
                database.execSQL("CREATE INDEX IF NOT EXISTS index_note_history_noteId ON note_history(noteId)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_note_history_timestamp ON note_history(timestamp)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_notes_isDeleted ON notes(isDeleted)")
            }
        }
        
        // Migration from version 3 to 4: Add note colors
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            // Rebuilds notes instead of adding a column: a new table with color NOT NULL is
            // created, every row is copied with one fixed color value, then the old table is
            // dropped and the new one renamed. The new color column has no default, so every later
            // insert must supply a color.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Add color column to notes table
                // For existing notes, we'll use the default purple color
                database.execSQL("""
                    CREATE TABLE notes_new (
                        id TEXT NOT NULL PRIMARY KEY,
                        transcribedText TEXT NOT NULL,
                        enhancedText TEXT,
                        timestamp INTEGER NOT NULL,
                        duration INTEGER NOT NULL,
                        audioFileName TEXT,
                        language TEXT NOT NULL,
                        confidenceScore REAL NOT NULL,
                        color TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        isDeleted INTEGER NOT NULL,
                        deletedAt INTEGER
                    )
                """)
                
                // Copy data from old table to new table with default color
                database.execSQL("""
                    INSERT INTO notes_new (
                        id, transcribedText, enhancedText, timestamp, duration, audioFileName,
                        language, confidenceScore, color, createdAt, updatedAt, isDeleted, deletedAt
                    )
                    SELECT 
                        id, transcribedText, enhancedText, timestamp, duration, audioFileName,
                        language, confidenceScore, '#6750A4', createdAt, updatedAt, isDeleted, deletedAt
                    FROM notes
                """)
                
                // Drop old table and rename new table
                database.execSQL("DROP TABLE notes")
                // Dropping the old table also dropped its indices, including index_notes_isDeleted
                // from the previous migration, which is why they are created again below.
                database.execSQL("ALTER TABLE notes_new RENAME TO notes")
                
                // Recreate indices
                database.execSQL("CREATE INDEX IF NOT EXISTS index_notes_isDeleted ON notes(isDeleted)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_notes_color ON notes(color)")
            }
        }

        // Migration from version 4 to 5: Add model used tracking
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            // Rows existing before this version all receive 'tiny' from the column default.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Add modelUsed column to notes table
                // Default to "tiny" for existing notes
                database.execSQL("ALTER TABLE notes ADD COLUMN modelUsed TEXT NOT NULL DEFAULT 'tiny'")
            }
        }

        // Migration from version 5 to 6: Add text segments
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Add textSegments column to notes table
                // Check if column already exists to avoid duplicate column error
                val cursor = database.query("PRAGMA table_info(notes)")
                var hasTextSegments = false
                if (cursor.moveToFirst()) {
                    do {
                        val columnName = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                        if (columnName == "textSegments") {
                            hasTextSegments = true
                            break
                        }
                    } while (cursor.moveToNext())
                }
                cursor.close()

                // Skipping the ALTER when the column is already present keeps the migration from
                // failing with a duplicate column error, since SQLite has no ADD COLUMN IF NOT
                // EXISTS.
                if (!hasTextSegments) {
                    database.execSQL("ALTER TABLE notes ADD COLUMN textSegments TEXT")
                }
            }
        }
        
        // Migration from version 6 to 7: Add transcript_segments table.
        // Additive only — no existing tables/columns are altered or dropped.
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            // Creates the table without noteId or character offsets; those columns are added by
            // the next migration.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS transcript_segments (
                        id TEXT NOT NULL PRIMARY KEY,
                        sessionId TEXT NOT NULL,
                        segmentIndex INTEGER NOT NULL,
                        startSample INTEGER NOT NULL,
                        endSample INTEGER NOT NULL,
                        status TEXT NOT NULL,
                        provisionalText TEXT NOT NULL,
                        consolidatedText TEXT,
                        isLocked INTEGER NOT NULL,
                        audioFileName TEXT,
                        modelName TEXT NOT NULL,
                        languageCode TEXT NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                    """
                )
                database.execSQL("CREATE INDEX IF NOT EXISTS index_transcript_segments_sessionId ON transcript_segments(sessionId)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_transcript_segments_status ON transcript_segments(status)")
            }
        }

        // Migration from version 7 to 8: add note association + character offsets
        // to transcript_segments.
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // noteId is nullable, so segments that existed before this version stay attached
                // to no note.
                database.execSQL("ALTER TABLE transcript_segments ADD COLUMN noteId TEXT")
                // SQLite requires a non-null default when adding a NOT NULL column, so charStart
                // and charEnd of every existing row become -1.
                database.execSQL("ALTER TABLE transcript_segments ADD COLUMN charStart INTEGER NOT NULL DEFAULT -1")
                database.execSQL("ALTER TABLE transcript_segments ADD COLUMN charEnd INTEGER NOT NULL DEFAULT -1")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_transcript_segments_noteId ON transcript_segments(noteId)")
            }
        }

        @Volatile
        private var INSTANCE: SimpleVoxaNotesDatabase? = null

        fun getDatabase(context: Context): SimpleVoxaNotesDatabase {
            // The first read avoids locking once the instance exists; the second read inside
            // synchronized covers a thread that waited on the lock while another thread built the
            // database, and its return exits getDatabase directly because let is inline.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // applicationContext keeps the shared instance from holding a short-lived context
                // such as an Activity. If the file's version is above 8,
                // fallbackToDestructiveMigrationOnDowngrade makes Room drop and recreate the
                // tables, losing their data; an upgrade from a version the chain does not cover
                // makes Room throw when it opens the file.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    SimpleVoxaNotesDatabase::class.java,
                    DATABASE_NAME
                )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8)
                .fallbackToDestructiveMigrationOnDowngrade()
                .build()
                // Assigned before the lock is released, so threads waiting in synchronized find it
                // on their inner check.
                INSTANCE = instance
                instance
            }
        }

        /**
         * Close the database if it is open.  Allows callers to release the
         * file descriptor before the application exits.
         */
        @Throws(IOException::class)
        fun closeDatabase() {
            // Closing and then clearing INSTANCE means the next getDatabase call builds and opens
            // a new database rather than returning a closed one.
            INSTANCE?.close()
            INSTANCE = null
        }
    }
}
