// Stand-in for Google Mobile Ads' rewarded interstitial (com.google.android.gms:play-services-ads):
// every load ends in RewardedInterstitialAdLoadCallback.onAdFailedToLoad with "no fill".
package com.google.android.gms.ads.rewardedinterstitial

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.answerNoFill
import com.google.android.gms.ads.rewarded.OnUserEarnedRewardListener

abstract class RewardedInterstitialAdLoadCallback {
    open fun onAdLoaded(ad: RewardedInterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

abstract class RewardedInterstitialAd {
    abstract var fullScreenContentCallback: FullScreenContentCallback?
    abstract fun show(activity: Activity, listener: OnUserEarnedRewardListener)

    companion object {
        @JvmStatic
        fun load(activity: Activity, adUnitId: String, request: AdRequest, callback: RewardedInterstitialAdLoadCallback) {
            // The request is ignored and nothing goes to the network, unlike the SDK, which sends
            // it to the ad server.
            answerNoFill("rewarded interstitial", adUnitId, callback::onAdFailedToLoad)
        }
    }
}
