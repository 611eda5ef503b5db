package online.dortetor.transcriber.streaming

/**
 * Local agreement between consecutive live passes.
 *
 * A live pass decodes a growing audio window and may revise the tail of its
 * hypothesis on every pass. The leading words that two consecutive passes agree
 * on are shown as settled; only the disputed remainder can still change.
 */
class LiveAgreement {

    private var previous: List<String> = emptyList()
    private var committed = 0
    private var windowText = ""

    /**
     * Feeds one pass over the *current* window and returns the settled text for
     * that window. A prefix commits once two consecutive passes agree on it.
     */
    fun onPass(text: String): String {
        // Splitting on whitespace runs and dropping empties means blank text gives no words, and
        // leading or trailing spaces never produce an empty word.
        val words = text.split(WHITESPACE).filter { it.isNotEmpty() }
        val agreed = agreement(words, previous)
        // Each pass is compared only with the pass just before it, not with every earlier pass.
        previous = words
        // Only ever grow: a dip in the agreed length must not un-show what was shown.
        if (agreed > committed) {
            committed = agreed
            // The shown prefix takes this pass's spelling, so its case and punctuation may differ
            // from the earlier pass that agreed with it.
            windowText = words.subList(0, agreed).joinToString(" ")
        }
        return windowText
    }

    /**
     * The window just finished. Whatever is still disagreeing settles now. Returns
     * the whole window and resets ready for the next one.
     */
    fun onRoll(text: String): String {
        val words = text.split(WHITESPACE).filter { it.isNotEmpty() }
        val unsettled = if (committed < words.size) {
            words.subList(committed, words.size).joinToString(" ")
        } else {
            ""
        }
        // Example: shown "the cat", committed 2, final "the cat sat" gives "the cat sat".
        val full = if (windowText.isEmpty()) {
            unsettled
        } else if (unsettled.isEmpty()) {
            windowText
        } else {
            "$windowText $unsettled"
        }
        reset()
        return full.trim()
    }

    /** Forgets the current window's agreement state. */
    fun reset() {
        previous = emptyList()
        committed = 0
        windowText = ""
    }

    private companion object {
        val WHITESPACE = Regex("\\s+")

        /**
         * How many leading words of two hypotheses say the same thing
         * (punctuation and case do not count as disagreement).
         */
        fun agreement(a: List<String>, b: List<String>): Int {
            val length = minOf(a.size, b.size)
            var i = 0
            // "Hello," and "hello" agree here; two words made only of punctuation also agree.
            while (i < length && normalise(a[i]) == normalise(b[i])) i++
            return i
        }

        /** Keeps letters, digits and apostrophes, each lower-cased. */
        fun normalise(word: String): String {
            val builder = StringBuilder(word.length)
            for (c in word) {
                if (c.isLetterOrDigit() || c == '\'') builder.append(c.lowercaseChar())
            }
            return builder.toString()
        }
    }
}
