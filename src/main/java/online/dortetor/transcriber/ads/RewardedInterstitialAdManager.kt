/*
 * Manages one preloaded rewarded interstitial on the edit-save ad unit and turns a show request
 * into callbacks. A reward callback runs when the SDK grants the reward, and an onAdDismissed
 * callback runs on every path out of a show request. Loading follows the pattern of the
 * interstitial managers: a nullable field, a loading flag, and a load-time full-screen callback
 * that clears the field and reloads after dismissal. showRewardedInterstitialAd replaces that
 * callback to add the caller's onAdDismissed, and handleMicClickWithAd wraps it in a suspending
 * call that resumes once onAdDismissed runs. While AdMobConfig.shouldShowAds() returns false, no
 * ad is loaded or shown and callers continue at once.
 */
package online.dortetor.transcriber.ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber
import kotlin.coroutines.resume

class RewardedInterstitialAdManager {

    /**
     * Null means no ad is ready. It is cleared on dismissal or show failure, so each loaded ad
     * backs at most one show.
     */
    private var rewardedInterstitialAd: RewardedInterstitialAd? = null
    private var isLoading = false

    fun isAdReady(): Boolean = rewardedInterstitialAd != null && AdMobConfig.shouldShowAds()

    fun loadRewardedInterstitialAd(activity: Activity) {
        // Any one of the three conditions skips the request, so repeated calls never overlap.
        if (!AdMobConfig.shouldShowAds() || rewardedInterstitialAd != null || isLoading) {
            Timber.d("Skip loading rewarded interstitial ad - Premium: ${!AdMobConfig.shouldShowAds()}, Already loaded: ${rewardedInterstitialAd != null}, Loading: $isLoading")
            return
        }

        isLoading = true
        val adRequest = AdRequest.Builder().build()

        Timber.d("Loading rewarded interstitial ad for note edit save...")

        RewardedInterstitialAd.load(
            activity,
            AdMobConfig.rewardedInterstitialEditSaveAdUnitId,
            adRequest,
            object : RewardedInterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Timber.d("Rewarded interstitial ad failed to load: ${adError.message}")
                    rewardedInterstitialAd = null
                    isLoading = false
                }

                override fun onAdLoaded(ad: RewardedInterstitialAd) {
                    Timber.d("Rewarded interstitial ad loaded successfully")
                    rewardedInterstitialAd = ad
                    isLoading = false

                    // This callback only takes effect if the ad ends without going through
                    // showRewardedInterstitialAd, which overwrites it before showing.
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdClicked() {
                            Timber.d("Rewarded interstitial ad was clicked")
                        }

                        override fun onAdDismissedFullScreenContent() {
                            Timber.d("Rewarded interstitial ad was dismissed")
                            rewardedInterstitialAd = null
                            loadRewardedInterstitialAd(activity)
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            Timber.d("Rewarded interstitial ad failed to show: ${adError.message}")
                            rewardedInterstitialAd = null
                        }

                        override fun onAdImpression() {
                            Timber.d("Rewarded interstitial ad recorded an impression")
                        }

                        override fun onAdShowedFullScreenContent() {
                            Timber.d("Rewarded interstitial ad showed full screen content")
                        }
                    }
                }
            }
        )
    }

    fun preloadNextAd(activity: Activity) {
        loadRewardedInterstitialAd(activity)
    }

    /**
     * onAdDismissed is called on each path out: ads off, no ad held, show failed, or ad dismissed,
     * so callers can resume their flow from it. onUserEarnedReward runs only when the SDK reports
     * a reward and does not depend on onAdDismissed.
     */
    fun showRewardedInterstitialAd(
        activity: Activity,
        onUserEarnedReward: (RewardItem) -> Unit = { rewardItem ->
            Timber.d("User earned reward: ${rewardItem.amount} ${rewardItem.type}")
        },
        onAdDismissed: () -> Unit = {}
    ) {
        if (!AdMobConfig.shouldShowAds()) {
            Timber.d("Premium user - skipping rewarded interstitial ad")
            onAdDismissed()
            return
        }

        rewardedInterstitialAd?.let { ad ->
            Timber.d("Showing rewarded interstitial ad")

            // Replaces the load-time callback so that dismissal and show failure also notify the
            // caller. On dismissal, onAdDismissed runs before the next load starts.
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    Timber.d("Rewarded interstitial ad was clicked")
                }

                override fun onAdDismissedFullScreenContent() {
                    Timber.d("Rewarded interstitial ad was dismissed")
                    rewardedInterstitialAd = null
                    onAdDismissed()
                    loadRewardedInterstitialAd(activity)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Timber.d("Rewarded interstitial ad failed to show: ${adError.message}")
                    rewardedInterstitialAd = null
                    // No reload happens here; the next load or show call requests a new ad.
                    onAdDismissed()
                }

                override fun onAdImpression() {
                    Timber.d("Rewarded interstitial ad recorded an impression")
                }

                override fun onAdShowedFullScreenContent() {
                    Timber.d("Rewarded interstitial ad showed full screen content")
                }
            }

            // The listener passes the SDK's RewardItem on unchanged. show returns at once, and the
            // caller learns the ad has ended only through onAdDismissed.
            ad.show(activity) { rewardItem ->
                onUserEarnedReward(rewardItem)
            }
        } ?: run {
            // Reports dismissal at once, so a waiting caller is not held up when no ad is ready,
            // then starts a load for next time.
            Timber.d("Rewarded interstitial ad not ready to show")
            onAdDismissed()
            loadRewardedInterstitialAd(activity)
        }
    }

    /**
     * The ad step before a recording starts from the mic button: shows the ad, if one is ready,
     * and returns once it is closed. Returns at once while ads are off.
     */
    suspend fun handleMicClickWithAd(context: Context) {
        // A non-Activity context cannot show an ad, so the call returns without one.
        val activity = context as? Activity ?: return
        if (!AdMobConfig.shouldShowAds()) return
        // Suspends until onAdDismissed runs. When no ad is held, that happens synchronously inside
        // this block and the call resumes at once. The isActive check skips resuming a
        // continuation that was already cancelled or resumed.
        suspendCancellableCoroutine { cont ->
            showRewardedInterstitialAd(activity, onAdDismissed = { if (cont.isActive) cont.resume(Unit) })
        }
    }
}
