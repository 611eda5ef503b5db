/*
 * Tests NoteExportService along two paths. First, two tagged notes are exported to every
 * ExportFormat and each file's content is checked, including which text is chosen and how quotes
 * are handled. The CSV file is then shared through a FileProvider URI and read back through the
 * content resolver. Second, an in-memory Downloads provider is registered under the MediaStore
 * authority with a capture buffer for its first row. A note's recording is exported, and the test
 * checks the row's name, type, folder and pending flag, along with the copied bytes.
 */
package online.dortetor.transcriber.export

import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteWithTags
import online.dortetor.transcriber.data.entity.Tag
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NoteExportServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val service = NoteExportService(context)

    @Test
    fun exportsTwoNotesWithTagsToEachFormatAndSharesTheFileThroughTheFileProvider() = runBlocking {
        val notes = listOf(
            NoteWithTags(Note(transcribedText = "buy milk", enhancedText = "Buy oat milk."), listOf(Tag(name = "shopping"))),
            NoteWithTags(Note(transcribedText = "Call \"Bob\" back"), listOf(Tag(name = "work"), Tag(name = "calls")))
        )
        // Casting every result to Success makes any failing format fail the test here.
        val results = ExportFormat.entries.associateWith { service.exportNotes(notes, it) as ExportResult.Success }
        // Reads back the file that the export produced for the given format.
        fun text(format: ExportFormat) = results.getValue(format).file.readText()

        val txt = text(ExportFormat.PLAIN_TEXT)
        // The plain text export shows note 1's enhanced text and lists tags joined by a comma and
        // space.
        assertTrue(txt, listOf("Total Notes: 2", "Note 1", "Buy oat milk.", "Tags: shopping", "Note 2", "Tags: work, calls").all { it in txt })
        val md = text(ExportFormat.MARKDOWN)
        // Markdown gives each note a level-two heading and wraps each tag in backticks.
        assertTrue(md, listOf("## Note 1", "**Tags:** `shopping` ", "## Note 2", "Call \"Bob\" back", "`calls`").all { it in md })
        // JSON stores the preferred text under content and the raw transcript under originalText;
        // a note without enhanced text has its transcript as content.
        val json = JSONObject(text(ExportFormat.JSON)).getJSONArray("notes")
        assertEquals("Buy oat milk.", json.getJSONObject(0).getString("content"))
        assertEquals("buy milk", json.getJSONObject(0).getString("originalText"))
        assertEquals("Call \"Bob\" back", json.getJSONObject(1).getString("content"))
        assertEquals("calls", json.getJSONObject(1).getJSONArray("tags").getJSONObject(1).getString("name"))
        val csv = text(ExportFormat.CSV).lines()
        assertTrue(csv[0], csv[0].startsWith("\"ID\",\"Content\"") && csv[0].endsWith("\"Tags\""))
        // csv[2] is the second note, after the header. Fields are quoted and inner quotes doubled,
        // and tags are joined by a semicolon and space.
        assertTrue(csv[2], csv[2].contains("\"Call \"\"Bob\"\" back\"") && csv[2].endsWith("\"work; calls\""))

        val share = service.createShareIntent(results.getValue(ExportFormat.CSV))!!
        // The MIME type follows the exported format.
        assertEquals("text/csv", share.type)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream URI must use the app's fileprovider authority.
        assertEquals("online.dortetor.transcriber.fileprovider", uri.authority)
        // Reading through the resolver shows that the provider serves the same file content.
        assertEquals(text(ExportFormat.CSV), context.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun exportsANotesAudioAsWavToDownloadsUnderTheDatedName() = runBlocking {
        // Installs Downloads under MediaStore.AUTHORITY, so the service's insert and update calls
        // land in its rows.
        val downloads = Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        val written = ByteArrayOutputStream()
        // Writes to the Downloads URI with id 1, the id the first insert returns, are collected in
        // this buffer.
        shadowOf(context.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written)
        // The recording lives under filesDir/audio_recordings and is named by the note's
        // audioFileName; its bytes are compared one by one at the end.
        val audio = File(context.filesDir, "audio_recordings/rec1.wav").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(82, 73, 70, 70, 1, 2, 3)) }
        val note = Note(transcribedText = "hello", audioFileName = "rec1.wav", createdAt = 1_700_000_000_000)

        val result = service.exportAudioFile(note)

        assertTrue(result.toString(), result is AudioExportResult.Success)
        val row = downloads.rows.single()
        // The expected name formats the note's creation time as yyyy-MM-dd_HH-mm in the default
        // locale and time zone.
        val name = "VoxaNotes_Audio_${SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault()).format(Date(note.createdAt))}.wav"
        assertEquals(name, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Download", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // IS_PENDING reads 0 here only if a later update set it, because update merges new columns
        // into the stored row.
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        // The bytes written to Downloads must equal the source recording exactly.
        assertArrayEquals(audio.readBytes(), written.toByteArray())
    }

    /**
     * Host stand-in for the device's MediaStore Downloads collection: rows kept in memory, so the test
     * reads each inserted and updated column (the pending flag too); the test takes the bytes.
     */
    class Downloads : ContentProvider() {
        /**
         * Each inserted row, copied into a new ContentValues; the row at index i has id i + 1.
         */
        val rows = mutableListOf<ContentValues>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            rows += ContentValues(values)
            // Ids count from 1, so the first insert returns the given URI with 1 appended.
            return ContentUris.withAppendedId(uri, rows.size.toLong())
        }
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            // Merges the new columns into the row for the URI's id; for example, id 1 updates
            // rows[0]. An id with no row throws IndexOutOfBoundsException.
            rows[ContentUris.parseId(uri).toInt() - 1].putAll(values)
            return 1
        }
        /**
         * Queries return null, deletes remove nothing and no MIME type is reported.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun getType(uri: Uri) = null
    }
}
