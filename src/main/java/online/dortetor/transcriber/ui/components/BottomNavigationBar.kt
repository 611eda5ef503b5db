/*
 * Draws the app's bottom bar with two fixed tabs, the notes list and settings, and leaves
 * navigation to the caller. A tap only reports the tab's Screen through onTabSelected, and the
 * highlight follows whatever currentScreen the caller passes back in.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R
import online.dortetor.transcriber.Screen

/**
 * The bottom tab bar shown on NotesList and Settings. The highlighted tab is currentScreen.
 */
@Composable
fun BottomNavigationBar(
    currentScreen: Screen,
    onTabSelected: (Screen) -> Unit
) {
    // Labels come from string resources, so the list is rebuilt on each recomposition and picks up
    // the current configuration's strings.
    val items = listOf(
        BottomNavItem(Screen.NotesList, Icons.Default.Notes, stringResource(R.string.notes)),
        BottomNavItem(Screen.Settings, Icons.Default.Settings, stringResource(R.string.settings))
    )
    NavigationBar {
        // A tab is selected only when its Screen equals currentScreen; for any other screen value,
        // no tab is highlighted.
        items.forEach { item ->
            NavigationBarItem(
                selected = item.screen == currentScreen,
                onClick = { onTabSelected(item.screen) },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label) }
            )
        }
    }
}
