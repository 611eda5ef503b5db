package online.dortetor.transcriber.data.entity

enum class NoteColor(
    val colorName: String,
    val hexValue: String,
    val lightModeHex: String,
    val darkModeHex: String
) {
    DEFAULT("Default", "#0066FF", "#0066FF", "#4285F4"),
    RED("Red", "#FF1744", "#FF1744", "#FF5983"),
    ORANGE("Orange", "#FF6600", "#FF6600", "#FF9500"),
    YELLOW("Yellow", "#FFEB3B", "#FFEB3B", "#FFF350"),
    GREEN("Green", "#00E676", "#00E676", "#4CAF50"),
    BLUE("Blue", "#2196F3", "#2196F3", "#42A5F5"),
    PURPLE("Purple", "#9C27B0", "#9C27B0", "#BA68C8"),
    PINK("Pink", "#E91E63", "#E91E63", "#F06292"),
    TEAL("Teal", "#00BCD4", "#00BCD4", "#26C6DA"),
    BROWN("Brown", "#795548", "#795548", "#A1887F"),
    GRAY("Gray", "#607D8B", "#607D8B", "#90A4AE");
    
    companion object {
        fun fromHex(hex: String): NoteColor {
            // Matching is exact and case-sensitive, so "#0066ff" or any unknown value falls back
            // to DEFAULT instead of failing.
            return values().find { it.hexValue == hex } ?: DEFAULT
        }
        
        fun getAllColors(): List<NoteColor> {
            return values().toList()
        }
        
        /**
         * Predefined color sequence for automatic append mode.
         */
        fun getAppendColorSequence(): List<NoteColor> {
            // Every entry appears exactly once, so only the order differs from values().
            return listOf(
                DEFAULT,      // #0066FF - Blue
                GREEN,        // #00E676 - Green  
                ORANGE,       // #FF6600 - Orange
                PINK,         // #E91E63 - Pink
                PURPLE,       // #9C27B0 - Purple
                TEAL,         // #00BCD4 - Teal
                YELLOW,       // #FFEB3B - Yellow
                RED,          // #FF1744 - Red
                BLUE,         // #2196F3 - Blue
                BROWN,        // #795548 - Brown
                GRAY          // #607D8B - Gray
            )
        }
        
        /**
         * Get next color in the sequence based on the number of segments.
         * Cycles through the predefined palette.
         */
        fun getNextAppendColor(currentSegmentCount: Int): NoteColor {
            val sequence = getAppendColorSequence()
            // With 11 entries the index wraps: a count of 11 gives DEFAULT again and 13 gives
            // ORANGE. A negative count yields a negative index and throws.
            return sequence[currentSegmentCount % sequence.size]
        }
        
        /**
         * Get theme-aware hex value for a color
         */
        fun getThemeAwareHex(color: NoteColor, isDarkTheme: Boolean): String {
            // lightModeHex equals hexValue for every entry, so only the dark theme changes the
            // shade.
            return if (isDarkTheme) color.darkModeHex else color.lightModeHex
        }
    }
}
