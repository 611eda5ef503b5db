/*
 * Pairs a navigation screen with the icon and label shown for it.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.ui.graphics.vector.ImageVector
import online.dortetor.transcriber.Screen

data class BottomNavItem(
    val screen: Screen, 
    val icon: ImageVector,
    val label: String
)
