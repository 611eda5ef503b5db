package online.dortetor.transcriber

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import online.dortetor.transcriber.audio.AudioRecordingService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Robolectric answers bindService with a null binder unless told which service stands behind the
 * component: this rule creates AudioRecordingService as the host would and hands its binder on to
 * the activity's bindService, then destroys it after the test. Apply it before the activity starts.
 */
class RecordingServiceHost : ExternalResource() {
    private var controller: ServiceController<AudioRecordingService>? = null

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val service = Robolectric.buildService(AudioRecordingService::class.java).create().also { controller = it }
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudioRecordingService::class.java),
            service.get().onBind(Intent(app, AudioRecordingService::class.java))
        )
    }

    override fun after() {
        controller?.destroy()
    }
}
