/*
 * Provides a single lambda that draws the fixed label Default in small label type and medium
 * weight, with 8 dp horizontal and 4 dp vertical padding.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsModelCardKt1 {
    /**
     * The onSecondaryContainer color gives proper contrast only when the label sits on a
     * secondaryContainer background.
     */
    val lambda1: @Composable () -> Unit =  {
        Text(
            text = "Default",
            modifier = Modifier.Companion
                .padding(
                    horizontal = 8.dp,
                    vertical = 4.dp,
                ),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
}
