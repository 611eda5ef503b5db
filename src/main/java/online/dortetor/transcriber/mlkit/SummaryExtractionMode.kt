/*
 * Two-valued choice between essential-only and comprehensive summary extraction.
 */
package online.dortetor.transcriber.mlkit

enum class SummaryExtractionMode {
    ESSENTIAL_ONLY,
    COMPREHENSIVE
}
