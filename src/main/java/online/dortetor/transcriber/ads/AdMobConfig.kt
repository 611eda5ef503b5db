package online.dortetor.transcriber.ads

import online.dortetor.transcriber.BuildConfig

/**
 * Every manager in this package checks shouldShowAds before it loads or shows anything. So while
 * this returns false, no ad request is made and every ready check reports false.
 */
object AdMobConfig {
    
    // Ads are currently turned off
    fun shouldShowAds(): Boolean = false
    
    // Production Banner Ad Unit IDs
    const val BOTTOM_NAVIGATION_BANNER_ID = "ca-app-pub-0000000000000000/0000000000"
    const val RECORDING_SCREEN_BANNER_ID = "ca-app-pub-0000000000000000/0000000000"
    
    // Production Interstitial Ad Unit IDs
    const val INTERSTITIAL_RECORDING_STOP_ID = "ca-app-pub-0000000000000000/0000000000"
    const val INTERSTITIAL_AUDIO_IMPORT_ID = "ca-app-pub-0000000000000000/0000000000"
    const val INTERSTITIAL_VIDEO_IMPORT_ID = "ca-app-pub-0000000000000000/0000000000"
    
    // Production Rewarded Interstitial Ad Unit IDs
    const val REWARDED_INTERSTITIAL_EDIT_SAVE_ID = "ca-app-pub-0000000000000000/0000000000"
    
    // Test Banner Ad Unit IDs (for debug)
    const val TEST_BANNER_ID = "ca-app-pub-0000000000000000/0000000000"
    
    // Test Interstitial Ad Unit IDs (for debug)
    const val TEST_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000"
    
    // Test Rewarded Interstitial Ad Unit IDs (for debug)
    const val TEST_REWARDED_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000"
    
    /**
     * These getters are re-evaluated on each read. Debug builds always get the test unit and
     * release builds get the production unit.
     */
    val bannerAdUnitId: String
        get() = if (BuildConfig.DEBUG) {
            TEST_BANNER_ID
        } else {
            BOTTOM_NAVIGATION_BANNER_ID
        }
    
    /**
     * In debug this shares the test banner unit with bannerAdUnitId, so only release builds keep
     * the two banner placements apart.
     */
    val recordingBannerAdUnitId: String
        get() = if (BuildConfig.DEBUG) {
            TEST_BANNER_ID
        } else {
            RECORDING_SCREEN_BANNER_ID
        }
    
    val interstitialRecordingStopAdUnitId: String
        get() = if (BuildConfig.DEBUG) {
            TEST_INTERSTITIAL_ID
        } else {
            INTERSTITIAL_RECORDING_STOP_ID
        }
    
    val interstitialAudioImportAdUnitId: String
        get() = if (BuildConfig.DEBUG) {
            TEST_INTERSTITIAL_ID
        } else {
            INTERSTITIAL_AUDIO_IMPORT_ID
        }
    
    val interstitialVideoImportAdUnitId: String
        get() = if (BuildConfig.DEBUG) {
            TEST_INTERSTITIAL_ID
        } else {
            INTERSTITIAL_VIDEO_IMPORT_ID
        }
    
    /**
     * The rewarded interstitial format needs its own test unit; the banner or interstitial test
     * units cannot stand in for it.
     */
    val rewardedInterstitialEditSaveAdUnitId: String
        get() = if (BuildConfig.DEBUG) {
            TEST_REWARDED_INTERSTITIAL_ID
        } else {
            REWARDED_INTERSTITIAL_EDIT_SAVE_ID // Production rewarded interstitial ID
        }
}
