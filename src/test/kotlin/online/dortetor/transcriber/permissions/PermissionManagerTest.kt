/*
 * Grants permissions through the Robolectric application shadow and checks what PermissionManager
 * reports. The microphone permission counts once granted, but hasAllPermissions stays false until
 * the Bluetooth and notification permissions are granted too.
 */
package online.dortetor.transcriber.permissions

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermissionManagerTest {
    @Test
    fun microphoneIsMissingUntilGrantedAndAllNeedsEveryRequestedPermission() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        val permissions = PermissionManager(activity)
        // Robolectric starts with no runtime permissions granted.
        assertFalse(permissions.hasAudioPermission())
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(permissions.hasAudioPermission())
        assertFalse(permissions.hasAllPermissions())
        shadowOf(activity.application).grantPermissions(
            *PermissionManager.BLUETOOTH_PERMISSIONS, PermissionManager.PERMISSION_POST_NOTIFICATIONS!!
        )
        assertTrue(permissions.hasAllPermissions())
    }
}
