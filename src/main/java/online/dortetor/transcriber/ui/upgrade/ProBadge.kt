/*
 * Draws a small rounded label on the theme's primary colour. ProBadge chooses the text size and
 * padding from ProBadgeSize.
 */
package online.dortetor.transcriber.ui.upgrade

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.dortetor.transcriber.R

/**
 * A small rounded "PRO" label sized by [size].
 */
@Composable
fun ProBadge(
    modifier: Modifier = Modifier,
    size: ProBadgeSize = ProBadgeSize.MEDIUM,
) {
    // Each size sets font size and padding together; SMALL, for example, gives 10sp text with 4dp
    // horizontal and 1dp vertical padding. The explicit fontSize overrides the typography style,
    // so the theme's textSizeScale does not change it.
    val (fontSize, horizontal, vertical) = when (size) {
        ProBadgeSize.SMALL -> Triple(10.sp, 4.dp, 1.dp)
        ProBadgeSize.MEDIUM -> Triple(12.sp, 6.dp, 2.dp)
        ProBadgeSize.LARGE -> Triple(14.sp, 8.dp, 3.dp)
    }
    // The colours follow primary and onPrimary, so the badge changes with theme mode and dynamic
    // colour.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(4.dp),
        color = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
    ) {
        // The padding sits on the text inside the Surface, so the rounded background grows with
        // it.
        Text(
            text = stringResource(R.string.pro_badge),
            modifier = Modifier.padding(horizontal = horizontal, vertical = vertical),
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
        )
    }
}
