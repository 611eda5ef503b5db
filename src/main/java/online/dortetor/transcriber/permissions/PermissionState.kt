/*
 * Closed set of four singleton states describing where a permission request stands.
 */
package online.dortetor.transcriber.permissions

/**
 * Permission states
 */
sealed class PermissionState {
    object NotRequested : PermissionState()
    object Granted : PermissionState()
    object Denied : PermissionState()
    object ShowRationale : PermissionState()
}
