/*
 * Renders text in a vertically scrolling body style, with an optional inclusive character range
 * drawn bold on a yellow background, and scrolls toward that range whenever it changes. The styled
 * string is rebuilt only when the text or range changes. The scroll target is estimated in
 * proportion to where the range starts, not from measured layout. Dark versus light theme is
 * decided by the weighted luminance of the color scheme's background.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import kotlin.ranges.IntRange

@Composable
fun TtsHighlightedText(
    text: String,
    highlightRange: IntRange?,
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState()
) {
    val isDark = !MaterialTheme.colorScheme.isLight()

    // Customize colors based on theme - brighter highlight for visibility
    val highlightBg = if (isDark) Color(0xFFFDD835) else Color(0xFFFFEB3B)

    // Use remember with keys to avoid recreating the same AnnotatedString
    val annotatedText = remember(text, highlightRange) {
        buildAnnotatedString {
            // A negative bound falls back to plain text. The range is inclusive, so end adds one
            // and both ends are clamped to the text length, e.g. range 3..7 on a five-character
            // text gives start 3 and end 5.
            if (highlightRange != null && highlightRange.first >= 0 && highlightRange.last >= 0) {
                val start = highlightRange.first.coerceIn(0, text.length)
                val end = (highlightRange.last + 1).coerceIn(0, text.length)

                // Before range
                if (start > 0) {
                    append(text.substring(0, start))
                }
                // Highlighted range - make it very noticeable
                if (start < end) {
                    withStyle(SpanStyle(
                        color = Color.Black,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                        background = highlightBg
                    )) {
                        append(text.substring(start, end))
                    }
                }
                // After range
                if (end < text.length) {
                    append(text.substring(end))
                }
            } else {
                append(text)
            }
        }
    }

    // Auto-scroll to the highlighted position
    LaunchedEffect(highlightRange) {
        // Runs again each time the range changes, cancelling any scroll animation still running
        // for the previous range.
        if (highlightRange != null && highlightRange.first >= 0) {
            val charPosition = highlightRange.first
            // Estimate scroll position based on character position
            // This is approximate - assumes text scrolls from top to bottom
            // We calculate the ratio of where the character is in the text
            val textLength = text.length
            // Proportional estimate: a range starting at character 50 of 200 with a maxValue of
            // 800 scrolls to 0.25 × 800 = 200 pixels.
            val scrollRatio = charPosition.toFloat() / textLength
            val maxScroll = scrollState.maxValue
            val targetScroll = (scrollRatio * maxScroll).toInt()
            scrollState.animateScrollTo(targetScroll)
        }
    }

    // Uses the same scroll state the effect animates, so maxValue reflects this Text's own scroll
    // extent.
    Text(
        text = annotatedText,
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(scrollState),
        style = MaterialTheme.typography.bodyLarge
    )
}

/**
 * A background luminance above one half counts as a light theme.
 */
private fun ColorScheme.isLight() = luminance(background) > 0.5f

private fun luminance(color: Color): Float {
    // Weighted sum of the 0..1 channels; the weights add to one, so white gives 1 and black gives
    // 0.
    return (0.299f * color.red) + (0.587f * color.green) + (0.114f * color.blue)
}
