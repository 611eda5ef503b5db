/*
 * Lists the orders search results can be sorted by, each with a label for display.
 */
package online.dortetor.transcriber.search

/**
 * Sort criteria for search results
 */
enum class SearchSortBy(val displayName: String) {
    RELEVANCE("Relevance"),
    DATE_CREATED("Date Created"),
    DATE_UPDATED("Date Updated"),
    CONFIDENCE_SCORE("Confidence Score"),
    DURATION("Duration"),
    ALPHABETICAL("Alphabetical")
}
