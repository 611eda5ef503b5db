package online.dortetor.transcriber.mlkit

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MLKitTextEnhancementServiceTest {
    private val service = MLKitTextEnhancementService(ApplicationProvider.getApplicationContext())

    @Test
    fun withoutProofreadingTheFallbackEnhancesTheInput() = runBlocking {
        val data = (service.enhanceText("we meet at noon", "en") as MLKitResult.Success).data
        assertEquals("we meet at noon", data.originalText)
        // Capitalised and given its full stop by the app's own enhancer.
        assertEquals("Wemeetatnoon.", data.enhancedText.filterNot { it == ' ' })
        assertEquals("en", data.detectedLanguage)
        assertTrue(data.suggestions.isNotEmpty())
    }

    @Test
    fun blankInputIsRefused() = runBlocking {
        assertTrue(service.enhanceText("   ") is MLKitResult.Error)
    }
}
