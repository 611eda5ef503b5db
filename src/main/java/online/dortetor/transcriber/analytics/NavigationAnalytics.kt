/*
 * Records the app's screen navigation as analytics events through the shared AnalyticsManager, one
 * instance per process. Each logScreenView call closes timing for the previous screen, starts a
 * session on the first view, appends to a bounded path and sends view and flow events. All state
 * lives in the singleton's fields: the entry point, start time, path, previous screen and entry
 * time. logSessionExit and logJourneyMilestone read that state, and resetSession clears it so that
 * the next screen view begins a new session.
 */
package online.dortetor.transcriber.analytics

import android.os.Bundle
import timber.log.Timber

/**
 * 화면 네비게이션 분석을 위한 클래스.
 * 화면 전환, 유저 플로우, 페이지 성능을 추적합니다.
 */
class NavigationAnalytics private constructor(
    private val analyticsManager: AnalyticsManager,
) {
    companion object {
        @Volatile
        private var instance: NavigationAnalytics? = null

        // Screen Categories
        private val screenCategories =
            mapOf(
                "Recording" to "creation",
                "Transcription" to "creation",
                "NotesList" to "management",
                "NoteDetail" to "viewing",
                "NoteEdit" to "editing",
                "Settings" to "configuration",
                "ModelSelection" to "configuration",
                "PrivacyPolicy" to "information",
                "AboutUs" to "information",
            )

        // Navigation Path Tracking
        private const val MAX_PATH_LENGTH = 50

        /**
         * Double-checked locking: the first call's analyticsManager builds the instance, and the
         * argument of every later call is ignored.
         */
        fun getInstance(analyticsManager: AnalyticsManager): NavigationAnalytics =
            instance ?: synchronized(this) {
                instance ?: NavigationAnalytics(analyticsManager).also { instance = it }
            }
    }

    /**
     * Stays 0 until the first logScreenView and goes back to 0 in resetSession; durations computed
     * before then are measured from 0.
     */
    private var sessionStartTime: Long = 0

    /**
     * Null means no session is open; the next logScreenView becomes the entry point.
     */
    private var sessionEntryPoint: String? = null
    /**
     * Rolling window of the last MAX_PATH_LENGTH screen names in visit order; repeats are kept.
     */
    private val navigationPath = mutableListOf<String>()
    private var previousScreen: String? = null

    private var screenEnterTime: Long = 0

    /**
     * Log a screen view with additional context.
     * 화면 뷰를 추가 컨텍스트와 함께 로깅합니다.
     */
    fun logScreenView(
        screenName: String,
        screenClass: String = "MainActivity",
        screenCategory: String? = null,
    ) {
        try {
            val currentTime = System.currentTimeMillis()

            // Calculate time on previous screen
            if (previousScreen != null && screenEnterTime > 0) {
                val timeOnScreen = currentTime - screenEnterTime
                logScreenExit(previousScreen!!, timeOnScreen)
            }

            // Track session entry point
            if (sessionEntryPoint == null) {
                sessionEntryPoint = screenName
                sessionStartTime = currentTime
                logSessionEntry(screenName)
            }

            // Update navigation path
            navigationPath.add(screenName)
            // Adding the 51st name drops the oldest one, so the size never exceeds 50.
            if (navigationPath.size > MAX_PATH_LENGTH) {
                navigationPath.removeAt(0)
            }

            // Get screen category
            val category = screenCategory ?: screenCategories[screenName] ?: "other"

            // Log screen view
            analyticsManager.logNavigationEvent(
                "screen_view",
                Bundle().apply {
                    putString("screen_name", screenName)
                    putString("screen_class", screenClass)
                    putString("screen_category", category)
                    // Still holds the prior screen here because previousScreen is only updated
                    // further down, and it is null on the first view.
                    putString("previous_screen", previousScreen)
                    putLong("timestamp", currentTime)
                },
            )

            // Log navigation flow
            if (previousScreen != null) {
                // Must run before screenEnterTime is updated, since logNavigationFlow measures the
                // transition from that field.
                logNavigationFlow(previousScreen!!, screenName)
            }

            // Update tracking variables
            previousScreen = screenName
            // Marks when this screen was entered, for the next screen_exit and navigation_flow
            // events.
            screenEnterTime = currentTime

            Timber.d("NavigationAnalytics: Screen view - $screenName (category: $category)")
        } catch (e: Exception) {
            Timber.e(e, "NavigationAnalytics: Failed to log screen view for $screenName")
        }
    }

    /**
     * Log navigation flow between screens.
     * 화면 간 네비게이션 플로우를 로깅합니다.
     */
    private fun logNavigationFlow(
        fromScreen: String,
        toScreen: String,
    ) {
        try {
            // screenEnterTime still points at the previous screen's entry here, so this is the
            // time spent there plus the few milliseconds since logScreenExit.
            val transitionTime = System.currentTimeMillis() - screenEnterTime

            analyticsManager.logNavigationEvent(
                "navigation_flow",
                Bundle().apply {
                    putString("from_screen", fromScreen)
                    putString("to_screen", toScreen)
                    putLong("transition_time_ms", transitionTime)
                    // Counts the path including the screen just added, capped at MAX_PATH_LENGTH,
                    // so it is not the true number of navigations after trimming.
                    putInt("navigation_depth", navigationPath.size)
                },
            )

            Timber.d("NavigationAnalytics: Navigation flow - $fromScreen → $toScreen (${transitionTime}ms)")
        } catch (e: Exception) {
            Timber.e(e, "NavigationAnalytics: Failed to log navigation flow")
        }
    }

    /**
     * Log screen exit with time spent.
     * 화면 이탈과 체류 시간을 로깅합니다.
     */
    private fun logScreenExit(
        screenName: String,
        timeSpentMs: Long,
    ) {
        try {
            analyticsManager.logNavigationEvent(
                "screen_exit",
                Bundle().apply {
                    putString("screen_name", screenName)
                    putLong("time_spent_ms", timeSpentMs)
                    // Integer division truncates, so 1 999 ms becomes 1 second.
                    putLong("time_spent_seconds", timeSpentMs / 1000)
                },
            )

            Timber.d("NavigationAnalytics: Screen exit - $screenName (${timeSpentMs}ms)")
        } catch (e: Exception) {
            Timber.e(e, "NavigationAnalytics: Failed to log screen exit")
        }
    }

    /**
     * Log session entry point.
     * 세션 진입점을 로깅합니다.
     */
    private fun logSessionEntry(entryScreen: String) {
        try {
            analyticsManager.logNavigationEvent(
                "session_entry",
                Bundle().apply {
                    putString("entry_point", entryScreen)
                    // logScreenView sets sessionStartTime before it calls this method, so the
                    // value is the current session's start.
                    putLong("session_start_time", sessionStartTime)
                },
            )

            Timber.d("NavigationAnalytics: Session entry - $entryScreen")
        } catch (e: Exception) {
            Timber.e(e, "NavigationAnalytics: Failed to log session entry")
        }
    }

    /**
     * Log session exit with summary.
     * 세션 이탈을 요약과 함께 로깅합니다.
     */
    fun logSessionExit(finalScreen: String) {
        try {
            val sessionDuration = System.currentTimeMillis() - sessionStartTime
            // Counts unique screens in the window, while total_navigations counts every entry; A,
            // B, A gives 2 and 3.
            val screensVisited = navigationPath.distinct().size

            analyticsManager.logNavigationEvent(
                "session_exit",
                Bundle().apply {
                    putString("exit_point", finalScreen)
                    putString("entry_point", sessionEntryPoint)
                    putLong("session_duration_ms", sessionDuration)
                    putInt("screens_visited", screensVisited)
                    putInt("total_navigations", navigationPath.size)
                    // take(10) keeps the oldest ten entries still in the window, not the most
                    // recent ones.
                    putString("navigation_path", navigationPath.take(10).joinToString(" → "))
                },
            )

            Timber.d("NavigationAnalytics: Session exit - $finalScreen (duration: ${sessionDuration}ms, screens: $screensVisited)")
        } catch (e: Exception) {
            Timber.e(e, "NavigationAnalytics: Failed to log session exit")
        }
    }

    /**
     * Log user journey milestone.
     * 사용자 여정 마일스톤을 로깅합니다.
     */
    fun logJourneyMilestone(
        milestone: String,
        journeyPath: List<String>? = null,
    ) {
        try {
            // With no explicit path, the last five screens stand in, and steps_to_milestone is
            // that list's size, between 0 and 5.
            val path = journeyPath ?: navigationPath.takeLast(5)

            analyticsManager.logNavigationEvent(
                "journey_milestone",
                Bundle().apply {
                    putString("milestone", milestone)
                    putString("journey_path", path.joinToString(" → "))
                    putInt("steps_to_milestone", path.size)
                    putLong("time_from_entry_ms", System.currentTimeMillis() - sessionStartTime)
                },
            )

            Timber.d("NavigationAnalytics: Journey milestone - $milestone")
        } catch (e: Exception) {
            Timber.e(e, "NavigationAnalytics: Failed to log journey milestone")
        }
    }

    /**
     * Get current navigation path.
     * 현재 네비게이션 경로를 얻습니다.
     */
    fun getCurrentNavigationPath(): List<String> = navigationPath.toList()

    /**
     * Reset session for new user journey.
     * 새로운 사용자 여정을 위해 세션을 재설정합니다.
     */
    fun resetSession() {
        // Logs no session_exit or screen_exit itself, so the screen that was open gets no exit
        // time unless logSessionExit was called first.
        sessionEntryPoint = null
        sessionStartTime = 0
        navigationPath.clear()
        previousScreen = null
        screenEnterTime = 0

        Timber.d("NavigationAnalytics: Session reset")
    }
}
