// Stand-in for Google Mobile Ads' initialisation types (com.google.android.gms:play-services-ads).
package com.google.android.gms.ads.initialization

/**
 * Unlike the SDK's AdapterStatus, this one carries no latency.
 */
class AdapterStatus(val description: String, val initializationState: State) {
    enum class State { NOT_READY, READY }
}

class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus?>)

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
