/*
 * Runs the screens behind the notes list's ⋮ menu on a real MainActivity. Each test seeds notes
 * straight through NoteRepository and then opens one menu item. Waits go through waitFor, which
 * moves the main looper's clock by 50 ms on each poll, so that debounces and snackbar delays run
 * out. The backup tests install AndroidKeyStore before anything is backed up. File export and
 * import go through the Documents provider, registered under picker.documents. The test answers
 * each picker request itself, so a backup written to a document can be read back from it.
 */
package online.dortetor.transcriber

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.security.keystore2.AndroidKeyStore
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.ui.notes.freshRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity

/** The notes list's ⋮ menu opens the tags, search, export and backup screens; back returns to the list. */
@RunWith(RobolectricTestRunner::class)
class NotesMenuScreensTest {
    // Each test starts on an empty notes list: the database kept from an earlier test is dropped first.
    @get:Rule(order = 0)
    val freshDatabase = object : ExternalResource() {
        // Replaces the repository, and so its notes, before the activity is launched.
        override fun before() { freshRepository() }
    }

    @get:Rule(order = 1)
    val serviceHost = RecordingServiceHost()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun tagsAreCreatedRenamedAndDeletedAndABlankNameIsRefused() {
        // Opens the tag manager.
        menu("Tags")
        // Both the dialog's title and its button read "Create tag"; only the button is clickable.
        val createButton = hasText("Create tag") and hasClickAction()
        // Opens the create dialog through its icon and types the name into the only text field.
        fun create(name: String) {
            rule.onNodeWithContentDescription("Create tag").performClick()
            rule.onNode(hasSetTextAction()).performTextInput(name)
        }
        create("Alpha")
        rule.onNode(createButton).performClick()
        create("Beta")
        rule.onNode(createButton).performClick()
        // "Alpha" is stored and shown as "alpha": names are lowercased.
        waitForText("alpha")
        waitForText("beta")
        // "ALPHA" lowercases to the existing "alpha" and is refused.
        create("ALPHA")
        rule.onNode(createButton).performClick()
        // The refusal quotes the lowercased name.
        waitForText("Tag 'alpha' already exists")
        // Opening the create dialog again clears the refusal.
        create("   ")
        rule.onNodeWithText("Tag 'alpha' already exists").assertDoesNotExist()
        // A name of blanks leaves the create button disabled.
        rule.onNode(createButton).assertIsNotEnabled()
        rule.onNodeWithText("Cancel").performClick()

        // Tapping a tag opens its rename dialog with the current name filled in, so the field is
        // cleared first.
        rule.onNode(hasText("alpha") and hasClickAction()).performClick()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("Gamma")
        rule.onNodeWithText("Save").performClick()
        waitForText("gamma")
        // Every row has a "Delete tag" icon; the ancestor match picks the one in beta's row.
        rule.onNode(hasContentDescription("Delete tag") and hasAnyAncestor(hasText("beta"))).performClick()
        // Confirms the deletion.
        rule.onNodeWithText("Delete").performClick()
        waitFor { rule.onAllNodes(hasText("beta")).fetchSemanticsNodes().isEmpty() }
        // alpha was renamed, so only gamma is left.
        rule.onNodeWithText("alpha").assertDoesNotExist()
        rule.onNode(hasText("gamma") and hasClickAction()).assertExists()
        back()
        rule.onNodeWithContentDescription("Search notes").assertExists()
    }

