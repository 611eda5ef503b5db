/*
 * Shows a white expand or collapse arrow, chosen from a Boolean state that the caller owns and
 * toggles.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
internal fun ExpandCollapseIcon(isExpanded: MutableState<Boolean>, modifier: Modifier = Modifier) {
    // Reading isExpanded.value here makes the icon recompose whenever the caller flips the state;
    // true shows the up arrow labelled Collapse.
    Icon(
        imageVector = if (isExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
        contentDescription = if (isExpanded.value) "Collapse" else "Expand",
        modifier = modifier,
        tint = Color.White
    )
}
