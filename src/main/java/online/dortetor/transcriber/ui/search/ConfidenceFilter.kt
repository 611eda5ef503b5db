/*
 * Holds a single minimum confidence value as a Float search criterion.
 */
package online.dortetor.transcriber.ui.search

data class ConfidenceFilter(
    val minConfidence: Float
)
