/*
 * Defines two sort directions, ascending and descending.
 */
package online.dortetor.transcriber.search

enum class SortOrder {
    ASCENDING,
    DESCENDING
}
