/*
 * Checks that TranscriptSegmentDao.forSession returns only the named session's segments, in index
 * order whatever the insertion order. It also checks fields derived from a stored segment.
 */
package online.dortetor.transcriber.data.dao

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.TranscriptSegment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TranscriptSegmentDaoTest {
    private val dao = SimpleVoxaNotesDatabase.getDatabase(ApplicationProvider.getApplicationContext()).transcriptSegmentDao()

    /**
     * Each segment spans one second at 16000 samples per second; for example, index 1 covers
     * samples 16000 to 32000.
     */
    private fun segment(session: String, index: Int, text: String) = TranscriptSegment(
        sessionId = session, segmentIndex = index, startSample = index * 16000, endSample = (index + 1) * 16000,
        status = TranscriptSegment.STATUS_DONE, provisionalText = text, modelName = "tiny", languageCode = "en"
    )

    @Test
    fun segmentsOfAStreamingSessionReadBackInIndexOrder() = runBlocking {
        val stored = withContext(Dispatchers.IO) {
            // Rows are inserted out of order as 2, 0, 1, and a row of another session is mixed in.
            listOf(2, 0, 1).forEach { dao.upsert(segment("s1", it, "part $it")) }
            dao.upsert(segment("other", 0, "elsewhere"))
            dao.forSession("s1")
        }
        // With only provisionalText set, textForNote returns that text.
        assertEquals(listOf("part 0", "part 1", "part 2"), stored.map { it.textForNote })
        // charStart is NO_RANGE when no character range was given.
        assertEquals(TranscriptSegment.NO_RANGE, stored.first().charStart)
        // A segment of 16000 samples reports 1000 ms.
        assertEquals(1000L, stored.first().durationMs)
    }
}
