/*
 * Saves an app language through SettingsPreferencesManager and checks the locale of the context
 * that LocaleManager builds from the saved settings. A fixed code is applied as it is, and "auto"
 * falls back to the system locale.
 */
package online.dortetor.transcriber.localization

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocaleManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val initialDefault = Locale.getDefault()

    /**
     * Puts back the JVM default locale captured when the test object was built, so a change made
     * while localising cannot leak into later tests.
     */
    @After fun restoreDefault() = Locale.setDefault(initialDefault)

    /**
     * Reads the first settings emission, builds a localised context from it and returns that
     * context's primary locale.
     */
    private fun SettingsPreferencesManager.localizedLocale() = runBlocking {
        LocaleManager.getLocalizedContext(context, settingsFlow.first()).resources.configuration.locales[0]
    }

    @Test
    fun chosenAppLanguageReachesTheContextAndAutoFollowsTheSystem() {
        val manager = SettingsPreferencesManager(context)
        // The system locale is read before any language is saved, so it is the reference that
        // "auto" must return to.
        val system = LocaleManager.getSystemLocale(context)
        runBlocking { manager.updateLanguage("fr") }
        assertEquals("fr", manager.localizedLocale().language)
        runBlocking { manager.updateLanguage("auto") }
        assertEquals(system, manager.localizedLocale())
    }
}
