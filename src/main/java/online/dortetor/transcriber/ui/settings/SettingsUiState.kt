package online.dortetor.transcriber.ui.settings

/**
 * UI state data class
 */
data class SettingsUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val showLanguageDialog: Boolean = false,
    val showThemeDialog: Boolean = false,
    val showTextSizeDialog: Boolean = false,
    val showUILanguageDialog: Boolean = false,
    val showModelManagementDialog: Boolean = false,
    val showModelChangeRestartDialog: Boolean = false,
    val changedModelName: String? = null,
    val shouldRecreateActivity: Boolean = false,
    val showAnalyticsConsentDialog: Boolean = false,
    val showAnalyticsTransparencyDialog: Boolean = false
)
