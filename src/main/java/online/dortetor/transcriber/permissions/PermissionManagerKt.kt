/*
 * Exposes the microphone permission to Compose as a remembered state that starts as NotRequested
 * and is refreshed by one check after first composition.
 */
@file:JvmName("PermissionManagerKt")

package online.dortetor.transcriber.permissions

import android.Manifest
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

// Remembers the audio permission state, checked once when first composed
@Composable
fun rememberAudioPermissionState(
    context: Context = LocalContext.current
): PermissionState {
    val permissionState = remember { mutableStateOf<PermissionState>(PermissionState.NotRequested) }

    // Keyed on Unit, it runs once per entry into composition, so later grants are not picked up;
    // only Granted or NotRequested are ever set.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            permissionState.value = PermissionState.Granted
        } else {
            permissionState.value = PermissionState.NotRequested
        }
    }

    return permissionState.value
}
