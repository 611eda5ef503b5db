package online.dortetor.transcriber.streaming

/**
 * Decides where to cut buffered audio into segments, from per-block RMS levels:
 * in the middle of a quiet run once the minimum length is reached, or at the
 * maximum length when no quiet run turns up.
 */
class StreamingSegmenter(
    minSegmentMs: Int = DEFAULT_MIN_SEGMENT_MS,
    maxSegmentMs: Int = DEFAULT_MAX_SEGMENT_MS,
    silenceMs: Int = DEFAULT_SILENCE_MS,
    private val silenceRms: Float = 0.012f,
    private val adaptive: Boolean = true,
) {
    private val blockMs = 10
    /**
     * Integer division: defaults give 1500 minimum, 3000 maximum and 40 silent blocks.
     */
    private val minBlocks = minSegmentMs / blockMs
    private val maxBlocks = maxSegmentMs / blockMs
    private val silenceBlocks = silenceMs / blockMs

    /**
     * The line between a quiet block and a voiced one.
     *
     * When adaptive and the buffer is long enough, the floor is taken from the
     * buffer itself, but never below the configured [silenceRms].
     */
    private fun threshold(blocks: FloatArray): Float {
        // Under 16 blocks (160 ms) the fixed threshold is used.
        if (!adaptive || blocks.size < MIN_BLOCKS_FOR_FLOOR) return silenceRms

        val sorted = blocks.copyOf().also { it.sort() }
        // The 5th percentile is the floor and the 80th the speech level. With 100 blocks, these
        // are sorted[5] and sorted[80].
        val floor = sorted[sorted.size / FLOOR_PERCENTILE_DIVISOR]
        val speech = sorted[sorted.size * 4 / 5]

        // A buffer with no pause in it has no floor to take; borrowing one from
        // elsewhere would cut across continuous speech.
        if (floor <= 0f || speech < MIN_CONTRAST * floor) return silenceRms

        // Example: floor 0.01, speech 0.2 gives min(0.025, 0.06) = 0.025, which is above 0.012 and
        // is used.
        val adaptiveFloor = minOf(floor * FLOOR_MULTIPLE, speech * SPEECH_FRACTION)
        return if (adaptiveFloor > silenceRms) adaptiveFloor else silenceRms
    }

    /**
     * How many samples from the start of [blocks] can be cut off as one segment, or
     * [NO_CUT] when no such place exists yet.
     *
     * The cut comes at the *middle* of a quiet run rather than where it begins.
     */
    fun cutLength(blocks: FloatArray): Int {
        val floor = threshold(blocks)
        var silent = 0
        blocks.forEachIndexed { i, rms ->
            silent = if (rms < floor) silent + 1 else 0
            val length = i + 1
            if (length < minBlocks) return@forEachIndexed
            if (silent >= silenceBlocks) {
                // Example: length 1600, silent 40 cuts at 1580 blocks, 252800 samples. If the
                // quiet run began before minBlocks, the cut is held at minBlocks.
                val cut = (length - silent / 2).coerceAtLeast(minBlocks)
                // 160 samples per 10 ms block.
                return cut * 160
            }
            // No quiet run yet and the buffer has reached the ceiling: cut there.
            if (length >= maxBlocks) return maxBlocks * 160
        }
        // Reached when the buffer is shorter than the minimum, or has no long enough quiet run and
        // is below the maximum.
        return NO_CUT
    }

    /** The longest segment, in samples. */
    val maxSegmentSamples: Int get() = maxBlocks * 160

    /** Share of [blocks] that rise above the noise floor. */
    fun voicedFraction(blocks: FloatArray): Float {
        // An empty buffer counts as fully unvoiced, which also avoids dividing by zero.
        if (blocks.isEmpty()) return 0f
        val floor = threshold(blocks)
        val voiced = blocks.count { it > floor }
        return voiced.toFloat() / blocks.size
    }

    companion object {
        const val DEFAULT_MIN_SEGMENT_MS = 15000
        const val DEFAULT_MAX_SEGMENT_MS = 30000
        const val DEFAULT_SILENCE_MS = 400
        const val NO_CUT = -1

        private const val MIN_BLOCKS_FOR_FLOOR = 16
        private const val FLOOR_PERCENTILE_DIVISOR = 20
        private const val FLOOR_MULTIPLE = 2.5f
        private const val SPEECH_FRACTION = 0.3f

        // Below this ratio the quietest blocks are not hiss, they are just speech
        // too soft for these loudest blocks.
        private const val MIN_CONTRAST = 3f
    }
}
