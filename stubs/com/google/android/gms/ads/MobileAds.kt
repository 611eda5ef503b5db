// Stand-in for Google Mobile Ads' entry point (com.google.android.gms:play-services-ads): keeps the
// request configuration and reports initialisation as done with no mediation adapters.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds: List<String> = emptyList()
        fun setTestDeviceIds(ids: List<String>): Builder = apply { testDeviceIds = ids.toList() }
        fun build(): RequestConfiguration = RequestConfiguration(testDeviceIds)
    }
}

object MobileAds {
    @Volatile
    private var requestConfiguration = RequestConfiguration.Builder().build()

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // Calls the listener at once on the caller's thread, whereas the SDK reports completion
        // later, asynchronously.
        listener.onInitializationComplete(InitializationStatus(emptyMap<String, AdapterStatus>()))
    }
}
