package online.dortetor.transcriber.streaming

import kotlin.math.abs

/**
 * Pure text surgery for the note fix-up.
 *
 * Every operation returns the note with only its own span replaced, plus where that
 * span landed.
 */
internal object NotePolish {

    /** A note after an edit, with the span that was replaced. */
    data class Patch(
        val text: String,
        val start: Int,
        val end: Int,
    )

    /**
     * Swaps [expected] for [replacement] at the occurrence nearest [hint].
     *
     * Only occurrences at or after [searchFrom] are considered first; when none is
     * found there, falls back to the nearest occurrence anywhere. A blank [expected]
     * inserts [replacement] at [hint]; a blank [replacement] removes the occurrence.
     * Null when the note no longer holds [expected].
     */
    fun replace(noteText: String, expected: String, hint: Int, replacement: String, searchFrom: Int = 0): Patch? {
        /**
         * A blank expected means insert; a blank replacement there gives null.
         */
        if (expected.isBlank()) return insert(noteText, hint, replacement)

        /**
         * Null only when expected occurs nowhere in the note.
         */
        val at = nearestOccurrence(noteText, expected, hint, searchFrom)
            ?: nearestOccurrence(noteText, expected, hint, 0)
            ?: return null

        if (replacement.isBlank()) return remove(noteText, at, at + expected.length)

        val end = at + expected.length
        /**
         * The span ends where the replacement ends. Example: "a big dog", "big"→"small" gives "a
         * small dog", span 2..7.
         */
        return Patch(noteText.replaceRange(at, end, replacement), at, at + replacement.length)
    }

    /**
     * Adds [replacement] at the hint, set off by spaces from the words it lands next to.
     * Null when [replacement] is blank.
     */
    private fun insert(noteText: String, hint: Int, replacement: String): Patch? {
        if (replacement.isBlank()) return null

        // Out-of-range hints insert at the start or end.
        val at = hint.coerceIn(0, noteText.length)
        val needsLeadingSpace = at > 0 && !noteText[at - 1].isWhitespace()
        val needsTrailingSpace = at < noteText.length && !noteText[at].isWhitespace()

        val insert = buildString {
            if (needsLeadingSpace) append(' ')
            append(replacement)
            if (needsTrailingSpace) append(' ')
        }

        // The span skips the added leading space. Example: "ab", hint 1, "X" gives "a X b", span
        // 2..3.
        val start = at + if (needsLeadingSpace) 1 else 0
        return Patch(noteText.replaceRange(at, at, insert), start, start + replacement.length)
    }

    /**
     * The position of the occurrence nearest [hint], among those starting at or after
     * [searchFrom]; null when there is none.
     */
    private fun nearestOccurrence(noteText: String, expected: String, hint: Int, searchFrom: Int): Int? {
        var best: Int? = null
        var bestDistance = Int.MAX_VALUE
        // The strict < below keeps the earlier occurrence on a tie; stepping by pos + 1 also finds
        // overlapping occurrences.
        var pos = noteText.indexOf(expected, startIndex = searchFrom.coerceIn(0, noteText.length))
        while (pos >= 0) {
            val distance = abs(pos - hint)
            if (distance < bestDistance) {
                bestDistance = distance
                best = pos
            }
            pos = noteText.indexOf(expected, startIndex = pos + 1)
        }
        return best
    }

    /**
     * Cuts the span together with one adjoining space, so a cut word does not leave a
     * double space behind.
     */
    private fun remove(noteText: String, start: Int, end: Int): Patch {
        val (from, to) = when {
            // The following space is preferred. Only ' ' counts, not other whitespace. The result
            // span is empty, at the cut.
            end < noteText.length && noteText[end] == ' ' -> start to end + 1
            start > 0 && noteText[start - 1] == ' ' -> (start - 1) to end
            else -> start to end
        }
        return Patch(noteText.removeRange(from, to), from, from)
    }
}
