// Stand-in for Google Mobile Ads' banner view (com.google.android.gms:play-services-ads): an empty view
// whose loads end in AdListener.onAdFailedToLoad with "no fill".
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdSize(val width: Int, val height: Int) {
    companion object {
        const val FULL_WIDTH = -1
    }
}

abstract class AdListener {
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
}

class AdView(context: Context) : FrameLayout(context) {
    var adSize: AdSize? = null
    var adUnitId: String = ""
    var adListener: AdListener? = null
    private var destroyed = false

    fun loadAd(request: AdRequest) {
        if (destroyed) return
        answerNoFill("banner", adUnitId) { error -> if (!destroyed) adListener?.onAdFailedToLoad(error) }
    }

    fun destroy() {
        destroyed = true
        adListener = null
    }
}
