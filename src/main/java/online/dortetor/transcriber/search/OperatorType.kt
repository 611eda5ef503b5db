package online.dortetor.transcriber.search

/**
 * Kinds produced by QueryParser; a bare term also parses as REQUIRED.
 */
enum class OperatorType {
    PHRASE,      // "exact phrase"
    EXCLUDE,     // -word
    REQUIRED,    // +word
    WILDCARD,    // word*
    FUZZY,       // word~
    BOOST        // word^2.0
}
