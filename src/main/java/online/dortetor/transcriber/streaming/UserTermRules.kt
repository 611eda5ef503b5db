package online.dortetor.transcriber.streaming

/**
 * Learn-from-edit for the term-rule vocabulary.
 *
 * The changed spans of an edited transcript become [TermRule]s (whole-word,
 * case-insensitive). Rules are applied to transcripts, and the rules' corrected terms
 * form a vocabulary biasing prompt. Rules are encoded as "heard"␟"corrected" strings.
 *
 * Pure rule logic + codec — persisting the set is the caller's job.
 */
object UserTermRules {

    const val MAX_RULES = 60
    private const val MAX_WORDS = 3          // only word/short-phrase substitutions
    private const val MAX_PER_EDIT = 5
    private const val FIELD_SEPARATOR = '\u001F'

    private val WORD_CHARS = Regex("[\\p{L}\\p{N}]")
    private val EDGE_PUNCTUATION = Regex("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$")

    // --- Storage codec (a set of strings) ---

    fun decode(raw: Set<String>): List<TermRule> = raw.mapNotNull { entry ->
        val i = entry.indexOf(FIELD_SEPARATOR)
        // Rejects a missing separator (-1), an empty heard (0) or an empty corrected; only the
        // first separator splits, later ones stay in corrected.
        if (i <= 0 || i == entry.length - 1) return@mapNotNull null
        TermRule(entry.substring(0, i), entry.substring(i + 1)).takeIf { it.isUsable }
    }

    fun encode(rules: List<TermRule>): Set<String> = rules
        .filter { it.isUsable }
        .map { it.heard + FIELD_SEPARATOR + it.corrected }
        .toSet()

    // --- Learning from the user's manual edit ------------------------------------

    /**
     * Derives term rules from a manual edit: both texts are split into words and aligned
     * with an LCS, and each divergent run becomes a candidate substitution. Only runs of
     * at most [MAX_WORDS] words on both sides are learned ("vétel"->"WTL"), and at most
     * [MAX_PER_EDIT] rules per edit.
     */
    fun learn(before: String, after: String): List<TermRule> {
        val oldWords = words(before)
        val newWords = words(after)
        if (oldWords.isEmpty() || newWords.isEmpty()) return emptyList()

        val learned = mutableListOf<TermRule>()
        for (substitution in substitutions(oldWords, newWords)) {
            if (learned.size >= MAX_PER_EDIT) break
            // Oversized runs are skipped without counting toward the per-edit cap.
            if (substitution.old.size > MAX_WORDS || substitution.new.size > MAX_WORDS) continue
            val rule = TermRule(term(substitution.old), term(substitution.new))
            if (rule.isUsable) learned += rule
        }
        // Keeps the first rule for each heard term, compared case-insensitively.
        return learned.distinctBy { it.heard.lowercase() }
    }

    /**
     * Merges new rules into the stored set: new rules take precedence (case-insensitive
     * on the heard term), the cap keeps the first [MAX_RULES], new rules first.
     */
    fun merge(existing: List<TermRule>, new: List<TermRule>): List<TermRule> {
        if (new.isEmpty()) return existing.take(MAX_RULES)
        val kept = existing.filter { old ->
            new.none { it.heard.equals(old.heard, ignoreCase = true) }
        }
        // New rules go first, so at the cap the last existing rules are the ones dropped.
        return (new + kept).take(MAX_RULES)
    }

    // --- Engine biasing + post-correction ----------------------------------------

    /** Prompt text for the decoder: the distinct corrected terms, bounded in length. */
    fun promptBias(rules: List<TermRule>, maxChars: Int = 120): String? {
        if (rules.isEmpty()) return null
        val terms = rules.map { it.corrected }.distinct()
        val out = StringBuilder()
        for (term in terms) {
            val piece = if (out.isEmpty()) term else ", $term"
            // Stops at the first term that does not fit; shorter later terms are not tried. The
            // trailing "." can add one char past maxChars.
            if (out.length + piece.length > maxChars) break
            out.append(piece)
        }
        // E.g. terms "WTL" and "API" give "WTL, API.".
        return out.takeIf { it.isNotEmpty() }?.let { "$it." }
    }

