/*
 * Shows the premium upgrade dialog inside a real Robolectric activity and checks that its upgrade
 * button, wired to the upgrade manager, starts a Play Store view intent for the premium package.
 * Titles and button labels are looked up from string resources, so the test follows whatever text
 * the app ships.
 */
package online.dortetor.transcriber.ui.upgrade

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import online.dortetor.transcriber.R
import online.dortetor.transcriber.data.repository.NoteRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PremiumUpgradeDialogTest {
    /**
     * The content is set on the activity built below, not through the rule, so an empty rule is
     * enough; it still finds nodes in that activity's hierarchy.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun dialogShowsItsReasonAndUpgradeOpensThePremiumStorePage() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val manager = PremiumUpgradeManager(app, NoteRepository.getInstanceNow(app))
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            PremiumUpgradeDialog(UpgradeReason.PREMIUM_FEATURE_ACCESS, 3, onDismiss = {}, onUpgrade = { manager.handleUpgradeClick() })
        }

        compose.onNodeWithText(app.getString(R.string.upgrade_feature_title)).assertExists()
        compose.onNodeWithText(app.getString(R.string.upgrade_now)).performClick()
        compose.waitForIdle()

        // Robolectric records activities started through the application, and the next recorded
        // one is the intent the click produced.
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${PremiumUpgradeManager.PREMIUM_PACKAGE_ID}", store.dataString)
        assertEquals("com.android.vending", store.`package`)
    }
}
