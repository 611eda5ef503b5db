// Stand-in for Google Mobile Ads' full-screen ad callback (com.google.android.gms:play-services-ads).
// No full-screen ad is ever loaded by the stand-in, so nothing calls these.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}
