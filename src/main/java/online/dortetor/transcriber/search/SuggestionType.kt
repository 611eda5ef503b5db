/*
 * Defines three suggestion match kinds: exact, close and fuzzy.
 */
package online.dortetor.transcriber.search

enum class SuggestionType {
    EXACT, CLOSE, FUZZY
}
