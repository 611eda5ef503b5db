/*
 * Checks that proofreading without the on-device model emits exactly one Error event of type
 * DEVICE_INCOMPATIBLE, ends loading and keeps the typed text in the state.
 */
package online.dortetor.transcriber.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import online.dortetor.transcriber.mlkit.ErrorType
import online.dortetor.transcriber.mlkit.ProofreadingUiEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProofreadingViewModelTest {
    @Test
    fun proofreadingWithoutTheOnDeviceModelEndsInTheUnavailableError() {
        val vm = ProofreadingViewModel()
        val events = mutableListOf<ProofreadingUiEvent>()
        // Collecting on Main.immediate starts before the click, so an event sent while the looper
        // idles is not missed; cancelling afterwards keeps the collector from outliving the test.
        val collector = CoroutineScope(Dispatchers.Main.immediate).launch { vm.uiEvent.collect { events += it } }

        vm.onInputTextChanged("their going to the store")
        vm.onProofreadClicked(ApplicationProvider.getApplicationContext())
        shadowOf(Looper.getMainLooper()).idle()
        collector.cancel()

        // single() fails on zero or several events, so a duplicate error also fails the test.
        val error = events.single() as ProofreadingUiEvent.Error
        assertEquals(ErrorType.DEVICE_INCOMPATIBLE, error.type)
        assertFalse(vm.uiState.value.isLoading)
        assertEquals("their going to the store", vm.uiState.value.inputText)
    }
}
