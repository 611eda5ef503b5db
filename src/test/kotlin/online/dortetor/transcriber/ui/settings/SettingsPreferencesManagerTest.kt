/*
 * Writes theme, text size, app language, transcription language and the streaming switch through
 * one SettingsPreferencesManager. It then reads them back through a second instance, so each value
 * must come from the persisted store rather than from the first object.
 */
package online.dortetor.transcriber.ui.settings

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsPreferencesManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun writtenSettingsAreReadBackThroughANewManager() = runBlocking {
        SettingsPreferencesManager(context).apply {
            updateThemeMode(ThemeMode.HIGH_CONTRAST)
            updateTextSizeScale(1.3f)
            updateLanguage("de", "AT")
            updateTranscriptionLanguage("ja")
            // The inverse of the default is written, so a lost write cannot pass by chance.
            setStreamingTranscriptionEnabled(!SettingsPreferencesManager.streamingDefault)
        }
        val reopened = SettingsPreferencesManager(context)
        val settings = reopened.settingsFlow.first()
        assertEquals(ThemeMode.HIGH_CONTRAST, settings.themeMode)
        assertEquals(1.3f, settings.textSizeScale)
        assertEquals(Locale("de", "AT"), settings.locale)
        assertEquals("ja", settings.transcriptionLanguageCode)
        assertEquals(!SettingsPreferencesManager.streamingDefault, reopened.streamingTranscriptionFlow.first())
        // Only the language part of the stored de-AT locale is returned.
        assertEquals("de", reopened.getCurrentLanguageCode())
    }
}
