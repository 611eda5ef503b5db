/*
 * Checks that DuplicateDetectionService reports a note differing by one letter as a potential
 * duplicate and passes over an unrelated note.
 */
package online.dortetor.transcriber.duplicate

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.data.entity.Note
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DuplicateDetectionServiceTest {
    @Test
    fun findsANearIdenticalNoteAndIgnoresAnUnrelatedOne() = runBlocking {
        val service = DuplicateDetectionService(ApplicationProvider.getApplicationContext())
        val target = Note(transcribedText = "Meeting with the marketing team about the spring product launch budget")
        val near = Note(transcribedText = "Meeting with the marketing team about the spring product launch budgets")
        val unrelated = Note(transcribedText = "Buy groceries: apples, bread, cheese and fresh orange juice tonight")

        // The target itself is among the candidates, and the expected result leaves it out, so a
        // note is not reported as a duplicate of itself.
        val matches = service.findPotentialDuplicates(target, listOf(unrelated, near, target))

        // Only the near copy matches, which differs by "budget" versus "budgets".
        assertEquals(listOf(near.id), matches.map { it.note.id })
    }
}
