/*
 * Draws the expanded body of an accordion section: a faded divider inset 16dp from each side, a
 * 4dp gap, then the caller's content, stacked in a column with 8dp padding below. The invoke
 * operator takes an AnimatedVisibilityScope, so an instance can be passed where
 * animated-visibility content is expected.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AccordionSectionLambda3(
    private val content: @Composable (() -> Unit)
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier.padding(bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Half alpha softens the theme's outlineVariant colour so the divider reads as a light
            // separator.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
            )
            Spacer(Modifier.height(4.dp))
            // Content is drawn last, below the divider and the spacer, aligned to the start edge.
            content()
        }
    }
}
