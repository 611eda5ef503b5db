/*
 * Tests backup and restore against the Room database under Robolectric. A note, a tag, their link
 * and a history entry are backed up, deleted and then restored. A copy of the backup with one
 * altered byte must be refused without changing the stored data. A second test drives
 * BackupRestoreScreen through Compose and checks that its button writes a backup file. The Android
 * keystore provider is installed before each test, and the database singleton is closed after each
 * test, so the next test opens its own.
 */
package online.dortetor.transcriber.backup

import android.app.Application
import android.security.keystore2.AndroidKeyStore
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.NoteHistory
import online.dortetor.transcriber.data.entity.NoteTagCrossRef
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.ui.backup.BackupRestoreScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupRestoreServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val compose = createComposeRule()

    @Before
    fun installKeystore() {
        // Registers the AndroidKeyStore provider on the host JVM, so that keystore-backed keys can
        // be created during the test.
        AndroidKeyStore.install()
    }

    /**
     * Without closing, the next test class would reuse this open database singleton.
     */
    @After
    fun closeDatabase() = SimpleVoxaNotesDatabase.closeDatabase()

    @Test
    fun backupThenDeleteThenRestoreBringsNotesTagsAndHistoryBackAndACorruptedBackupIsRefused() = runBlocking {
        val db = SimpleVoxaNotesDatabase.getDatabase(context)
        val note = Note(transcribedText = "Sprint planning", color = NoteColor.GREEN.hexValue)
        val tag = Tag(name = "work")
        withContext(Dispatchers.IO) {
            db.noteDao().insertNote(note)
            db.tagDao().insertTag(tag)
            db.tagDao().insertNoteTagCrossRef(NoteTagCrossRef(note.id, tag.id))
            db.noteHistoryDao().insertHistoryEntry(NoteHistory(noteId = note.id, previousContent = "", newContent = note.transcribedText, changeType = "CREATED", wordCount = 2, characterCount = 15))
        }
        val service = BackupRestoreService(context, db)

        // The cast fails the test right away if the backup reports an error.
        val backup = service.createBackup() as BackupResult.Success
        // Only notes and tags are deleted explicitly before the restore.
        withContext(Dispatchers.IO) { db.noteDao().deleteAllNotes(); db.tagDao().deleteAllTags() }
        val restored = service.restoreFromBackup(backup.file)

        // Each count of 1 matches the single rows inserted above, and the metadata must equal the
        // backup's own.
        assertEquals(RestoreResult.Success(backup.metadata, 1, 1, 1), restored)
        withContext(Dispatchers.IO) {
            val back = db.tagDao().getNoteWithTags(note.id)!!
            assertEquals(note, back.note)
            assertEquals(listOf(tag), back.tags)
            assertEquals(note.transcribedText, db.noteHistoryDao().getLatestHistoryEntry(note.id)!!.newContent)
        }

        // XOR with 0x5A always changes a byte, so the copy differs from the backup in exactly its
        // middle byte.
        val bytes = backup.file.readBytes().also { it[it.size / 2] = (it[it.size / 2].toInt() xor 0x5A).toByte() }
        val corrupted = File(context.cacheDir, backup.file.name).apply { writeBytes(bytes) }
        // The altered copy keeps the original file name, so only its content distinguishes it.
        assertTrue(service.restoreFromBackup(corrupted) is RestoreResult.Error)
        // The refused restore leaves the restored note in place, so the count is still 1.
        assertEquals(1, withContext(Dispatchers.IO) { db.noteDao().getNotesCount() })
    }

    @Test
    fun theBackupScreenCreatesAnEncryptedBackupFromItsButton() {
        compose.setContent { BackupRestoreScreen(onNavigateBack = {}) }
        // The warning text shows that the screen rendered before the button is pressed.
        compose.onNodeWithText("Warning: This will replace all current notes and data").assertExists()
        compose.onNodeWithText("Create Backup").performClick()
        // Polls the semantics tree for up to 10 s for a text containing "Backup created".
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Backup created", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The backups directory must hold exactly one file, with the echobackup extension.
        assertEquals("echobackup", context.getExternalFilesDir("backups")!!.listFiles()!!.single().extension)
    }
}
