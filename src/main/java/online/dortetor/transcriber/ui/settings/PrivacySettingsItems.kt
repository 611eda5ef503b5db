/*
 * Builds the privacy section of the settings list from one ConsentSettings snapshot held in
 * consentState. Each row's subtitle and switch position come from a flag in that snapshot, and
 * each change a switch reports goes to a SettingsViewModel update method. The rows keep no state
 * of their own, so they show a new value only when consentState does.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import online.dortetor.transcriber.analytics.ConsentSettings

/**
 * Accordion section with the analytics consent toggles. The individual toggles are only
 * shown while analytics as a whole is enabled; the section is expanded while searching.
 */
@Composable
fun LazyItemScope.PrivacySettingsItems(
    warmPaperGold: Color,
    privacyItemCount: Int,
    searchQueryState: MutableState<String>,
    settingsViewModel: SettingsViewModel,
    consentState: State<ConsentSettings>
) {
    // The last argument is true for any non-empty query: "a" has length 1, so it passes true, and
    // even a single space counts.
    AccordionSection(
        "Privacy & Analytics",
        Icons.Default.Shield,
        warmPaperGold,
        privacyItemCount,
        searchQueryState.value.length > 0
    ) {
        SettingsItem(
            "Analytics & Diagnostics",
            if (consentState.value.analyticsEnabled) "Enabled • Help improve VoxaNotes" else "Disabled • No data collected",
            Icons.Default.Analytics
        ) {
            // AnalyticsConsentSwitch returns a function value, and the trailing () invokes it here
            // to draw the row's control.
            AnalyticsConsentSwitch(settingsViewModel, consentState)()
        }
        // Because consentState.value is read here, a change to analyticsEnabled redraws this
        // block. Hiding the five rows leaves their flags in consentState as they are.
        if (consentState.value.analyticsEnabled) {
            SettingsItem(
                "User Properties",
                if (consentState.value.userPropertiesEnabled) "Enabled" else "Disabled",
                Icons.Default.Person
            ) {
                // This uses the same call-then-invoke pattern as the master analytics switch
                // above.
                UserPropertiesConsentSwitch(settingsViewModel, consentState)()
            }
            SettingsItem(
                "Navigation Tracking",
                if (consentState.value.navigationTrackingEnabled) "Enabled" else "Disabled",
                Icons.Default.Navigation
            ) {
                // The switch is controlled: checked mirrors the stored flag, and onCheckedChange
                // only forwards the requested value. The switch moves only once the view model
                // changes consentState.
                Switch(
                    checked = consentState.value.navigationTrackingEnabled,
                    onCheckedChange = { settingsViewModel.updateNavigationTrackingConsent(it) }
                )
            }
            SettingsItem(
                "Feature Usage",
                if (consentState.value.featureUsageEnabled) "Enabled" else "Disabled",
                Icons.Default.TouchApp
            ) {
                Switch(
                    checked = consentState.value.featureUsageEnabled,
                    onCheckedChange = { settingsViewModel.updateFeatureUsageConsent(it) }
                )
            }
            SettingsItem(
                "Performance Tracking",
                if (consentState.value.performanceTrackingEnabled) "Enabled" else "Disabled",
                Icons.Default.Speed
            ) {
                Switch(
                    checked = consentState.value.performanceTrackingEnabled,
                    onCheckedChange = { settingsViewModel.updatePerformanceTrackingConsent(it) }
                )
            }
            SettingsItem(
                "Error Reporting",
                if (consentState.value.errorReportingEnabled) "Enabled" else "Disabled",
                Icons.Default.BugReport
            ) {
                Switch(
                    checked = consentState.value.errorReportingEnabled,
                    onCheckedChange = { settingsViewModel.updateErrorReportingConsent(it) }
                )
            }
        }
        // The fourth argument is a lambda that calls showAnalyticsTransparencyDialog, not a
        // trailing content block, so this row has no switch. It sits outside the analyticsEnabled
        // check, so it shows whether analytics is on or off.
        SettingsItem(
            "Learn More About Analytics",
            "View what data we collect and how we protect your privacy",
            Icons.Default.Info,
            { settingsViewModel.showAnalyticsTransparencyDialog() }
        )
    }
}
