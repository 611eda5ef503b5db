package online.dortetor.transcriber.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
private fun ExpandCollapseIcon(isExpanded: MutableState<Boolean>) {
    // Reading isExpanded.value makes this recompose on toggle. The description names the action a
    // tap performs, so it reads Collapse while expanded.
    Icon(
        imageVector = if (isExpanded.value) Icons.Default.ExpandMore else Icons.Default.ExpandLess,
        contentDescription = if (isExpanded.value) "Collapse" else "Expand",
        tint = Color.White
    )
}
