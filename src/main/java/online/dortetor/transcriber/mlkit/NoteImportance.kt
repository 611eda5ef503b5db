/*
 * Ranks a note as HIGH, MEDIUM or LOW, and this declaration order sets each ordinal.
 */
package online.dortetor.transcriber.mlkit

enum class NoteImportance {
    HIGH,
    MEDIUM,
    LOW
}
