/*
 * Wraps the shared card body in a full-width Material Card as a LazyItemScope lambda, so a lazy
 * list can add the About section as a single item.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object AboutUsItemContent {
    // List item wrapping the key features in a full-width card.
    val content: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = AboutUsCardContent.content
        )
    }
}
