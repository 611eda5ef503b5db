/*
 * Import stages in the order progress advances, followed by the two terminal states.
 */
package online.dortetor.transcriber.ui.import_

enum class ImportStage {
    LOADING_FILE,
    EXTRACTING_AUDIO,
    CONVERTING_FORMAT,
    TRANSCRIBING,
    ENHANCING_TEXT,
    SAVING_NOTE,
    COMPLETED,
    ERROR
}
