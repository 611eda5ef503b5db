package online.dortetor.transcriber.ui.theme

/** Theme choice stored by name in the settings; AUTO follows the system's dark mode. */
enum class ThemeMode {
    AUTO,
    LIGHT,
    DARK,
    HIGH_CONTRAST,
}
