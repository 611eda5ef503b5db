package online.dortetor.transcriber.search

import kotlin.math.sqrt

/**
 * Utility functions for fuzzy string matching and similarity calculations.
 */
internal object FuzzyMatchingUtils {

    /**
     * Calculate Damerau-Levenshtein distance between two strings.
     *
     * The algorithm considers character substitutions, insertions, deletions,
     * and a transposition term.
     *
     * Time complexity: O(n*m) where n and m are string lengths.
     * Memory complexity: O(n*m)
     */
    fun damerauLevenshteinDistance(s1: String, s2: String): Int {
        val len1 = s1.length
        val len2 = s2.length

        // Initialize matrix
        val maxDist = len1 + len2
        // Two extra rows and columns: index 0 holds the maxDist sentinel and index 1 holds
        // distances from an empty prefix.
        val matrix = Array(len1 + 2) { IntArray(len2 + 2) }

        // Initialize boundaries
        matrix[0][0] = maxDist
        // maxDist exceeds any real distance, so sentinel cells never win minOf. Row 1 and column 1
        // count edits from an empty string, so "abc" against "" gives 3.
        for (i in 0..len1) {
            matrix[i + 1][0] = maxDist
            matrix[i + 1][1] = i
        }
        for (j in 0..len2) {
            matrix[0][j + 1] = maxDist
            matrix[1][j + 1] = j
        }

        val da = HashMap<Char, Int>()
        for (i in 1..len1) {
            var db = 0
            for (j in 1..len2) {
                var cost = 1
                if (s1[i - 1] == s2[j - 1]) {
                    cost = 0
                }
                val i1 = da[s2[j - 1]] ?: 0
                val j1 = db

                matrix[i + 1][j + 1] = minOf(
                    matrix[i][j] + cost,           // substitution
                    matrix[i + 1][j] + 1,          // insertion
                    matrix[i][j + 1] + 1,          // deletion
                    matrix[i1][j1] + (i - i1 - 1) + 1 + (j - j1 - 1) // transposition
                )
                if (cost == 0) {
                    db = j
                }
            }
            da[s1[i - 1]] = i
        }

        // Two empty strings give 0 from matrix[1][1].
        return matrix[len1 + 1][len2 + 1]
    }

    /**
     * Calculate Jaccard similarity coefficient between two sets.
     *
     * Jaccard similarity = |A ∩ B| / |A ∪ B|
     *
     * @return Similarity value between 0 and 1
     */
    fun jaccardSimilarity(set1: Set<String>, set2: Set<String>): Float {
        // Two empty sets count as identical rather than dividing 0 by 0.
        if (set1.isEmpty() && set2.isEmpty()) return 1f
        val intersection = set1.intersect(set2).size
        val union = set1.union(set2).size
        return if (union > 0) intersection.toFloat() / union else 0f
    }

    /**
     * Calculate cosine similarity between two vectors.
     *
     * Cosine similarity = (A·B) / (||A|| * ||B||)
     *
     * @return Similarity value between -1 and 1 (typically 0 to 1 for positive vectors)
     */
    fun cosineSimilarity(vector1: Map<String, Double>, vector2: Map<String, Double>): Float {
        var dotProduct = 0.0
        var normA = 0.0
        var normB = 0.0

        // Calculate dot product and norms
        val allKeys = vector1.keys.union(vector2.keys)
        // A missing key counts as 0.0. It adds to that vector's norm but not to the dot product,
        // so {a:1} against {a:1,b:1} gives about 0.707.
        for (key in allKeys) {
            val val1 = vector1[key] ?: 0.0
            val val2 = vector2[key] ?: 0.0
            dotProduct += val1 * val2
            normA += val1 * val1
            normB += val2 * val2
        }

        // An empty or all-zero vector gives 0 instead of dividing by zero.
        return if (normA > 0 && normB > 0) {
            (dotProduct / (sqrt(normA) * sqrt(normB))).toFloat()
        } else 0f
    }
}
