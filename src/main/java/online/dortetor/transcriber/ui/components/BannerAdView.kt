/*
 * Jetpack Compose wrappers that host a Google Mobile Ads AdView inside a composition: a general
 * banner, a banner for the recording screen, and a switch that picks one of them or neither. Each
 * banner builds its AdView once in the AndroidView factory and keeps it in remembered state. An
 * AdListener sets a remembered isLoaded flag and passes results on to the caller's callbacks.
 * While isLoaded is false, the update block and a one-time LaunchedEffect send further requests. A
 * DisposableEffect destroys the view when the composable leaves composition.
 */
package online.dortetor.transcriber.ui.components

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import online.dortetor.transcriber.ads.AdMobConfig

/**
 * Shows a 50-high full-width banner; the caller's two callbacks are invoked from the ad listener
 * after isLoaded has been updated.
 */
@Composable
fun BannerAdView(
    modifier: Modifier = Modifier,
    adUnitId: String? = null,
    onAdLoaded: () -> Unit = {},
    onAdFailedToLoad: (LoadAdError) -> Unit = {}
) {
    // Starts as null and is set inside the factory, so the effects below can reach the view that
    // AndroidView owns.
    var adView by remember { mutableStateOf<AdView?>(null) }
    // Becomes true only in onAdLoaded and false in onAdFailedToLoad; every reload path below
    // checks it, so once an ad has loaded no more requests are sent.
    var isLoaded by remember { mutableStateOf(false) }

    AndroidView(
        factory = { ctx ->
            Log.d("AdMob", "Creating full-width banner ad")
            AdView(ctx).apply {
                // Full-width banner with specific height
                adSize = AdSize(AdSize.FULL_WIDTH, 50)
                // A null argument falls back to AdMobConfig.bannerAdUnitId.
                this.adUnitId = adUnitId ?: AdMobConfig.bannerAdUnitId
                
                Log.d("AdMob", "AdView created with size: ${adSize?.width}x${adSize?.height}")

                // Each callback logs first, then changes isLoaded, then forwards to the caller, so
                // a caller reading that state inside its callback already sees the new value.
                adListener = object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        super.onAdFailedToLoad(error)
                        Log.e("AdMob", "❌ Full-width banner ad failed to load!")
                        Log.e("AdMob", "Error: ${error.message} (Code: ${error.code})")
                        isLoaded = false
                        // Inside the listener this name refers to the composable's parameter, not
                        // to this override, because the call takes a LoadAdError argument that
                        // resolves to the captured lambda.
                        onAdFailedToLoad(error)
                    }

                    override fun onAdImpression() {
                        super.onAdImpression()
                        Log.d("AdMob", "Banner ad impression recorded")
                    }

                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        Log.d("AdMob", "✅ Full-width banner ad loaded successfully!")
                        Log.d("AdMob", "Final ad dimensions: ${width}x${height}")
                        isLoaded = true
                        onAdLoaded()
                    }

                    override fun onAdOpened() {
                        super.onAdOpened()
                        Log.d("AdMob", "Banner ad opened")
                    }
                }

                // The view is stored before the first request goes out, so the effects can act on
                // it even if loading is still in progress.
                adView = this
                
                val adRequest = AdRequest.Builder().build()
                // The first request is sent while the view is being created, before AndroidView
                // attaches it to the layout.
                loadAd(adRequest)
                Log.d("AdMob", "Full-width banner ad request sent!")
            }
        },
        modifier = modifier,
        update = { view ->
            if (!isLoaded) {
                // Runs on recompositions while no ad has loaded; after a successful load this
                // block does nothing.
                Log.d("AdMob", "Ad not loaded, reloading...")
                val adRequest = AdRequest.Builder().build()
                view.loadAd(adRequest)
            }
        }
    )

    // Manage ad lifecycle
    LaunchedEffect(key1 = "persistent_banner_ad") {
        // The constant key makes this run once per entry into composition; if adView is still null
        // at that point, nothing is requested.
        adView?.let { view ->
            if (!isLoaded) {
                Log.d("AdMob", "LaunchedEffect: Reloading banner ad")
                val adRequest = AdRequest.Builder().build()
                view.loadAd(adRequest)
            }
        }
    }

    // The constant key means onDispose fires only when this composable leaves composition, not on
    // recomposition.
    DisposableEffect(key1 = "persistent_banner_ad") {
        onDispose {
            Log.d("AdMob", "Disposing banner ad")
            adView?.destroy()
        }
    }
}

