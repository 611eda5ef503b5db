/*
 * Drives MainActivity under Robolectric through the note screen's AI handoff chips and its sharing
 * paths. Each test seeds a note through NoteRepository, opens it, and then checks the clipboard,
 * the share history or the intent the app started. installShareTargets registers fake plain-text
 * send activities with the shadow package manager, so the share UI has apps to list.
 */
package online.dortetor.transcriber.ui.notes

import android.content.ClipboardManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.MainActivity
import online.dortetor.transcriber.RecordingServiceHost
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.envelope.BuiltInEnvelopes
import online.dortetor.transcriber.envelope.buildPayload
import online.dortetor.transcriber.sharing.ShareHistoryManager
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NoteDetailAiAndShareTest {
    /**
     * Order 0 sets up the service binding before the compose rule at order 1 launches the
     * activity.
     */
    @get:Rule(order = 0)
    val serviceHost = RecordingServiceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the activity, so it is only usable once the compose rule has launched it.
     */
    private val app get() = rule.activity.application

    /**
     * A tab is matched by its label together with selectability. This keeps a heading or button
     * with the same text from matching.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable())

    /**
     * Each pair is a package and a label. The fake activity declares ACTION_SEND with the default
     * category and text/plain, so a query for plain-text sends resolves to it.
     */
    private fun installShareTargets(vararg apps: Pair<String, String>) = apps.forEach { (pkg, label) ->
        val activity = ActivityInfo().apply {
            packageName = pkg
            name = "$pkg.ShareActivity"
            nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        shadowOf(app.packageManager).addOrUpdateActivity(activity)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            activity.componentName,
            IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") }
        )
    }

    /**
     * Gives the left edge of the first matching node in root coordinates, used to compare
     * on-screen order.
     */
    private fun leftOf(matcher: SemanticsMatcher) = rule.onAllNodes(matcher)[0].fetchSemanticsNode().boundsInRoot.left

    @Test
    fun copyForAiChipCopiesItsEnvelopeAndASwitchedOffEnvelopeHasNoChip() {
        tab("Settings").performClick()
        // Replaces the text of the first editable field on Settings with Summarize before
        // scrolling to AI Handoff.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Summarize")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("AI Handoff"))
        // Among the nodes with that text, the one that takes no text input is clicked.
        rule.onNode(hasText("AI Handoff") and !hasSetTextAction()).performClick()
        // The switch is found as the toggleable child of the node showing Summarize.
        val summarizeSwitch = isToggleable() and hasParent(hasText("Summarize"))
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(summarizeSwitch)
        rule.onNode(summarizeSwitch).performClick()
        // Waits until the stored enabled ids no longer include summarize, so the change has been
        // saved before the note opens.
        rule.until { runBlocking { "summarize" !in SettingsPreferencesManager(app).enabledEnvelopeIdsFlow.first() } }
        tab("Notes").performClick()
        val note = Note(transcribedText = "Plan the garden: roses by the fence, herbs near the kitchen door.")
        NoteRepository.getInstanceNow(app).save(note)
        rule.openNote(note)
        // Clean up stays enabled and shows a chip, while the switched-off Summarize shows none.
        rule.until { rule.exists("Clean up") }
        rule.onNodeWithText("Summarize").assertDoesNotExist()
        rule.onNodeWithText("Clean up").performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // The clipboard must hold exactly what buildPayload produces from the cleanup envelope and
        // this note.
        rule.until { clipboard.primaryClip?.getItemAt(0)?.text == buildPayload(BuiltInEnvelopes.byId("cleanup")!!, note) }
    }

    @Test
    fun shareOpensTheDialogWithSuggestionsAndSendsTheFormattedText() {
        // Two targets are installed, and only the second has a recorded share.
        installShareTargets("com.google.android.gm" to "Gmail", "org.example.journal" to "Journal")
        ShareHistoryManager(app).recordShare("org.example.journal", "Journal")
        val text = "Pick up the parcel at the post office.\n\nBring the card."
        val note = Note(transcribedText = text)
        NoteRepository.getInstanceNow(app).save(note)
        rule.openNote(note)
        // The quick share bar has loaded its suggestions before the dialog opens.
        rule.until { rule.exists("Journal") }
        rule.onNodeWithContentDescription("Share note").performClick()
        rule.until { rule.exists("Suggested Apps") }
        // The app shared to before is suggested from the share history, and listed again under its platform.
        rule.onAllNodes(hasText("Journal") and hasAnyAncestor(isDialog())).assertCountEquals(2)
        rule.onNodeWithText("Plain Text").performClick()
        rule.onNodeWithText("Share").performClick()
        // The started intent wraps the actual send intent in EXTRA_INTENT, and its EXTRA_TEXT
        // carries the formatted note.
        rule.until { shadowOf(app).peekNextStartedActivity() != null }
        val sent = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val shared = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        // In Plain Text format, the shared text contains the note text unchanged, then a blank
        // line and the attribution line. The message argument prints the shared text on failure.
        assertTrue(shared, "$text\n\nShared from VoxaNotes on" in shared)
    }

    @Test
    fun aShareThroughTheQuickShareBarIsRecordedAndRanksThatAppFirstInTheNextSuggestions() {
        // Two mail apps, equal for this text, so the bar lists them as the package manager does: Letters first.
        installShareTargets("org.example.email" to "Letters", "org.example.mail" to "Post")
        val note = Note(transcribedText = "Buy bread and eggs on Monday.")
        NoteRepository.getInstanceNow(app).save(note)
        rule.openNote(note)
        assertBarLists("Letters", "Post")
        rule.onNodeWithText("Post").performClick()
        // Waits until the history holds exactly one entry, the tapped app.
        rule.until { ShareHistoryManager(app).getAllHistory().map { it.packageName } == listOf("org.example.mail") }
        // The send intent is aimed directly at that package rather than left to a chooser.
        assertEquals("org.example.mail", shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.`package`)
        // Taps the node with this content description after scrolling it into view. The Share with
        // Optimization text shows that what it opens is up, and Close dismisses it.
        rule.onNodeWithContentDescription("Показать дополнительные варианты отправки").performScrollTo().performClick()
        rule.until { rule.exists("Share with Optimization") }
        rule.onNodeWithContentDescription("Close").performClick()
        // Goes back from the note screen and reopens it, so the bar loads its suggestions again.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.openNote(note)
        // After one recorded share, Post now ranks ahead of Letters.
        assertBarLists("Post", "Letters")
    }

    // Once the note's screen has slid in (one screen left) and its bar has loaded, the bar shows first before second.
    private fun assertBarLists(first: String, second: String) {
        // A single Edit note node means only one note screen is composed, so left positions are
        // final.
        rule.until { rule.onAllNodes(hasContentDescription("Edit note")).fetchSemanticsNodes().size == 1 && rule.exists(first) && rule.exists(second) }
        assertTrue(leftOf(hasText(first)) < leftOf(hasText(second)))
    }
}
