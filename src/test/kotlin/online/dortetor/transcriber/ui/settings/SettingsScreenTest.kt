/*
 * Exercises the settings screen and the about and privacy pages opened from it, finding each row
 * by typing into the screen's own search field. A single setContent switches pages through the
 * page state and disposes or recreates the whole screen through open. Because of that, values
 * shown after reopening must come from storage. Each change is checked in the store with stored,
 * which polls the test's own SettingsPreferencesManager while running the main looper.
 * resetSettings runs before and after every test, so no test sees another's choices.
 */
package online.dortetor.transcriber.ui.settings

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.bubble.FloatingBubbleService
import online.dortetor.transcriber.streaming.TermRule
import online.dortetor.transcriber.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = SettingsPreferencesManager(context)

    // The settings store lives as long as the test JVM: start from, and leave, the defaults.
    @Before
    @After
    fun resetSettings() = runBlocking {
        // AppSettings() carries the defaults. The streaming switch and the term rules are written
        // by their own calls, so they are reset separately.
        manager.saveSettings(AppSettings())
        manager.setStreamingTranscriptionEnabled(SettingsPreferencesManager.streamingDefault)
        manager.setTermRules(emptyList())
    }
    private val open = mutableStateOf(true)
    private val page = mutableStateOf("settings")

    /**
     * A compose test rule accepts setContent only once per test, so navigation and reopening go
     * through open and page instead.
     */
    private fun show() = rule.setContent {
        when {
            !open.value -> Unit
            page.value == "about" -> AboutUsScreen(onBackClick = { page.value = "settings" })
            page.value == "privacy" -> PrivacyPolicyScreen(onBackClick = { page.value = "settings" })
            else -> SettingsScreen({}, { page.value = "privacy" }, { page.value = "about" }, {}, {}, {}, {}, null, {})
        }
    }

    private fun search(query: String) {
        // The search field is the first editable node. Replacement drops the previous query, and
        // waitForIdle lets the filtered list recompose.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(query)
        rule.waitForIdle()
    }

    // The view model writes on the main looper, which waitUntil alone does not run.
    private fun until(condition: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Compares with ==, so floats must match exactly: stored(1.15f) passes only once the store
     * holds 1.15f.
     */
    private fun <T> stored(expected: T, read: suspend () -> T) = until { runBlocking { read() } == expected }

    private fun scrollTo(matcher: SemanticsMatcher) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)

    /** A row (or dialog entry) with this text, scrolled into view; not the search field. */
    private fun row(text: String): SemanticsNodeInteraction {
        // After search("Theme") the search field holds the same text, so it is excluded. Rows the
        // lazy list has not composed yet are scrolled to first. When several nodes match, the last
        // one in the tree is used.
        val matcher = hasText(text) and !hasSetTextAction()
        if (rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) scrollTo(matcher)
        return rule.onAllNodes(matcher).onLast()
    }

    private fun toggle() {
        // The filtered list must hold exactly one switch, since onNode fails on none or on
        // several.
        scrollTo(isToggleable())
        rule.onNode(isToggleable()).performClick()
    }

    @Test
    fun choicesAndSwitchesAreStoredAndShownAfterReopening() {
        // Read first, so the switch is checked against the inverse of whatever it starts as.
        val streaming = runBlocking { manager.streamingTranscriptionFlow.first() }
        show()
        search("Theme")
        row("Theme").performClick()
        row("Dark").performClick()
        stored(ThemeMode.DARK) { manager.settingsFlow.first().themeMode }
        search("Text size")
        row("Text size").performClick()
        row("Large").performClick()
        stored(1.15f) { manager.settingsFlow.first().textSizeScale }
        search("Read-aloud speed")
        rule.onNodeWithContentDescription("Faster").performClick()
        stored(1.25f) { manager.getTtsSpeed() }
        search("Transcription language")
        row("Transcription language").performClick()
        // The last editable node is the language dialog's filter, and "germ" narrows its list to
        // German.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("germ")
        row("German").performClick()
        stored("de") { manager.settingsFlow.first().transcriptionLanguageCode }
        search("Streaming transcription")
        toggle()
        stored(!streaming) { manager.streamingTranscriptionFlow.first() }
        search("Nerd mode")
        // Searching hides rows that don't match, so the Theme row must be gone.
        rule.onNodeWithText("Theme").assertDoesNotExist()
        toggle()
        stored(true) { manager.nerdModeFlow.first() }

        // Turning open off and idling disposes the screen; turning it on composes a new one.
        open.value = false
        rule.waitForIdle()
        open.value = true
        search("Theme")
        rule.onNodeWithText("Dark").assertExists()
        search("Text size")
        rule.onNodeWithText("Large").assertExists()
        search("Read-aloud speed")
        rule.onNodeWithText("1.25x").assertExists()
        search("Transcription language")
        rule.onNodeWithText("German", substring = true).assertExists()
        search("Nerd mode")
        rule.onNode(isToggleable()).assertIsOn()
    }

    @Test
    @Config(qualifiers = "fr")
    fun autoAppLanguageFollowsTheDeviceLanguage() {
        show()
        search("Language")
        row("Language").performClick()
        row("Auto").performClick()
        stored("fr") { manager.getCurrentLanguageCode() }
    }

    @Test
    fun envelopesAndTermRulesAreStored() {
        // A rule is stored first, so Clear All has something to remove.
        runBlocking { manager.setTermRules(listOf(TermRule("kotlin", "Kotlin"))) }
        show()
        search("Summarize")
        row("AI Handoff").performClick()
        // Matches only the switch whose parent carries the Summarize label. One click takes
        // summarize out of the enabled envelopes.
        scrollTo(isToggleable() and hasParent(hasText("Summarize")))
        rule.onNode(isToggleable() and hasParent(hasText("Summarize"))).performClick()
        until { runBlocking { "summarize" !in manager.enabledEnvelopeIdsFlow.first() } }
        // Clicking the row itself then makes it the default envelope.
        row("Summarize").performClick()
        stored("summarize") { manager.defaultEnvelopeIdFlow.first() }
        search("Corrections")
        row("Clear All").performClick()
        stored(emptyList()) { manager.getTermRules() }
    }

    @Test
    fun aboutAndPrivacyOpenFromSettingsAndGoBack() {
        show()
        search("About us")
        row("About us").performClick()
        // performScrollToNode fails if no node matches, so this checks that the about page is
        // showing.
        scrollTo(hasText("Key features"))
        rule.onNodeWithContentDescription("Back").performClick()
        search("Privacy policy")
        row("Privacy policy").performClick()
        rule.onNode(hasText("SHA-256", substring = true)).assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        // Back from the privacy page returns to settings, where the search field exists again.
        rule.onNode(hasSetTextAction()).assertExists()
    }

    @Test
    fun bubbleSwitchAsksForOverlayPermissionOrStartsTheService() {
        val app = shadowOf(context)
        show()
        search("Floating bubble")
        // With overlays denied, switching on opens the overlay permission settings and leaves the
        // stored flag false.
        ShadowSettings.setCanDrawOverlays(false)
        toggle()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app.nextStartedActivity.action)
        assertFalse(runBlocking { manager.floatingBubbleFlow.first() })
        // With overlays allowed, the same switch starts FloatingBubbleService and stores true.
        ShadowSettings.setCanDrawOverlays(true)
        toggle()
        assertEquals(ComponentName(context, FloatingBubbleService::class.java), app.nextStartedService.component)
        stored(true) { manager.floatingBubbleFlow.first() }
    }
}
