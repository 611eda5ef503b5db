package online.dortetor.transcriber.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.posthog.PostHog
import online.dortetor.transcriber.analytics.PostHogAnalytics

/**
 * 1:1 user↔developer support chat, powered by the Knocket.io widget.
 *
 * This object resolves the support URL (PostHog remote config payload, else
 * the build's Knocket profile), gates the entry point on the
 * `support_chat_enabled` feature flag, tracks the first-run disclosure
 * consent, builds the message tag, pins the visitor id, reports it to
 * PostHog, and falls back to a mailto: pre-filled with diagnostics instead
 * of failing.
 */
object SupportChat {

    /** Event names the support chat emits. */
    object Events {
        const val DISCLOSURE_SHOWN = "support_chat_disclosure_shown"
        const val DISCLOSURE_DECLINED = "support_chat_disclosure_declined"
        const val OPENED = "support_chat_opened"
        const val RECONNECTED = "support_chat_reconnected"
        const val LOAD_FAILED = "support_chat_load_failed"
        const val FALLBACK_MAILTO = "support_chat_fallback_mailto"
        const val VISITOR_IDENTIFIED = "support_chat_visitor_identified"
    }

    const val FLAG_ENABLED = "support_chat_enabled"
    const val FLAG_URL = "support_chat_url"
    const val HOST = "knocket.io"
    const val FALLBACK_EMAIL = "support@app.example"

    private const val TAG = "AppSupportChat"
    private const val PREFS = "dortetor_support_chat"
    /**
     * Renaming this key makes every user see the disclosure again, because the old stored value is
     * no longer read.
     */
    private const val KEY_DISCLOSURE_ACCEPTED = "disclosure_accepted_v1"
    private const val KEY_VISITOR_ID = "pinned_visitor_id"

    /** Resolved chat URL or null when no profile is configured for this build. */
    fun chatUrl(): String? {
        val base = baseUrl()
        // An empty base means nothing is configured, so this returns null and open() goes straight
        // to the mailto fallback.
        if (base.isEmpty()) return null
        return Uri.parse(base).buildUpon()
            .appendQueryParameter("platform", "mobile")
            .build()
            .toString()
    }

    /**
     * Should the Support entry point be shown at all?
     *
     * True only when a support URL resolves and the `support_chat_enabled`
     * PostHog flag is on. If the flag can't be read, the entry point is shown.
     */
    fun isAvailable(): Boolean {
        // URL resolution is checked before the flag, so with no URL the entry point stays hidden
        // even when the flag is on.
        if (baseUrl().isEmpty()) return false
        return try {
            // The second argument is the default when the flag has no value, so an unknown flag
            // shows the entry point.
            PostHog.isFeatureEnabled(FLAG_ENABLED, true)
        } catch (e: Throwable) {
            // Flag unreadable: treat as enabled.
            Log.w(TAG, "flag read failed, defaulting to enabled: ${e.javaClass.simpleName}")
            true
        }
    }

