/*
 * Holds one preloaded interstitial on the recording-stop ad unit, kept in a nullable field guarded
 * by a loading flag, and shows it on request. The SDK load callback fills the field. The
 * full-screen callback attached there clears the field on dismissal and loads the next ad, so
 * after the first load each dismissed ad is followed by a new request. While
 * AdMobConfig.shouldShowAds() returns false, loading and showing both return at once.
 */
package online.dortetor.transcriber.ads

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import timber.log.Timber

class InterstitialAdManager {
    
    private var interstitialAd: InterstitialAd? = null
    private var isLoading = false
    
    fun loadInterstitialAd(activity: Activity) {
        if (!AdMobConfig.shouldShowAds()) {
            return
        }
        
        // A held ad or an in-flight request ends the call, so at most one request is pending.
        if (interstitialAd != null || isLoading) {
            return
        }
        
        // Set before the asynchronous call, so calls made before a callback arrives are skipped.
        isLoading = true
        val adRequest = AdRequest.Builder().build()
        
        InterstitialAd.load(
            activity,
            AdMobConfig.interstitialRecordingStopAdUnitId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Timber.d("Interstitial ad failed to load: ${adError.message}")
                    interstitialAd = null
                    isLoading = false
                }
                
                override fun onAdLoaded(ad: InterstitialAd) {
                    Timber.d("Interstitial ad loaded successfully")
                    interstitialAd = ad
                    isLoading = false
                    
                    // Dismissal reloads using the activity captured here. A failure to show only
                    // clears the field and leaves the reload to the next load or show call.
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            Timber.d("Interstitial ad was dismissed")
                            interstitialAd = null
                            // Preload next ad after dismissal
                            loadInterstitialAd(activity)
                        }
                        
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            Timber.d("Interstitial ad failed to show: ${adError.message}")
                            interstitialAd = null
                        }
                        
                        override fun onAdShowedFullScreenContent() {
                            Timber.d("Interstitial ad showed full screen content")
                        }
                    }
                }
            }
        )
    }
    
    /**
     * Only forwards to loadInterstitialAd, so it follows the same skip rules.
     */
    fun preloadNextAd(activity: Activity) {
        loadInterstitialAd(activity)
    }
    
    fun showInterstitialAd(activity: Activity) {
        if (!AdMobConfig.shouldShowAds()) {
            Timber.d("Premium user - skipping interstitial ad")
            return
        }
        
        // show returns at once. With no ad held, nothing is shown and a load is started for a
        // later call.
        interstitialAd?.let { ad ->
            Timber.d("Showing interstitial ad")
            ad.show(activity)
        } ?: run {
            Timber.d("Interstitial ad not ready to show")
            // Try to load for next time
            loadInterstitialAd(activity)
        }
    }
}
