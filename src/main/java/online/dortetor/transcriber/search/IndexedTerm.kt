/*
 * Holds one term, its note ids and per-note positions, starting empty by default.
 */
package online.dortetor.transcriber.search

data class IndexedTerm(
    val term: String,
    val noteIds: MutableSet<String> = mutableSetOf(),
    val frequency: Int = 0,
    val positions: MutableMap<String, MutableList<Int>> = mutableMapOf()
)