    /** First-run disclosure consent. */
    fun disclosureAccepted(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_DISCLOSURE_ACCEPTED, false)
    }

    fun acceptDisclosure(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_DISCLOSURE_ACCEPTED, true).apply()
    }

    /**
     * Context-first message tag: the lowercased app label without spaces,
     * followed by the app flavor.
     */
    fun messageTag(context: Context): String =
        "/${appLabel(context).lowercase().replace(" ", "")} ${appFlavor()}"

    /**
     * Reports the pinned Knocket visitor id to PostHog. Skipped without
     * analytics consent.
     */
    fun onVisitorIdentified(visitorId: String) {
        // The consent check comes first, so the visitor id is never sent to PostHog without
        // analytics consent.
        if (!PostHogAnalytics.isConsentGranted()) return
        try {
            PostHog.capture(
                event = Events.VISITOR_IDENTIFIED,
                properties = mapOf(
                    "support_visitor_id" to visitorId,
                    "app_name" to "transcriber",
                    "app_flavor" to appFlavor(),
                ),
                userProperties = mapOf("support_visitor_id" to visitorId),
            )
            Log.i(TAG, "visitor identified")
        } catch (e: Throwable) {
            Log.w(TAG, "visitor identify failed: ${e.javaClass.simpleName}")
        }
    }

    /** Open the in-app chat activity, or — if no URL resolved or launching
     *  fails — a mailto: pre-filled with diagnostics. Always emits the
     *  matching PostHog event. */
    fun open(context: Context) {
        val url = chatUrl()
        if (url == null) {
            openEmailFallback(context)
            return
        }
        // This is captured before the launch attempt, so a failed launch records both OPENED and
        // FALLBACK_MAILTO.
        PostHogAnalytics.capture(Events.OPENED)
        try {
            context.startActivity(
                Intent(context, SupportChatActivity::class.java)
                    .putExtra("online.dortetor.transcriber.support.EXTRA_URL", url)
            )
        } catch (e: Throwable) {
            Log.w(TAG, "activity launch failed: ${e.javaClass.simpleName}")
            openEmailFallback(context)
        }
    }

    /** Pre-filled mailto: — the failure mode, never a crash. */
    fun openEmailFallback(context: Context) {
        PostHogAnalytics.capture(Events.FALLBACK_MAILTO)
        val body = buildString {
            // The leading blank lines leave room for the user's own message above the diagnostics.
            append("\n\n---\nApp: transcriber (").append(appFlavor()).append(") ")
            append("v1.19.0-premium").append("\n")
            append("Device: ").append(Build.MANUFACTURER).append(" ")
            append(Build.MODEL).append(" (Android ").append(Build.VERSION.RELEASE).append(")\n")
        }
        val subject = "VoxaNotes Support - v1.19.0-premium"
        // Uri.encode percent-encodes spaces and newlines, so a space becomes %20 and a newline
        // becomes %0A in the mailto query.
        val uri = "mailto:$FALLBACK_EMAIL" +
            "?subject=" + Uri.encode(subject) +
            "&body=" + Uri.encode(body)
        try {
            context.startActivity(
                Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse(uri)
                    // Subject and body are also passed as extras for mail apps that ignore the
                    // mailto query.
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                    putExtra(Intent.EXTRA_TEXT, body)
                }
            )
        } catch (e: Throwable) {
            // No app can handle mailto:. Nothing else to do.
            Log.w(TAG, "no email app: ${e.javaClass.simpleName}")
        }
    }

    /** Pinned Knocket visitor id, or null when none is stored. */
    fun pinnedVisitorId(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored empty string is reported as no pinned id.
        return prefs.getString(KEY_VISITOR_ID, null)?.takeIf { it.isNotEmpty() }
    }

    /** Stores the Knocket visitor id. */
    fun pinVisitorId(context: Context, visitorId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_VISITOR_ID, visitorId).apply()
    }

    private fun remoteBaseUrl(): String? = try {
        val value = PostHog.getFeatureFlagPayload(FLAG_URL) as? String
        // Only a String payload counts. A non-string payload, a blank one or one on a disallowed
        // host yields null, and baseUrl moves on to the next source.
        value?.trim()?.takeIf { it.isNotEmpty() && isAllowedUrl(it) }
    } catch (e: Throwable) {
        null
    }

    /** Remote URL, else the build-time URL (blank here), else the Knocket profile's contact page. */
    private fun baseUrl(): String =
        remoteBaseUrl()
            ?: "".trim().takeIf { it.isNotEmpty() && isAllowedUrl(it) }
            ?: "KNOCKET_PROFILE_ID".trim().let { profileId ->
                if (profileId.isEmpty()) "" else "https://$profileId.$HOST/contact"
            }

    /** Only accept URLs on knocket.io or its subdomains — the value must never
     *  become an open injection vector via PostHog remote config. */
    fun isAllowedUrl(url: String?): Boolean {
        val host = try { url?.let { Uri.parse(it).host } } catch (e: Throwable) { null } ?: return false
        // The dot before HOST is required, so "a.knocket.io" passes but "evilknocket.io" is
        // rejected. A URL with no host, such as a relative path, returns false.
        return host == HOST || host.endsWith(".$HOST")
    }

    private fun appLabel(context: Context): String = try {
        val appInfo = context.applicationInfo
        // A labelRes of 0 means the label is not a resource, so the raw label is used instead.
        if (appInfo.labelRes != 0) {
            context.getString(appInfo.labelRes)
        } else {
            appInfo.nonLocalizedLabel?.toString() ?: "transcriber"
        }
    } catch (e: Throwable) {
        "transcriber"
    }

    private fun appFlavor(): String = "premium"
}
