package online.dortetor.transcriber

import android.app.Application
import android.content.Context

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.posthog.PersonProfiles
import com.posthog.android.PostHogAndroid
import com.posthog.android.PostHogAndroidConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.analytics.PerformanceAnalytics
import online.dortetor.transcriber.analytics.PostHogAnalytics
import online.dortetor.transcriber.bubble.FloatingBubbleService
import online.dortetor.transcriber.shortcuts.AndroidShortcutsManager
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import online.dortetor.transcriber.ui.survey.SurveyController

import timber.log.Timber

/**
 * Application class for VoxaNotes
 *
 * Initializes global resources and services
 */
class VoxaNotesApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // PostHog is set up before markAppStartBegin, so its setup time falls outside the measured
        // startup window.
        initPostHog()

        // Start app startup timing
        PerformanceAnalytics.getInstance(this).markAppStartBegin()

        // Initialize Firebase App (required for all Firebase services)
        initializeFirebase()

        // Initialize Timber for logging (warnings and above only)
        Timber.plant(object : Timber.DebugTree() {
            override fun isLoggable(tag: String?, priority: Int): Boolean {
                // Only WARN and above pass this tree, so the Timber.d calls here never print.
                // Timber calls made before this plant, such as those in initializeFirebase, have
                // no tree at all and go nowhere.
                return priority >= android.util.Log.WARN
            }
        })

        // Initialize Firebase Analytics
        initializeFirebaseAnalytics()

        // Initialize analytics user properties off the main thread
        CoroutineScope(Dispatchers.Default).launch {
            // The scope is not kept, so this coroutine is never cancelled and runs alongside the
            // rest of onCreate. Its own try/catch keeps a failure from reaching the Default
            // dispatcher's handler.
            initializeAnalyticsUserProperties()
        }

        // Initialize Android Shortcuts
        initializeAndroidShortcuts()

        // Restart the floating bubble if the user left it on
        initializeFloatingBubble()

        // Log app startup completion
        PerformanceAnalytics.getInstance(this).logAppStartupCompleted(isColdStart = true)

        // Log initial memory state
        PerformanceAnalytics.getInstance(this).logMemorySnapshot("app_startup")
        PerformanceAnalytics.getInstance(this).logBatterySnapshot("app_startup")

        Timber.d("VoxaNotes Application initialized")
    }


    private fun initPostHog() {
        try {
            val apiKey = "POSTHOG_API_KEY_PLACEHOLDER"
            val host = "https://eu.i.posthog.com"

            val config = PostHogAndroidConfig(apiKey, host).apply {
                // Session Replay - disabled
                sessionReplay = false

                // Session Replay privacy configuration (only applied when sessionReplay is true)
                sessionReplayConfig.maskAllTextInputs = true   // Privacy: mask all text inputs
                sessionReplayConfig.maskAllImages = true       // Privacy: mask all images
                sessionReplayConfig.captureLogcat = false      // Do not capture logcat in recordings

                // Disable automatic app lifecycle capture
                captureApplicationLifecycleEvents = false

                // Disable deep links and automatic screen views
                captureScreenViews = false
                captureDeepLinks = false

                // Feature Flags
                preloadFeatureFlags = true
                sendFeatureFlagEvent = true

                // Remote Config
                remoteConfig = true

                // Surveys
                surveys = true
                surveysConfig.surveysDelegate = SurveyController
                
                // ALWAYS builds a person profile for every user, anonymous ones included, not only
                // identified ones.
                personProfiles = PersonProfiles.ALWAYS
                
                // Release identifier
                releaseIdentifier = "1.19.0-premium"

                debug = false
            }

            // PostHogAnalytics calls follow setup so they run against this config. Any exception
            // from setup or those calls is caught below, so onCreate always goes on.
            PostHogAndroid.setup(this, config)
            PostHogAnalytics.init(this)
            PostHogAnalytics.appOpened()
            PostHogAnalytics.premiumFirstOpenIfNeeded()

        } catch (e: Exception) {
            // Uses android.util.Log directly because no Timber tree is planted yet when this runs.
            android.util.Log.e("DortetorPostHog", "PostHog init failed", e)
        }
    }

    /**
     * Initialize Google Mobile Ads SDK
     */
    private fun initializeAdMob() {
        Timber.d("Initializing AdMob SDK...")

        // Set up test device IDs
        val testDeviceIds = listOf(
            "ABCA75531A218FC322423E8358A4E2B8",
            "F931E484E7BDED75FD825B39EC675E91",
            "0EA1447E8E52C9C8BB07AD7317DC27A2"
        )

        val requestConfiguration = RequestConfiguration.Builder()
            .setTestDeviceIds(testDeviceIds)
            .build()

        // Set before MobileAds.initialize so the test device list applies from the first ad
        // request.
        MobileAds.setRequestConfiguration(requestConfiguration)

        // Initialize the Mobile Ads SDK
        MobileAds.initialize(this) { initializationStatus ->
            Timber.d("AdMob SDK initialization completed!")

            // Log adapter status for debugging
            initializationStatus.adapterStatusMap.forEach { (adapter, status) ->
                Timber.d("AdMob adapter $adapter: ${status?.description} (${status?.initializationState})")
            }
        }
    }

    /**
     * Initialize analytics user properties.
     */
    private fun initializeAnalyticsUserProperties() {
        try {
            Timber.d("Initializing analytics user properties...")
            android.util.Log.d("Analytics", "Starting user properties initialization")

            // Runs off the main thread, so it can still be in progress when onCreate returns.
            AnalyticsManager.getInstance(this).initializeUserProperties(this)

            Timber.d("Analytics user properties initialized successfully")
            android.util.Log.d("Analytics", "User properties initialized successfully")
        } catch (e: Exception) {
            Timber.e(e, "Failed to initialize analytics user properties")
            android.util.Log.e("Analytics", "CRITICAL: Failed to initialize user properties", e)
        }
    }

    /**
     * Initialize Android Shortcuts for quick recording actions
     */
    private fun initializeAndroidShortcuts() {
        try {
            val shortcutsManager = AndroidShortcutsManager(this)
            shortcutsManager.createQuickRecordShortcuts()

            Timber.d("Android shortcuts initialized successfully")
        } catch (e: Exception) {
            Timber.e(e, "Failed to initialize Android shortcuts")
        }
    }

    /**
     * Initialize Firebase App
     */
    private fun initializeFirebase() {
        try {
            Timber.d("Initializing Firebase App...")
            android.util.Log.d("Firebase", "Starting Firebase App initialization")

            // Must run before initializeFirebaseAnalytics, which needs the default FirebaseApp. A
            // failure is caught, and startup goes on without Firebase.
            FirebaseApp.initializeApp(this)

            Timber.d("Firebase App initialized successfully")
            android.util.Log.d("Firebase", "Firebase App initialized successfully")
        } catch (e: Exception) {
            Timber.e(e, "Failed to initialize Firebase App")
            android.util.Log.e("Firebase", "CRITICAL: Failed to initialize Firebase App", e)
            // App continues without Firebase
        }
    }

    /**
     * Initialize Firebase Analytics
     */
    private fun initializeFirebaseAnalytics() {
        try {
            Timber.d("Initializing Firebase Analytics...")
            android.util.Log.d("Analytics", "Starting Firebase Analytics initialization")

            // Get analytics instance
            FirebaseAnalytics.getInstance(this)

            Timber.d("Firebase Analytics initialized successfully")
            android.util.Log.d("Analytics", "Firebase Analytics initialized successfully")
        } catch (e: Exception) {
            Timber.e(e, "Failed to initialize Firebase Analytics")
            android.util.Log.e("Analytics", "CRITICAL: Failed to initialize Firebase Analytics", e)
            // App continues without analytics
        }
    }

    private fun initializeFloatingBubble() {
        // Check preference on the IO dispatcher, start the service on the main thread
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val prefs = SettingsPreferencesManager(this@VoxaNotesApplication)
                // first() reads the current value once; later changes to the setting are not
                // observed here.
                val enabled = prefs.floatingBubbleFlow.first()
                // Both the setting and overlay permission are required. If either is missing,
                // nothing starts and nothing is logged.
                if (enabled && android.provider.Settings.canDrawOverlays(this@VoxaNotesApplication)) {
                    withContext(Dispatchers.Main) {
                        // The service is started on the main thread, while the preference read
                        // above stays on IO.
                        FloatingBubbleService.start(this@VoxaNotesApplication)
                    }
                    Timber.d("Floating bubble auto-started")
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to auto-start floating bubble")
            }
        }
    }

    /**
     * Log the FCM device token.
     */
    private fun logFcmToken() {
        // The token arrives asynchronously. With no executor given, the listener runs on the main
        // thread.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    android.util.Log.d("FCM", "========== FCM DEVICE TOKEN ==========")
                    android.util.Log.d("FCM", token)
                    android.util.Log.d("FCM", "=======================================")
                    Timber.d("FCM token: %s", token)
                } else {
                    Timber.e(task.exception, "Failed to get FCM token")
                }
            }
    }
}
