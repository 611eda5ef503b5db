/*
 * Checks model handling in two ways. A model file written straight into the models directory must
 * be selectable and become the active model. A download through WorkingModelSelectionViewModel
 * from a local HTTP server must store the file, and a 404 must show its error on the model card.
 * The repository singleton is dropped by reflection and the settings are reset to defaults before
 * and after each test. until polls while running the main looper, where the view model works.
 */
package online.dortetor.transcriber.ui.settings

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.assertCountEquals
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.data.entity.AvailableModels
import online.dortetor.transcriber.data.repository.WorkingModelRepository
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SimpleModelSelectionScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = SettingsPreferencesManager(context)

    // The settings store lives as long as the test JVM: start from, and leave, the defaults. The model
    // repository is a process singleton bound to the first test's files directory: start a new one.
    @Before
    @After
    fun resetSettings() = runBlocking {
        // Setting the private static INSTANCE field to null makes the next lookup build a
        // repository on this test's context.
        WorkingModelRepository::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        manager.saveSettings(AppSettings())
        manager.setStreamingTranscriptionEnabled(SettingsPreferencesManager.streamingDefault)
        manager.setTermRules(emptyList())
    }

    // The view model works on the main looper, which waitUntil alone does not run.
    private fun until(condition: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun selectingAPresentModelMakesItActive() {
        val base = AvailableModels.BASE_Q5_1
        // 2 shl 20 is 2,097,152 zero bytes, written as models/<fileName> under filesDir, so
        // BASE_Q5_1 is on disk when the screen loads.
        File(context.filesDir, "models").apply { mkdirs() }.resolve(base.fileName).writeBytes(ByteArray(2 shl 20))
        var changed: String? = null
        rule.setContent { SimpleModelSelectionScreen(onBackClick = {}, onModelChanged = { changed = it }) }
        // Waits for the list to load, then expects exactly one model marked active.
        until { rule.onAllNodes(hasContentDescription("Active model")).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Active model").assertCountEquals(1)
        rule.onNodeWithText(AvailableModels.TINY.displayName).assertExists()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(base.displayName))
        rule.onNodeWithText(base.displayName).performClick()
        // onModelChanged receives the model's name, and the choice must also reach the stored
        // settings.
        until { changed == base.name }
        assertEquals(base.name, runBlocking { manager.getSelectedModelName() })
    }

    @Test
    fun downloadFromAServerStoresTheFileAndAFailureShowsTheError() {
        // Port 0 lets the system pick a free port, which is read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // The declared length matches the bytes written, 2 shl 20. The downloaded file's length is
        // compared with this value.
        server.createContext("/ok.bin") { ex -> ex.sendResponseHeaders(200, 2L shl 20); ex.responseBody.use { it.write(ByteArray(2 shl 20)) } }
        // A length of -1 sends the 404 with no body.
        server.createContext("/missing.bin") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        server.start()
        try {
            val url = "http://localhost:${server.address.port}"
            val good = AvailableModels.SMALL_EN.copy(name = "served", fileName = "served.bin", downloadUrl = "$url/ok.bin")
            val bad = good.copy(name = "missing", fileName = "missing.bin", downloadUrl = "$url/missing.bin")
            // The view model is driven directly with a new repository. The content below only
            // renders one card from its state.
            val vm = WorkingModelSelectionViewModel(context, WorkingModelRepository(context, manager))
            rule.setContent {
                val state by vm.uiState.collectAsState()
                // Only the failing model's card is shown, so its error text is the one waited for.
                // When there is no progress entry for the model, null is passed.
                WorkingModelCard(bad, false, state.downloadProgress[bad.name], bad.name in state.downloadedModels, {}, {}, {})
            }
            vm.downloadModel(good)
            until { "served" in vm.uiState.value.downloadedModels }
            assertEquals(2L shl 20, File(context.filesDir, "models/served.bin").length())
            vm.downloadModel(bad)
            until { rule.onAllNodes(hasText("Server returned HTTP 404")).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // Stopped in finally, so a failed wait does not leave the port open.
            server.stop(0)
        }
    }
}
