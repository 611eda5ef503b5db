package online.dortetor.transcriber.sharing

/**
 * Lets "ab" * 3 yield "ababab"; a negative count throws IllegalArgumentException.
 */
private operator fun String.times(count: Int): String = repeat(count)
