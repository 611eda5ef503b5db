/*
 * Holds the two bullet lists printed under the report's anonymization section.
 */
package online.dortetor.transcriber.analytics

data class AnonymizationInfo(
    val anonymizationMethods: List<String>,
    val dataProtections: List<String>
)
