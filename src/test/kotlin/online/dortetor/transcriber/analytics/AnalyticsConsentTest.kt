/*
 * Checks AnalyticsConsent against AnalyticsManager. An app_start event must reach the
 * FirebaseAnalytics log tag only while analytics is enabled. Saved consent choices must read back
 * unchanged through a separate AnalyticsConsent, with the acknowledgement flag set.
 */
package online.dortetor.transcriber.analytics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsConsentTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Counts log lines that start with "event app_start ", so the count rises by one for each
     * event that gets through.
     */
    private fun appStartsLogged() =
        ShadowLog.getLogsForTag("FirebaseAnalytics").count { it.msg.startsWith("event app_start ") }

    @Test
    fun appEventReachesFirebaseOnlyWithConsent() = runBlocking {
        val consent = AnalyticsConsent(app)
        val analytics = AnalyticsManager.getInstance(app)

        consent.setAnalyticsEnabled(false)
        analytics.logAppStart()
        assertEquals(0, appStartsLogged())

        consent.setAnalyticsEnabled(true)
        analytics.logAppStart()
        // The count is exactly 1, not 2, so the event logged while consent was off was dropped
        // rather than sent later.
        assertEquals(1, appStartsLogged())
    }

    @Test
    fun consentChoicesAreStoredAndReadBack() = runBlocking {
        val consent = AnalyticsConsent(app)
        val chosen = ConsentSettings(
            analyticsEnabled = true,
            userPropertiesEnabled = false,
            navigationTrackingEnabled = true,
            featureUsageEnabled = false,
            performanceTrackingEnabled = false,
            errorReportingEnabled = true,
        )
        consent.saveConsentSettings(chosen)
        consent.markConsentAcknowledged()

        // A separate instance reads the choices through getConsentFlow rather than from the
        // instance that saved them.
        val read = AnalyticsConsent(app).getConsentFlow().first()
        // The read settings must equal the chosen ones, with consentVersion1Acknowledged set to
        // true by markConsentAcknowledged.
        assertEquals(chosen.copy(consentVersion1Acknowledged = true), read)
        assertEquals(false, consent.isFeatureUsageEnabled())
        assertTrue(consent.hasConsentBeenAcknowledged())
    }
}