    @Test
    fun searchWithAPhraseAndAnExcludedWordFindsTheNoteAndOpensIt() {
        // Both notes hold the phrase "garden party", but only the second holds "kitchen".
        save(Note(transcribedText = "Plans for the garden party"), Note(transcribedText = "Garden party kitchen duty"))
        menu("Search notes")
        val field = rule.onNode(hasSetTextAction())
        // A blank query runs no search and leaves no spinner.
        field.performTextInput("   ")
        field.performImeAction()
        // No indeterminate progress indicator is left showing.
        waitFor { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        field.performTextClearance()
        // The quoted phrase must appear as a whole, and -kitchen drops any note with that word.
        field.performTextInput("\"garden party\" -kitchen")
        field.performImeAction()
        waitForText("Plans for the garden party")
        // The note with the excluded word is left out.
        rule.onNodeWithText("Garden party kitchen duty").assertDoesNotExist()
        rule.onNodeWithText("Plans for the garden party").performClick()
        rule.onNodeWithContentDescription("Edit note").assertExists()
        back()
        rule.onNodeWithContentDescription("Search notes").assertExists()
    }

    // 'İ' lowers to two chars with String.lowercase(): the match must still be placed on the note's own text.
    @Test
    fun searchInANoteWithADottedCapitalIShowsTheResultWithTheWordHighlighted() {
        save(Note(transcribedText = "İstanbul plan"))
        menu("Search notes")
        // No IME action here: the search runs by itself once the debounce has passed.
        rule.onNode(hasSetTextAction()).performTextInput("plan")
        waitForText("İstanbul plan")
        val shown = rule.onNodeWithText("İstanbul plan", useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single()
        // In the note's own text, "İ" is one char. So "İstanbul" takes 0..8, the space is at 8 and
        // "plan" spans 9..13. In the lowercased copy it would fall at 10..14.
        assertEquals(listOf(9 to 13), shown.spanStyles.map { it.start to it.end })
    }

    // A phone-sized screen leaves room for the note's audio above the quick share bar.
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun twoNotesAreExportedAsMarkdownAndSharedAndANotesAudioIsExportedToDownloads() {
        // A 64-byte file in audio_recordings; the second note refers to it by file name.
        val audio = File(rule.activity.filesDir, "audio_recordings/exported.wav").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        save(Note(transcribedText = "Export first note"), Note(transcribedText = "Export second note", audioFileName = audio.name))
        menu("Export notes")
        // Chooses Markdown as the export format.
        rule.onNodeWithText("Markdown").performClick()
        val exportButton = hasText("Export", substring = true) and hasClickAction()
        scrollTo(exportButton)
        // The button may be disabled at first; the test waits until it can be clicked.
        waitFor { rule.onAllNodes(exportButton and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(exportButton).performClick()
        // "2 notes saved to" confirms that both notes went into the export.
        scrollTo(hasText("2 notes saved to", substring = true))
        // Exactly one .md file is expected in the app's external files directory.
        val markdown = rule.activity.getExternalFilesDir(null)!!.listFiles { file -> file.extension == "md" }!!.single().readText()
        assertTrue(markdown, "Export first note" in markdown && "Export second note" in markdown)
        // Share is scrolled to and tapped.
        scrollTo(hasText("Share") and hasClickAction()).performClick()
        // Robolectric records the chooser without starting it. The send intent sits inside it
        // under EXTRA_INTENT.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/markdown", send.type)
        rule.onNodeWithContentDescription("Back").performClick()

        // Back on the list, opens the note that has audio.
        rule.onNodeWithText("Export second note").performClick()
        // Tapping the file name opens its audio options, where "Export Audio" is offered.
        rule.onNodeWithText(audio.name).performClick()
        rule.onNodeWithText("Export Audio").performClick()
        waitForText("saved to Downloads", substring = true)
        // The first row in MediaStore Downloads must be the exported audio, recognised by its name
        // prefix.
        rule.activity.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertTrue(it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)).startsWith("VoxaNotes_Audio_"))
        }
    }

    @Test
    fun twoNotesBackedUpThenDeletedAreRestored() {
        // Installs the Android keystore for the Robolectric run before the backup is made.
        AndroidKeyStore.install()
        save(Note(transcribedText = "Backed up first"), Note(transcribedText = "Backed up second"))
        menu("Backup notes")
        // Makes a local backup of the two notes.
        rule.onNodeWithText("Create Backup").performClick()
        waitForText("Backup created", substring = true)
        back()
        menu("Delete all notes")
        // Confirms deleting every note.
        rule.onNodeWithText("Delete All").performClick()
        waitFor { rule.onAllNodes(hasText("Backed up first")).fetchSemanticsNodes().isEmpty() }

        menu("Backup notes")
        // Restores from the local backup, after the Restore confirmation.
        rule.onNodeWithText("Restore Local").performClick()
        rule.onNodeWithText("Restore").performClick()
        waitForText("Restored", substring = true)
        rule.onNodeWithContentDescription("Back").performClick()
        waitForText("Backed up first")
        waitForText("Backed up second")
    }

    @Test
    fun notesExportedToAFileThenDeletedAreRestoredByImportingThatFile() {
        AndroidKeyStore.install()
        Robolectric.setupContentProvider(Documents::class.java, "picker.documents")
        save(Note(transcribedText = "Exported first"), Note(transcribedText = "Exported second"))
        menu("Backup notes")
        rule.onNodeWithText("Export File").performClick()
        // The user keeps the name the picker suggests.
        val create = shadowOf(rule.activity).nextStartedActivityForResult
        // The document's last path segment is the title the app suggested; the provider maps it to
        // that file under filesDir.
        val document = Uri.parse("content://picker.documents/" + create.intent.getStringExtra(Intent.EXTRA_TITLE))
        // The app writes its backup into the picked document.
        pick(create, document)
        waitForText("Backup created", substring = true)
        back()
        menu("Delete all notes")
        rule.onNodeWithText("Delete All").performClick()
        waitFor { rule.onAllNodes(hasText("Exported first")).fetchSemanticsNodes().isEmpty() }

        menu("Backup notes")
        rule.onNodeWithText("Import File").performClick()
        // Import picks the very document that the export wrote.
        pick(shadowOf(rule.activity).nextStartedActivityForResult, document)
        rule.onNodeWithText("Restore").performClick()
        waitForText("Restored", substring = true)
        rule.onNodeWithContentDescription("Back").performClick()
        waitForText("Exported first")
        waitForText("Exported second")
    }

    /** The documents provider behind the pickers: each document a file under its display name, apart from the app's backups and cache. */
    class Documents : ContentProvider() {
        /**
         * No setup: every document is served from filesDir.
         */
        override fun onCreate() = true
        /**
         * A one-row cursor whose display name is the Uri's last segment, whatever projection is
         * asked for.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * parseMode maps "w" to write-only with create and truncate, so the export creates the
         * file that the import later reads.
         */
        override fun openFile(uri: Uri, mode: String) =
            ParcelFileDescriptor.open(File(context!!.filesDir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        override fun getType(uri: Uri) = "application/octet-stream"
        /**
         * Inserting, deleting and updating change nothing; this provider only opens files.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    // The picker answers the app's request with the picked document, as the host hands the result back.
    private fun pick(request: ShadowActivity.IntentForResult, document: Uri) = rule.runOnUiThread {
        // Runs on the UI thread, so the activity's result callback sees the answer just as it
        // would from the host.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
    }

    private fun save(vararg notes: Note) = runBlocking {
        // saveNote returns a Result; getOrThrow makes a failed save fail the test.
        notes.forEach { NoteRepository.getInstance(rule.activity).saveNote(it).getOrThrow() }
    }

    private fun menu(item: String) {
        // The notes list's ⋮ button.
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText(item).performClick()
    }

    // Waits until the node is in the screen's scrolling list (a lazy list composes only what it shows), then shows it.
    private fun scrollTo(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // performScrollToNode throws while the node is absent. runCatching turns each throw into
        // another poll.
        waitFor { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(matcher) }.isSuccess }
        return rule.onNode(matcher)
    }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun waitForText(text: String, substring: Boolean = false) =
        waitFor { rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    // Delays on the main dispatcher (the search debounce, snackbars) wait for the looper's clock, which only the test moves.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // Each poll advances the main looper's clock by 50 ms; the whole wait is capped at 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }
}