/**
 * When showAds is false nothing is composed. Its default calls AdMobConfig.shouldShowAds() on each
 * call that omits the argument.
 */
@Composable
fun ConditionalBannerAd(
    modifier: Modifier = Modifier,
    showAds: Boolean = AdMobConfig.shouldShowAds(),
    type: BannerAdType = BannerAdType.BOTTOM_NAVIGATION,
    onLoaded: () -> Unit = {},
    onFailed: (LoadAdError) -> Unit = {}
) {
    if (showAds) {
        when (type) {
            BannerAdType.BOTTOM_NAVIGATION -> {
                // No adUnitId is passed, so the bottom banner always uses
                // AdMobConfig.bannerAdUnitId.
                BannerAdView(
                    modifier = modifier,
                    onAdLoaded = onLoaded,
                    onAdFailedToLoad = onFailed
                )
            }
            BannerAdType.RECORDING_SCREEN -> {
                RecordingBannerAdView(
                    modifier = modifier,
                    onAdLoaded = onLoaded,
                    onAdFailedToLoad = onFailed
                )
            }
        }
    }
}

/**
 * Follows the same create, listen, reload and dispose flow as BannerAdView, with its own effect
 * key and log text.
 */
@Composable
fun RecordingBannerAdView(
    modifier: Modifier = Modifier,
    onAdLoaded: () -> Unit = {},
    onAdFailedToLoad: (LoadAdError) -> Unit = {}
) {
    var adView by remember { mutableStateOf<AdView?>(null) }
    var isLoaded by remember { mutableStateOf(false) }

    AndroidView(
        factory = { ctx ->
            Log.d("AdMob", "Creating recording screen banner ad")
            AdView(ctx).apply {
                // Full-width banner with specific height
                adSize = AdSize(AdSize.FULL_WIDTH, 50)
                // There is no override parameter here, so the unit id always comes from
                // AdMobConfig.recordingBannerAdUnitId.
                adUnitId = AdMobConfig.recordingBannerAdUnitId
                
                Log.d("AdMob", "Recording screen AdView created with size: ${adSize?.width}x${adSize?.height}")

                adListener = object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        super.onAdFailedToLoad(error)
                        Log.e("AdMob", "❌ Recording screen banner ad failed to load!")
                        Log.e("AdMob", "Error: ${error.message} (Code: ${error.code})")
                        isLoaded = false
                        onAdFailedToLoad(error)
                    }

                    override fun onAdImpression() {
                        super.onAdImpression()
                        Log.d("AdMob", "Recording screen banner ad impression recorded")
                    }

                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        Log.d("AdMob", "✅ Recording screen banner ad loaded successfully!")
                        Log.d("AdMob", "Final ad dimensions: ${width}x${height}")
                        isLoaded = true
                        onAdLoaded()
                    }

                    override fun onAdOpened() {
                        super.onAdOpened()
                        Log.d("AdMob", "Recording screen banner ad opened")
                    }
                }

                adView = this
                
                val adRequest = AdRequest.Builder().build()
                loadAd(adRequest)
                Log.d("AdMob", "Recording screen banner ad request sent!")
            }
        },
        modifier = modifier,
        update = { view ->
            if (!isLoaded) {
                // Sends another request on recomposition only while isLoaded is still false.
                Log.d("AdMob", "Recording screen ad not loaded, reloading...")
                val adRequest = AdRequest.Builder().build()
                view.loadAd(adRequest)
            }
        }
    )

    // Manage ad lifecycle
    LaunchedEffect(key1 = "recording_screen_banner_ad") {
        // Does nothing when the factory has not yet stored a view or an ad is already loaded.
        adView?.let { view ->
            if (!isLoaded) {
                Log.d("AdMob", "LaunchedEffect: Reloading recording screen banner ad")
                val adRequest = AdRequest.Builder().build()
                view.loadAd(adRequest)
            }
        }
    }

    DisposableEffect(key1 = "recording_screen_banner_ad") {
        onDispose {
            Log.d("AdMob", "Disposing recording screen banner ad")
            // Destroys the same AdView the factory created, ending its loading and display once
            // the recording screen banner leaves composition.
            adView?.destroy()
        }
    }
}
