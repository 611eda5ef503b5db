/*
 * Holds one analytics category's description, the data it collects and skips, and its purpose.
 */
package online.dortetor.transcriber.analytics

data class CategoryDataInfo(
    val category: String,
    val description: String,
    val dataCollected: List<String>,
    val dataNotCollected: List<String>,
    val purpose: String
)
