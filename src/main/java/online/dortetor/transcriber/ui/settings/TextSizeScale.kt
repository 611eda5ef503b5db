/*
 * Offers four text scale factors from 0.85 to 1.3, each with a label.
 */
package online.dortetor.transcriber.ui.settings

/**
 * Text size scale options
 */
enum class TextSizeScale(
    val value: Float,
    val displayName: String,
) {
    SMALL(0.85f, "Small"),
    NORMAL(1.0f, "Normal"),
    LARGE(1.15f, "Large"),
    EXTRA_LARGE(1.3f, "Extra Large");

    companion object {
        /**
         * Picks the nearest factor: 1.2 gives LARGE, since it is 0.05 away and EXTRA_LARGE is 0.1
         * away.
         */
        fun fromValue(value: Float): TextSizeScale = entries.minByOrNull { kotlin.math.abs(it.value - value) } ?: NORMAL
    }
}
