// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): an ad service that isn't
// rebuilt here. Every load is answered as "no fill" on the main thread; each request is written to
// Logcat under the tag "MobileAds".
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper
import android.util.Log

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

/** Answers a load for [adUnitId] with a no-fill error, posted to the main thread as the service does. */
internal fun answerNoFill(format: String, adUnitId: String, onFailed: (LoadAdError) -> Unit) {
    Log.i("MobileAds", "$format load for $adUnitId")
    Handler(Looper.getMainLooper()).post {
        onFailed(LoadAdError(NO_FILL, "No fill", "com.google.android.gms.ads"))
    }
}

private const val NO_FILL = 3
