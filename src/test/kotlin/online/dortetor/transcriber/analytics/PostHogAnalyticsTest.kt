/*
 * Checks that PostHogAnalytics.reasonOf gives CANCELLED for a java.util.concurrent
 * CancellationException and ILLEGAL_STATE for a plain IllegalStateException. That
 * CancellationException is itself an IllegalStateException, so the test shows the subclass is told
 * apart from its parent.
 */
package online.dortetor.transcriber.analytics

import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Test

class PostHogAnalyticsTest {
    @Test
    fun aCancellationIsReportedAsCancelledAndOtherIllegalStatesAsIllegalState() {
        assertEquals(PostHogAnalytics.Reasons.CANCELLED, PostHogAnalytics.reasonOf(CancellationException("import cancelled")))
        assertEquals(PostHogAnalytics.Reasons.ILLEGAL_STATE, PostHogAnalytics.reasonOf(IllegalStateException("no model")))
    }
}
