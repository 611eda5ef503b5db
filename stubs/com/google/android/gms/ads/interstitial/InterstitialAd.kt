// Stand-in for Google Mobile Ads' interstitial (com.google.android.gms:play-services-ads): every load
// ends in InterstitialAdLoadCallback.onAdFailedToLoad with "no fill", so no ad is ever shown.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.answerNoFill

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

abstract class InterstitialAd {
    abstract var fullScreenContentCallback: FullScreenContentCallback?
    abstract fun show(activity: Activity)

    companion object {
        @JvmStatic
        fun load(activity: Activity, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            answerNoFill("interstitial", adUnitId, callback::onAdFailedToLoad)
        }
    }
}
