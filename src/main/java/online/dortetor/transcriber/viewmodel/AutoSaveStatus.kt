/*
 * Closed set of auto-save states; only Error carries data, a message string.
 */
package online.dortetor.transcriber.viewmodel

sealed class AutoSaveStatus {
    data object Idle : AutoSaveStatus()
    data object Saving : AutoSaveStatus()
    data object Success : AutoSaveStatus()
    data class Error(val message: String) : AutoSaveStatus()
}
