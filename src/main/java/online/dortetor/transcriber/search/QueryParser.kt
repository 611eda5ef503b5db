/*
 * Turns a raw query into SearchOperator values: tokenize splits the text on whitespace outside
 * double quotes, then parse maps each token to one operator by its leading or trailing marker. The
 * checks run in a fixed order, so the first matching rule wins, and plain terms become REQUIRED.
 * No state is kept between calls.
 */
package online.dortetor.transcriber.search

class QueryParser {

    /**
     * Resolve token boundaries while keeping quoted phrases intact.
     */
    private fun tokenize(query: String): List<String> {
        val tokens = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false

        query.forEach { char ->
            when {
                char == '"' -> {
                    // Quotes toggle the state and stay in the token so parse can spot phrases; an
                    // unclosed quote keeps the rest of the query in one token.
                    inQuotes = !inQuotes
                    current.append(char)
                }

                char.isWhitespace() && !inQuotes -> {
                    // Runs of whitespace produce no empty tokens.
                    if (current.isNotEmpty()) {
                        tokens += current.toString()
                        current.clear()
                    }
                }

                else -> current.append(char)
            }
        }

        // Flushes the final token, which has no trailing whitespace.
        if (current.isNotEmpty()) {
            tokens += current.toString()
        }

        return tokens
    }

    fun parse(rawQuery: String): List<SearchOperator> {
        val operators = mutableListOf<SearchOperator>()

        tokenize(rawQuery).forEach { token: String ->
            when {
                // Exact phrase
                token.startsWith("\"") && token.endsWith("\"") -> {
                    // For example, the token "red car" with its quotes becomes PHRASE red car.
                    operators.add(SearchOperator(OperatorType.PHRASE, token.trim('"')))
                }
                // Exclude
                token.startsWith("-") -> {
                    operators.add(SearchOperator(OperatorType.EXCLUDE, token.substring(1)))
                }
                // Required
                token.startsWith("+") -> {
                    operators.add(SearchOperator(OperatorType.REQUIRED, token.substring(1)))
                }
                // Wildcard
                token.endsWith("*") -> {
                    // Prefixes are checked first, so -foo* becomes EXCLUDE foo*.
                    operators.add(SearchOperator(OperatorType.WILDCARD, token.dropLast(1)))
                }
                // Fuzzy
                token.endsWith("~") -> {
                    operators.add(SearchOperator(OperatorType.FUZZY, token.dropLast(1)))
                }
                // Boost
                token.contains("^") -> {
                    val parts = token.split("^")
                    // Only the text before the first caret is kept as the value.
                    operators.add(SearchOperator(OperatorType.BOOST, parts[0]))
                }
                // Regular term
                else -> {
                    operators.add(SearchOperator(OperatorType.REQUIRED, token))
                }
            }
        }

        return operators
    }
}
