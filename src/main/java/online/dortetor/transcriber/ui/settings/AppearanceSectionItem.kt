package online.dortetor.transcriber.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R

/**
 * Appearance accordion; expanded automatically while a search query is entered.
 */
@Composable
internal fun LazyItemScope.AppearanceSectionItem(
    warmPaperTerracotta: Color,
    settingsViewModel: SettingsViewModel,
    searchQuery: MutableState<String>,
    settingsState: State<AppSettings>
) {
            // Any non-empty query, even a lone space, forces the section open. An empty query
            // leaves expansion to AccordionSection.
            AccordionSection(
                title = stringResource(R.string.appearance),
                icon = Icons.Default.Palette,
                iconColor = warmPaperTerracotta,
                itemCount = 5,
                forceExpanded = searchQuery.value.isNotEmpty(),
                content = {
                    AppearanceSectionContent(
                        settingsViewModel = settingsViewModel,
                        settingsState = settingsState
                    )
                    DynamicColorRow(settingsViewModel, settingsState)
                    TtsSpeedRow(settingsState)
                }
            )
}
