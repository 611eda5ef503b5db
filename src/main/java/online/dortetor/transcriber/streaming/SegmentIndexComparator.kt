/*
 * Orders items ascending by segmentIndex, casting each compared element to TranscriptSegment.
 */
package online.dortetor.transcriber.streaming

import online.dortetor.transcriber.data.entity.TranscriptSegment

/** Orders segments by their segment index. */
internal class SegmentIndexComparator<T> : Comparator<T> {
    /**
     * Callers must pass only TranscriptSegment values, otherwise the cast throws.
     */
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int = compareValues(
        (a as TranscriptSegment).segmentIndex,
        (b as TranscriptSegment).segmentIndex,
    )
}
