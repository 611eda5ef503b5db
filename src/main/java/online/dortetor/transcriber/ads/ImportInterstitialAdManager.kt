/*
 * Keeps one preloaded full-screen interstitial for audio import and one for video import, each in
 * its own nullable slot with its own loading flag. A load call fills a slot asynchronously through
 * the SDK's load callback. A show call either plays the held ad or, if the slot is empty, starts a
 * load for a later call. After an ad is dismissed, its slot is cleared and the next ad is
 * requested with the activity from the load call. Every method first checks
 * AdMobConfig.shouldShowAds(), which as written returns false, so each load and show returns
 * without reaching the SDK.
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

class ImportInterstitialAdManager {
    
    /**
     * Null means no ad of that kind is ready. It is set only in onAdLoaded and cleared once the ad
     * is dismissed or fails to show, so one loaded object backs at most one show.
     */
    private var audioImportAd: InterstitialAd? = null
    private var videoImportAd: InterstitialAd? = null
    /**
     * True between InterstitialAd.load and either of its callbacks. Together with the slot check,
     * it keeps at most one request per kind in flight.
     */
    private var isAudioAdLoading = false
    private var isVideoAdLoading = false
    
    /**
     * Both parts must hold, so a held ad still counts as not ready while shouldShowAds() is false.
     */
    fun isAudioImportAdReady(): Boolean {
        return audioImportAd != null && AdMobConfig.shouldShowAds()
    }
    
    fun isVideoImportAdReady(): Boolean {
        return videoImportAd != null && AdMobConfig.shouldShowAds()
    }
    
    fun loadAudioImportAd(activity: Activity) {
        // Skips when ads are off, an ad is already held, or a request is in flight. Repeated calls
        // from preloadImportAds, show calls and the dismissal reload therefore never stack
        // requests.
        if (!AdMobConfig.shouldShowAds() || audioImportAd != null || isAudioAdLoading) {
            Timber.d("Skip loading audio import ad - Premium: ${!AdMobConfig.shouldShowAds()}, Already loaded: ${audioImportAd != null}, Loading: $isAudioAdLoading")
            return
        }
        
        // Set before the asynchronous load, so a call that arrives before the callback is turned
        // away.
        isAudioAdLoading = true
        val adRequest = AdRequest.Builder().build()
        
        Timber.d("Loading interstitial ad for audio import...")
        
        InterstitialAd.load(
            activity,
            AdMobConfig.interstitialAudioImportAdUnitId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Timber.d("Audio import interstitial ad failed to load: ${adError.message}")
                    audioImportAd = null
                    // Clearing the flag lets a later call retry; nothing here retries on its own.
                    isAudioAdLoading = false
                }
                
                override fun onAdLoaded(ad: InterstitialAd) {
                    Timber.d("Audio import interstitial ad loaded successfully")
                    audioImportAd = ad
                    isAudioAdLoading = false
                    
                    // Attached at load time, so dismissal both clears the slot and requests the
                    // replacement, using the activity captured by this load call.
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            Timber.d("Audio import interstitial ad was dismissed")
                            audioImportAd = null
                            // Preload next ad after dismissal
                            loadAudioImportAd(activity)
                        }
                        
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            Timber.d("Audio import interstitial ad failed to show: ${adError.message}")
                            // The slot is cleared but no reload starts; the next load or show call
                            // requests a new ad.
                            audioImportAd = null
                        }
                        
                        override fun onAdShowedFullScreenContent() {
                            Timber.d("Audio import interstitial ad showed full screen content")
                        }
                    }
                }
            }
        )
    }
    
    /**
     * Same flow as loadAudioImportAd, but with the video slot, flag and ad unit id; the two kinds
     * share no state.
     */
    fun loadVideoImportAd(activity: Activity) {
        if (!AdMobConfig.shouldShowAds() || videoImportAd != null || isVideoAdLoading) {
            Timber.d("Skip loading video import ad - Premium: ${!AdMobConfig.shouldShowAds()}, Already loaded: ${videoImportAd != null}, Loading: $isVideoAdLoading")
            return
        }
        
        isVideoAdLoading = true
        val adRequest = AdRequest.Builder().build()
        
        Timber.d("Loading interstitial ad for video import...")
        
        InterstitialAd.load(
            activity,
            AdMobConfig.interstitialVideoImportAdUnitId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Timber.d("Video import interstitial ad failed to load: ${adError.message}")
                    videoImportAd = null
                    isVideoAdLoading = false
                }
                
                override fun onAdLoaded(ad: InterstitialAd) {
                    Timber.d("Video import interstitial ad loaded successfully")
                    videoImportAd = ad
                    isVideoAdLoading = false
                    
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            Timber.d("Video import interstitial ad was dismissed")
                            videoImportAd = null
                            // Preload next ad after dismissal
                            loadVideoImportAd(activity)
                        }
                        
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            Timber.d("Video import interstitial ad failed to show: ${adError.message}")
                            videoImportAd = null
                        }
                        
                        override fun onAdShowedFullScreenContent() {
                            Timber.d("Video import interstitial ad showed full screen content")
                        }
                    }
                }
            }
        )
    }
    
    /**
     * Requests both kinds. Each request is skipped on its own if ads are off or that slot is
     * already full or loading.
     */
    fun preloadImportAds(activity: Activity) {
        loadAudioImportAd(activity)
        loadVideoImportAd(activity)
    }
    
    /**
     * Does not wait for the ad. show hands it to the SDK and returns, and cleanup happens in the
     * callback set in loadAudioImportAd.
     */
    fun showAudioImportAd(activity: Activity) {
        if (!AdMobConfig.shouldShowAds()) {
            Timber.d("Premium user - skipping audio import interstitial ad")
            return
        }
        
        audioImportAd?.let { ad ->
            Timber.d("Showing audio import interstitial ad")
            ad.show(activity)
        } ?: run {
            Timber.d("Audio import interstitial ad not ready to show")
            // With no ad held, nothing is shown this time; this load only makes an ad ready for a
            // later call.
            loadAudioImportAd(activity)
        }
    }
    
    /**
     * Same as showAudioImportAd, applied to the video slot.
     */
    fun showVideoImportAd(activity: Activity) {
        if (!AdMobConfig.shouldShowAds()) {
            Timber.d("Premium user - skipping video import interstitial ad")
            return
        }
        
        videoImportAd?.let { ad ->
            Timber.d("Showing video import interstitial ad")
            ad.show(activity)
        } ?: run {
            Timber.d("Video import interstitial ad not ready to show")
            loadVideoImportAd(activity)
        }
    }
}
