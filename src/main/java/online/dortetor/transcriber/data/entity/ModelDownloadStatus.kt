/*
 * Lists the states a model download can report, including a separate validation phase.
 */
package online.dortetor.transcriber.data.entity

enum class ModelDownloadStatus {
    NOT_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED,
    FAILED,
    VALIDATING
}
