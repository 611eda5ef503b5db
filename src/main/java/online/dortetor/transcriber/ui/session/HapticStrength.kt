package online.dortetor.transcriber.ui.session

/**
 * Haptic feedback strength levels
 */
enum class HapticStrength {
    /**
     * Declared weakest to strongest, so ordinal rises with strength.
     */
    LIGHT,
    MEDIUM,
    STRONG
}
