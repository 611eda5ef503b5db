/*
 * Holds a start and an end Long timestamp that bound a search.
 */
package online.dortetor.transcriber.ui.search

data class DateRangeFilter(
    val startDate: Long, // timestamp
    val endDate: Long    // timestamp
)