    /**
     * Applies the rules to a transcript: whole-word, case-insensitive replacements,
     * longest `heard` first so "the cat" wins over "cat".
     */
    fun apply(text: String, rules: List<TermRule>): String {
        if (text.isBlank() || rules.isEmpty()) return text
        var result = text
        // Each rule runs on the output of the previous ones, so shorter rules also see inserted
        // corrections.
        for (rule in rules.sortedByDescending { it.heard.length }) {
            if (!rule.isUsable) continue
            // The lambda form inserts corrected literally, so "$" or "\" in it is not a group
            // reference.
            result = wholeWord(rule.heard).replace(result) { rule.corrected }
        }
        return result
    }

    // --- LCS word alignment -------------------------------------------------------

    private data class Substitution(val old: List<String>, val new: List<String>)

    /**
     * Walks an LCS backtrack over the two word lists and returns the contiguous runs of
     * divergence (old run vs new run) as substitution candidates.
     */
    private fun substitutions(old: List<String>, new: List<String>): List<Substitution> {
        fun core(w: String) = w.replace(EDGE_PUNCTUATION, "").lowercase()
        val oldCores = old.map(::core)
        val newCores = new.map(::core)

        // LCS length table (words are few; O(n*m) is fine).
        val dp = Array(old.size + 1) { IntArray(new.size + 1) }
        for (i in old.indices.reversed()) {
            for (j in new.indices.reversed()) {
                // Words align only when identical verbatim, so a change of case or punctuation
                // counts as divergence and can be learned.
                dp[i][j] = if (oldCores[i] == newCores[j] && old[i] == new[j]) {
                    dp[i + 1][j + 1] + 1
                } else {
                    maxOf(dp[i + 1][j], dp[i][j + 1])
                }
            }
        }

        val result = mutableListOf<Substitution>()
        val pendingOld = mutableListOf<String>()
        val pendingNew = mutableListOf<String>()
        fun flush() {
            // Only replacements are learned: a run with nothing on one side (pure insertion or
            // deletion) is discarded.
            if (pendingOld.isNotEmpty() && pendingNew.isNotEmpty()) {
                result += Substitution(pendingOld.toList(), pendingNew.toList())
            }
            pendingOld.clear()
            pendingNew.clear()
        }

        var i = 0
        var j = 0
        while (i < old.size && j < new.size) {
            if (oldCores[i] == newCores[j] && old[i] == new[j]) {
                flush()
                i++
                j++
            } else if (dp[i + 1][j] >= dp[i][j + 1]) {
                pendingOld += old[i++]
            } else {
                pendingNew += new[j++]
            }
        }
        /**
         * Words left over after either list ends join the final divergent run.
         */
        while (i < old.size) pendingOld += old[i++]
        while (j < new.size) pendingNew += new[j++]
        flush()
        return result
    }

    /** A rule term from a divergent run: words joined, edge punctuation stripped. */
    private fun term(run: List<String>): String = run.joinToString(" ")
        .replace(EDGE_PUNCTUATION, "")

    /**
     * Whole-word/phrase matcher: word-boundary-anchored on the sides that are word
     * characters, so "API" matches "an API call" but not "apiary".
     */
    private fun wholeWord(term: String): Regex {
        val escaped = Regex.escape(term)
        // A term starting or ending in punctuation gets no boundary check on that side.
        val left = if (WORD_CHARS.matches(term.take(1))) """(?<![\p{L}\p{N}])""" else ""
        val right = if (WORD_CHARS.matches(term.takeLast(1))) """(?![\p{L}\p{N}])""" else ""
        return Regex(left + escaped + right, RegexOption.IGNORE_CASE)
    }

    private fun words(text: String): List<String> = text.split(Regex("\\s+"))
        .filter { it.isNotBlank() }
}
