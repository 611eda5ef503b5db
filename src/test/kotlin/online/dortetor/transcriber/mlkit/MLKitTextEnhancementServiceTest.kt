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
        assertEquals("We meet at noon.", data.enhancedText)
        assertEquals("en", data.detectedLanguage)
        assertTrue(data.suggestions.isNotEmpty())
        // A missing apostrophe is put back, and text that already ends a sentence gets no second full stop.
        assertEquals("I don't know, is it done?", (service.enhanceText("I dont know,  is it done?", "en") as MLKitResult.Success).data.enhancedText)
    }

    @Test
    fun blankInputIsRefused() = runBlocking {
        assertTrue(service.enhanceText("   ") is MLKitResult.Error)
    }
}
