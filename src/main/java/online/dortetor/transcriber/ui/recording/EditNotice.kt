/*
 * Holds one nullable term as an immutable, comparable value.
 */
package online.dortetor.transcriber.ui.recording

internal data class EditNotice(val term: String?)
