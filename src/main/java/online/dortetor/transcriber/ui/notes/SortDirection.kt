/*
 * Ascending or descending order; SortCriteria constants already embed their own direction.
 */
package online.dortetor.transcriber.ui.notes

enum class SortDirection { ASCENDING, DESCENDING }
