/*
 * Wraps an activity's runtime permission checks and requests for microphone, Bluetooth and
 * notifications. Two result launchers are registered at construction, so the manager must be built
 * before the activity is started. Each request method stores its callback in a field, and the
 * matching launcher invokes that callback when the system answers. Check methods query
 * ContextCompat directly, and request methods call back at once with true when nothing is missing.
 */
package online.dortetor.transcriber.permissions

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import timber.log.Timber

/**
 * Centralized permission management for the app
 */
class PermissionManager(private val activity: ComponentActivity) {

    companion object {
        const val PERMISSION_RECORD_AUDIO = Manifest.permission.RECORD_AUDIO

        /**
         * Null below API 33, where notifications need no runtime grant; callers use let, so the
         * null case needs no separate branch.
         */
        val PERMISSION_POST_NOTIFICATIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.POST_NOTIFICATIONS
        } else null

        /**
         * From API 31, Bluetooth access is the single BLUETOOTH_CONNECT runtime permission; older
         * levels list the legacy BLUETOOTH and BLUETOOTH_ADMIN pair.
         */
        val BLUETOOTH_PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        }
    }

    /**
     * Shared by requestAudioPermission and requestNotificationPermission, so a second single
     * request made before the first answers replaces the earlier callback.
     */
    private var onPermissionResult: ((Boolean) -> Unit)? = null
    private var onMultiplePermissionsResult: ((Map<String, Boolean>) -> Unit)? = null

    // Single Permission Launcher Registration
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            Timber.d("Audio permission result: $granted")
            onPermissionResult?.invoke(granted)
        }

    //  Multiple Permissions Launcher Registration
    private val requestMultiplePermissionsLauncher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            Timber.d("Multiple permissions result: $permissions")
            // The map holds only the permissions that were launched, keyed by name.
            onMultiplePermissionsResult?.invoke(permissions)
        }

    /**
     * Checks if audio recording permission is granted
     */
    fun hasAudioPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            PERMISSION_RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Checks if Bluetooth permissions are granted
     */
    fun hasBluetoothPermissions(): Boolean {
        // all returns true only when every entry in the API-dependent array is granted.
        return BLUETOOTH_PERMISSIONS.all { permission ->
            ContextCompat.checkSelfPermission(
                activity,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Checks if notification permission is granted
     */
    fun hasNotificationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PERMISSION_POST_NOTIFICATIONS?.let { permission ->
                ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
            } ?: true
        } else {
            true
        }
    }

    /**
     * Checks the same set that requestAllPermissions asks for: audio, Bluetooth and notifications
     */
    fun hasAllPermissions(): Boolean =
        hasAudioPermission() && hasBluetoothPermissions() && hasNotificationPermission()

    /**
     * Requests all necessary permissions for the app
     */
    fun requestAllPermissions(callback: (Boolean) -> Unit) {
        // Example on API 33 with only RECORD_AUDIO held: the list starts as RECORD_AUDIO,
        // BLUETOOTH_CONNECT and POST_NOTIFICATIONS, and the filter leaves the last two to launch.
        val permissionsToRequest = mutableListOf<String>().apply {
            add(PERMISSION_RECORD_AUDIO)
            addAll(BLUETOOTH_PERMISSIONS)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PERMISSION_POST_NOTIFICATIONS?.let { add(it) }
            }
        }.filter { permission ->
            ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
        }

        // Returning here leaves the stored multiple-result callback unchanged and skips the system
        // dialog.
        if (permissionsToRequest.isEmpty()) {
            Timber.d("All permissions already granted")
            callback(true)
            return
        }

        // Set before launching so the launcher's result handler finds it; an empty result map also
        // yields true, since all over no values is true.
        onMultiplePermissionsResult = { results ->
            val allGranted = results.values.all { it }
            Timber.d("All permissions granted: $allGranted")
            callback(allGranted)
        }

        requestMultiplePermissionsLauncher.launch(permissionsToRequest.toTypedArray())
    }

    /**
     * Requests audio recording permission specifically
     */
    fun requestAudioPermission(callback: (Boolean) -> Unit) {
        // Stored even when the permission is already granted, so this callback stays installed for
        // any later single-permission result.
        onPermissionResult = callback

        if (hasAudioPermission()) {
            Timber.d("Audio permission already granted")
            callback(true)
        } else {
            // Both branches launch the same request and differ only in the log line; no rationale
            // UI is shown here.
            if (activity.shouldShowRequestPermissionRationale(PERMISSION_RECORD_AUDIO)) {
                Timber.d("Should show permission rationale")
                requestPermissionLauncher.launch(PERMISSION_RECORD_AUDIO)
            } else {
                Timber.d("Requesting audio permission")
                requestPermissionLauncher.launch(PERMISSION_RECORD_AUDIO)
            }
        }
    }

    /**
     * Requests notification permission (Android 13+)
     */
    fun requestNotificationPermission(callback: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PERMISSION_POST_NOTIFICATIONS?.let { permission ->
                onPermissionResult = callback

                // On this path the API check is already true, so this reduces to the
                // self-permission check.
                if (hasNotificationPermission()) {
                    Timber.d("Notification permission already granted")
                    callback(true)
                } else {
                    Timber.d("Requesting notification permission")
                    requestPermissionLauncher.launch(permission)
                }
            } ?: run {
                Timber.d("Notification permission not required on this Android version")
                callback(true)
            }
        } else {
            Timber.d("Notification permission not required on this Android version")
            callback(true) // Permission not required on older versions
        }
    }

    /**
     * Checks if we should show permission rationale for audio
     */
    fun shouldShowRationale(): Boolean {
        // True only when the platform judges that an explanation should come before asking again,
        // typically after an earlier denial.
        return activity.shouldShowRequestPermissionRationale(PERMISSION_RECORD_AUDIO)
    }
}
