/*
 * Describes one matching field: its name, type, match count and snippet.
 */
package online.dortetor.transcriber.search

data class MatchingField(
    val fieldName: String,
    val fieldType: SearchFieldType,
    val matchCount: Int,
    val snippet: String
)
