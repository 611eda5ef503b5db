/*
 * Renders the about-and-other group of the settings list as one accordion with five rows, for use
 * inside a lazy list item. Four rows pass taps straight to callbacks supplied through the
 * constructor, while the fifth calls resetToDefaults on the SettingsViewModel. The accordion is
 * forced open whenever the shared search query is non-empty; the query is read from its
 * MutableState on each composition.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MicNone
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R

/**
 * Keeps only references: the query state and the callbacks belong to the caller, and
 * warmPaperSlate tints just the accordion's header icon.
 */
class SettingsLazyItem(
    private val warmPaperSlate: Color,
    private val searchQuery: MutableState<String>,
    private val onPrivacyPolicyClick: () -> Unit,
    private val onAboutUsClick: () -> Unit,
    private val onShareAppClick: () -> Unit,
    private val onRateUsClick: () -> Unit,
    private val settingsViewModel: SettingsViewModel
) {

    /**
     * Needs a LazyItemScope receiver, so it runs from within a lazy list item. itemCount is 5 to
     * match the five rows below. Because searchQuery.value is read here, any change to the query
     * recomposes this item and updates forceExpanded.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // About Us & Other Section - Grouped in Accordion
        AccordionSection(
            title = stringResource(R.string.about_us),
            icon = Icons.Default.Info,
            iconColor = warmPaperSlate,
            itemCount = 5,
            forceExpanded = searchQuery.value.isNotEmpty()
        ) {
            SettingsItem(
                title = stringResource(R.string.privacy_policy),
                subtitle = stringResource(R.string.learn_about_data_privacy),
                icon = Icons.Default.Shield,
                onClick = onPrivacyPolicyClick
            )

            SettingsItem(
                title = stringResource(R.string.about_us),
                subtitle = stringResource(R.string.app_information_version),
                icon = Icons.Default.MicNone,
                onClick = onAboutUsClick
            )

            SettingsItem(
                title = stringResource(R.string.share_app),
                subtitle = stringResource(R.string.recommend_app_to_friends),
                icon = Icons.Default.Share,
                onClick = onShareAppClick
            )
            
            SettingsItem(
                title = stringResource(R.string.rate_app),
                subtitle = stringResource(R.string.rate_us_subtitle),
                icon = Icons.Default.Star,
                onClick = onRateUsClick
            )
            
            // Unlike the other rows, reset goes directly to the view model rather than through a
            // caller-supplied callback.
            SettingsItem(
                title = stringResource(R.string.reset_settings),
                subtitle = stringResource(R.string.reset_all_settings),
                icon = Icons.Default.RestartAlt,
                onClick = { settingsViewModel.resetToDefaults() }
            )
        }
    }
}
