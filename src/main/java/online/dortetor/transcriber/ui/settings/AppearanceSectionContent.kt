/*
 * Renders three settings rows for theme, interface language and text size, each taking its
 * subtitle from the current AppSettings in settingsState. Reading settingsState.value during
 * composition means any change to the settings recomposes these rows with fresh subtitles. The
 * rows never change a setting themselves; each tap only calls one of the view model's show…Dialog
 * methods.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Translate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R
import online.dortetor.transcriber.localization.LocaleManager
import online.dortetor.transcriber.ui.theme.ThemeMode

/**
 * Appearance & Language section - theme, language, text size.
 */
@Composable
internal fun AppearanceSectionContent(
    settingsViewModel: SettingsViewModel,
    settingsState: State<AppSettings>
) {
                // Theme selection
                run {
                    val themeTitle = stringResource(R.string.theme)
                    // As an expression with no else branch, this when must cover every ThemeMode
                    // value, so adding a new mode will not compile until it gets a label here.
                    val themeValue = when (settingsState.value.themeMode) {
                        ThemeMode.AUTO -> stringResource(R.string.theme_auto)
                        ThemeMode.LIGHT -> stringResource(R.string.theme_light)
                        ThemeMode.DARK -> stringResource(R.string.theme_dark)
                        ThemeMode.HIGH_CONTRAST -> stringResource(R.string.theme_high_contrast)
                    }
                    SettingsItem(
                        title = themeTitle,
                        subtitle = themeValue,
                        icon = Icons.Default.Brightness6,
                        onClick = { settingsViewModel.showThemeDialog() }
                    )
                }

                // Language selection
                val languageCode = LocaleManager.SupportedLanguage.fromCode(settingsState.value.languageCode)
                run {
                    val languageTitle = stringResource(R.string.language)
                    // When fromCode returns null because the stored code matches no
                    // SupportedLanguage, the subtitle falls back to the theme_auto string, the
                    // same label the Auto theme shows. getLocalizedName is called inside
                    // with(LocaleManager), so it resolves in LocaleManager's scope.
                    val languageValue = languageCode?.let { with(LocaleManager) { it.getLocalizedName() } } ?: stringResource(R.string.theme_auto)
                    SettingsItem(
                        title = languageTitle,
                        subtitle = languageValue,
                        icon = Icons.Default.Translate,
                        onClick = { settingsViewModel.showUILanguageDialog() }
                    )
                }

                // Text Size selection
                run {
                    val textSizeTitle = stringResource(R.string.text_size)
                    // fromValue maps the stored numeric scale to a TextSizeScale entry, whose
                    // localized name becomes the subtitle.
                    val textSizeValue = TextSizeScale.fromValue(settingsState.value.textSizeScale).getLocalizedName()
                    SettingsItem(
                        title = textSizeTitle,
                        subtitle = textSizeValue,
                        icon = Icons.Default.FormatSize,
                        onClick = { settingsViewModel.showTextSizeDialog() }
                    )
                }
}
