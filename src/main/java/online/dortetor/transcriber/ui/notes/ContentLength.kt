/*
 * Sorts a content length into Short, Medium or Long buckets, each carrying a display label, an
 * icon and an inclusive IntRange.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.ShortText
import androidx.compose.ui.graphics.vector.ImageVector

enum class ContentLength(
    val displayName: String,
    val icon: ImageVector,
    val range: IntRange
) {
    /**
     * The ranges run contiguously from 0, so 100 is SHORT and 101 is MEDIUM, and negative values
     * match no bucket.
     */
    SHORT("Short", Icons.Outlined.ShortText, 0..100),
    MEDIUM("Medium", Icons.Outlined.Article, 101..500),
    LONG("Long", Icons.Outlined.Article, 501..Int.MAX_VALUE)
}
