/*
 * Checks the ad layer with ads off. Every ad manager call and ConditionalBannerAd must run without
 * a single message under the MobileAds log tag. The rewarded interstitial must still call
 * onAdDismissed, so a note save goes on without an ad. A second test composes BannerAdView
 * directly and expects one kind of logged banner load for the configured unit id, ending in a "No
 * fill" failure.
 */
package online.dortetor.transcriber.ads

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.android.gms.ads.LoadAdError
import online.dortetor.transcriber.ui.components.BannerAdView
import online.dortetor.transcriber.ui.components.ConditionalBannerAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdsOffTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * ShadowLog records Log calls, so the messages under the MobileAds tag show which ad loads
     * were attempted.
     */
    private fun adLoads() = ShadowLog.getLogsForTag("MobileAds").map { it.msg }

    @Test
    fun withAdsOffNoAdIsLoadedAndTheNoteSaveGoesOn() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        InterstitialAdManager().run { loadInterstitialAd(activity); showInterstitialAd(activity) }
        ImportInterstitialAdManager().preloadImportAds(activity)
        var saved = false
        // saved becomes true only if onAdDismissed runs even though no ad is shown.
        RewardedInterstitialAdManager().showRewardedInterstitialAd(activity, onAdDismissed = { saved = true })
        activity.setContent { ConditionalBannerAd() }
        compose.waitForIdle()

        assertTrue(saved)
        assertEquals(emptyList<String>(), adLoads())
    }

    @Test
    fun bannerLoadThroughTheStandInEndsAsNoFill() {
        var failure: LoadAdError? = null
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { BannerAdView(onAdFailedToLoad = { failure = it }) }
        compose.waitForIdle()
        // Idling the main looper runs the load result posted to it before the failure is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("No fill", failure?.message)
        // distinct() lets the same banner load message repeat, but any other MobileAds message
        // fails the check.
        assertEquals(listOf("banner load for ${AdMobConfig.bannerAdUnitId}"), adLoads().distinct())
    }
}
