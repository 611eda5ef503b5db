/*
 * Renders one Text inside TidoxtranscriberandroidTheme, fed from a mutable AppSettings, and
 * captures the style the text was laid out with. Switching to dark mode with a scale of 1.3 must
 * rescale the font and change the text color.
 */
package online.dortetor.transcriber.ui.theme

import android.app.Application
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import online.dortetor.transcriber.ui.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThemeTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun storedThemeModeAndTextScaleReachTheText() {
        // Dynamic color is turned off, so the fixed scheme colors compared below are the ones
        // used.
        var settings by mutableStateOf(AppSettings(themeMode = ThemeMode.LIGHT, dynamicColor = false))
        lateinit var style: TextStyle
        compose.setContent {
            TidoxtranscriberandroidTheme(settings.themeMode, settings.dynamicColor, settings.textSizeScale) {
                Surface(color = MaterialTheme.colorScheme.background) {
                    Text("Notes", onTextLayout = { style = it.layoutInput.style })
                }
            }
        }
        compose.waitForIdle()
        assertEquals(16.sp, style.fontSize)
        val light = style.color
        settings = settings.copy(themeMode = ThemeMode.DARK, textSizeScale = 1.3f)
        compose.waitForIdle()
        // 16 sp times 1.3 is 20.8, with 0.01 of slack for float rounding.
        assertEquals(16f * 1.3f, style.fontSize.value, 0.01f)
        // The light color was captured before the switch and is checked only here.
        assertEquals(Color(0xFF3D2B1F), light)
        assertEquals(Color(0xFFF5EDE3), style.color)
    }
}
