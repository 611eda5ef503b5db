/*
 * Shows a chat page in a WebView with file and content access turned off, hands any navigation to
 * a URL that is not allowed to the system browser, and falls back to email when the main page
 * fails or the chat markup never appears. After every page load, onPageFinished runs a fixed chain
 * of injected scripts: a storage summary for the trace, a message-tag installer, an optional
 * restore of the chat state captured before a reload, a render check and a visitor-id check. The
 * fields reloading, restoreOpen and restoreDraft carry state across a reload. refresh or
 * repinVisitor set them before calling reload, and onPageFinished consumes them. The fields
 * stoppedAt and lastInteraction drive forced reconnects from onResume and onUserInteraction.
 */
package online.dortetor.transcriber.support

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import online.dortetor.transcriber.analytics.PostHogAnalytics
import org.json.JSONObject

/**
 * Hosts the vendor chat widget inside a WebView.
 *
 *  - JS + DOM storage enabled (for the vendor's chat runtime + persistence).
 *  - `file://`, `content://`, and universal cross-origin access all denied.
 *  - Navigation to URLs that are not allowed opens in the system browser.
 */
class SupportChatActivity : ComponentActivity() {
    /**
     * Null before onCreate builds the view and after onDestroy. Async callbacks compare it to
     * their own view with === and drop results meant for a destroyed view.
     */
    private var webView: WebView? = null
    // True while a reload we triggered is in flight; onPageFinished reads
    // it to decide whether to restore the conversation.
    private var reloading: Boolean = false
    // A repin was already attempted for the current session. Guards the
    // whole repin path against looping if the vendor ever rejects the
    // pinned id.
    private var pinAttempted: Boolean = false
    /**
     * Elapsed-realtime ms of the last touch or resume. onUserInteraction measures idle time from
     * this value.
     */
    private var lastInteraction = 0L
    /**
     * Elapsed-realtime ms of the last onStop, or 0 when there has been no stop since the last
     * resume.
     */
    private var stoppedAt = 0L
    /**
     * Last id passed to useVisitor.
     */
    private var visitorId: String? = null
    // Chat state captured before a reconnect, replayed after the reload.
    private var restoreOpen: Boolean = false
    /**
     * Captured editor text. It is "" when nothing was typed or the capture could not be parsed.
     */
    private var restoreDraft: String = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent?.getStringExtra(EXTRA_URL)
        // The extra is checked before any WebView exists, so a URL that is not allowed never
        // creates the view and the user is sent to email instead.
        if (!SupportChat.isAllowedUrl(url)) {
            Log.w(TAG, "refusing to load off-host url")
            SupportChat.openEmailFallback(this)
            finish()
            return
        }

        val view = WebView(this).apply {
            setBackgroundColor(Color.WHITE)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.setSupportMultipleWindows(false)
            settings.mediaPlaybackRequiresUserGesture = true
            settings.setGeolocationEnabled(false)
            settings.saveFormData = false
            webViewClient = ChatWebViewClient()
            // Page script sees this bridge under BRIDGE_CLOSE, and both of its methods close the
            // activity.
            addJavascriptInterface(CloseBridge(), BRIDGE_CLOSE)
        }
        webView = view

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
            addView(
                view,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
        }
        setContentView(root)

        // Back walks the WebView history first and finishes the activity only when there is
        // nothing left to go back to.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(enabled = true) {
                override fun handleOnBackPressed() {
                    val wv = webView
                    if (wv != null && wv.canGoBack()) {
                        wv.goBack()
                    } else {
                        finish()
                    }
                }
            },
        )

        // Starts the idle clock at open time. Without this, the first touch would be measured from
        // 0 and always exceed IDLE_STALE_MS.
        lastInteraction = SystemClock.elapsedRealtime()
        SupportChatLog.event(
            this,
            "open",
            "pinned=${SupportChat.pinnedVisitorId(this) ?: "none"}",
        )
        view.loadUrl(url!!)
    }

    override fun onDestroy() {
        // The view is stopped, detached from its parent and stripped of the bridge before destroy.
        webView?.let { wv ->
            wv.stopLoading()
            (wv.parent as? ViewGroup)?.removeView(wv)
            wv.removeJavascriptInterface(BRIDGE_CLOSE)
            wv.destroy()
        }
        // With the field cleared, pending evaluateJavascript callbacks see webView !== their view
        // and return without acting.
        webView = null
        super.onDestroy()
    }

    // Force-reconnect when the conversation may be stale: after a long
    // stay in the background or a long idle stretch.
    override fun onStop() {
        super.onStop()
        stoppedAt = SystemClock.elapsedRealtime()
    }

    override fun onResume() {
        super.onResume()
        // A stoppedAt of 0 means there was no stop since the last resume (the first resume after
        // onCreate, for example), so awayMs stays 0 and nothing reloads. For example, a stop at
        // 100_000 and a resume at 125_000 give 25 s, which is over 20 s, so refresh("background
        // 25s") runs.
        val awayMs = if (stoppedAt == 0L) 0L
            else SystemClock.elapsedRealtime() - stoppedAt
        stoppedAt = 0L
        // Resetting the idle clock here keeps time spent in the background from also counting as
        // idle time on the next touch.
        lastInteraction = SystemClock.elapsedRealtime()
        if (awayMs > BACKGROUND_STALE_MS) refresh("background ${awayMs / 1000}s")
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        val now = SystemClock.elapsedRealtime()
        // Example: a last touch at 0 and a next touch at 310_000 give 310 s, which is over 300 s,
        // so the chat reconnects. The clock moves on every touch, so only a single gap longer than
        // five minutes triggers this.
        val idleMs = now - lastInteraction
        lastInteraction = now
        if (idleMs > IDLE_STALE_MS) refresh("idle ${idleMs / 1000}s")
    }

    // -----------------------------------------------------------------
    // Page lifecycle — every branch logs to [SupportChatLog].
    // -----------------------------------------------------------------
    private inner class ChatWebViewClient : WebViewClient() {
        /**
         * Returning false lets the WebView load allowed URLs itself. Every other target, null
         * included, goes to openExternally and is cancelled here.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?,
        ): Boolean {
            val target = request?.url?.toString()
            if (SupportChat.isAllowedUrl(target)) return false
            openExternally(target)
            return true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            SupportChatLog.event(this@SupportChatActivity, "page_started")
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            view ?: return
            // The flag is read and cleared first, so only the first page finish after a triggered
            // reload counts as that reload.
            val wasReload = reloading
            reloading = false
            SupportChatLog.event(this@SupportChatActivity, "page_finished", "reload=$wasReload")

            logStorage(view)
            // The order matters: the tag hook and the restore go in before the two polling checks
            // start at attempt 0.
            installMessageTag(view)
            if (wasReload && restoreOpen) restoreConversation(view)
            verifyChatRendered(view, attempt = 0)
            identifyVisitor(view, attempt = 0)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?,
        ) {
            // Only main-frame failures abandon the chat. Failed subresources are ignored here and
            // in onReceivedHttpError.
            if (request?.isForMainFrame == true) failToEmail("transport error ${error?.errorCode}")
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?,
        ) {
            if (request?.isForMainFrame == true) failToEmail("http ${errorResponse?.statusCode}")
        }
    }

    // -----------------------------------------------------------------
    // Visitor identity — detect, diagnose, repair
    // -----------------------------------------------------------------

    private fun identifyVisitor(view: WebView, attempt: Int) {
        // The result arrives JSON-encoded, so a stored string comes back wrapped in quotes and a
        // missing key as null. Trimming the quotes and rejecting "null" or empty values leaves
        // either a usable id or null.
        view.evaluateJavascript("localStorage.getItem('visitorId')") { raw ->
            val current = raw?.trim()?.trim('"')?.takeIf { it.isNotEmpty() && it != "null" }
            val pinned = SupportChat.pinnedVisitorId(this)

            // Retries every 500 ms, up to VISITOR_ID_ATTEMPTS times (about 10 s), while the widget
            // has not written an id. Retrying stops early once the activity is finishing.
            if (current == null && attempt < VISITOR_ID_ATTEMPTS && !isFinishing) {
                view.postDelayed({ identifyVisitor(view, attempt + 1) }, 500)
                return@evaluateJavascript
            }
            // The retries are exhausted, so the event is logged and no identity is pinned or used.
            if (current == null) {
                SupportChatLog.event(this, "visitor_missing", "attempts=$attempt")
                return@evaluateJavascript
            }
            when {
                // First open: adopt the id we just observed.
                pinned == null -> {
                    SupportChatLog.event(this, "visitor_first", "$current attempt=$attempt")
                    SupportChat.pinVisitorId(this, current)
                    useVisitor(current)
                }
                // Identity held — the steady state.
                current == pinned -> {
                    SupportChatLog.event(this, "visitor_pinned", "$current attempt=$attempt")
                    useVisitor(current)
                }
                // Identity drifted and we have not retried yet: re-seed.
                !pinAttempted -> {
                    pinAttempted = true
                    SupportChatLog.event(this, "visitor_repin", "$current -> $pinned")
                    // repinVisitor reloads the page, so onPageFinished calls identifyVisitor
                    // again. If the id still differs, pinAttempted routes that call to the else
                    // branch.
                    repinVisitor(view, pinned)
                }
                // Repair was attempted and still did not take: adopt the
                // observed id instead of repinning again.
                else -> {
                    SupportChatLog.event(this, "visitor_pin_refused", "$current wanted=$pinned")
                    SupportChat.pinVisitorId(this, current)
                    useVisitor(current)
                }
            }
        }
    }

    private fun useVisitor(id: String) {
        // This is the only place that sets visitorId and the only path that calls
        // onVisitorIdentified.
        visitorId = id
        SupportChat.onVisitorIdentified(id)
    }

    /**
     * Clears web storage, seeds the pinned visitor ID into it and reloads
     * the page so the chat widget boots with that ID.
     */
    private fun repinVisitor(view: WebView, pinned: String) {
        if (isFinishing) return
        // The flag is set before the storage write, so the page finish after this reload is
        // treated as a reload. The chat is restored only if restoreOpen was already pending.
        reloading = true
        // JSONObject.quote produces an escaped, quoted string literal, so the id is embedded in
        // the script as data and not as code.
        val quoted = JSONObject.quote(pinned)
        view.evaluateJavascript(
            """
            (function(){
              try {
                localStorage.clear();
                sessionStorage.clear();
                localStorage.setItem('visitorId', $quoted);
              } catch (e) {}
            })();
            """.trimIndent(),
        ) {
            // page_finished now fires with reloading still set.
            if (webView === view && !isFinishing) view.reload()
        }
    }

    // -----------------------------------------------------------------
    // Conversation continuity + hung-chat detection
    // -----------------------------------------------------------------

    private fun failToEmail(reason: String) {
        // This guard keeps a main-frame error and a failed render check from both opening email
        // and finishing twice.
        if (isFinishing) return
        PostHogAnalytics.capture("support_chat_load_failed")
        SupportChatLog.event(this, "unusable", reason)
        Toast.makeText(
            this,
            "Chat unavailable — opening email instead",
            Toast.LENGTH_LONG,
        ).show()
        SupportChat.openEmailFallback(this)
        finish()
    }

    // Captures whether the chat is open and its draft, then reloads.
    private fun refresh(reason: String) {
        val wv = webView ?: return
        // A request that arrives while a reload is in flight or while the activity is finishing is
        // dropped, so idle and background triggers cannot stack reloads.
        if (reloading || isFinishing) return
        reloading = true
        SupportChatLog.event(this, "reconnect", reason)
        PostHogAnalytics.capture("support_chat_reconnected")
        wv.evaluateJavascript(JS_CAPTURE) { raw ->
            if (webView !== wv || isFinishing) return@evaluateJavascript
            // A null or unparseable result gives a null state. The chat is then not reopened and
            // the draft is empty, but the page still reloads.
            val state = runCatching { JSONObject(raw ?: "{}") }.getOrNull()
            restoreOpen = state != null && state.optBoolean("open")
            restoreDraft = state?.optString("draft") ?: ""
            wv.reload()
        }
    }

    // Reopens the chat after a reload and puts the captured draft back.
    private fun restoreConversation(view: WebView) {
        val draft = restoreDraft
        // The fields are cleared before the script runs, so a later page finish cannot replay the
        // same draft.
        restoreOpen = false
        restoreDraft = ""
        val quoted = JSONObject.quote(draft)
        // Polls every 500 ms for up to 40 tries (about 20 s). While the editor is absent, it
        // clicks the first leaf element whose text matches "Live Chat" to open the chat. Once the
        // editor exists, it writes the draft and dispatches an input event so the widget registers
        // the text. An empty draft only reopens the chat.
        view.evaluateJavascript(
            """
            (function(){
              var draft = $quoted;
              var tries = 0;
              var timer = setInterval(function(){
                if (++tries > 40) { clearInterval(timer); return; }
                var ed = document.querySelector('$SEL_EDITOR');
                if (ed) {
                  clearInterval(timer);
                  if (draft) {
                    ed.focus();
                    ed.textContent = draft;
                    ed.dispatchEvent(new InputEvent('input', {bubbles: true,
                      inputType: 'insertText', data: draft}));
                  }
                  return;
                }
                var entry = Array.prototype.slice
                  .call(document.querySelectorAll('div,p,span,button'))
                  .filter(function(e){ return e.children.length === 0 &&
                    /Live Chat/i.test(e.textContent || ''); })[0];
                if (entry) { (entry.closest('div') || entry).click(); }
              }, 500);
            })();
            """.trimIndent(),
            null,
        )
    }

    /**
     * window.__dortetorTag makes repeat installs on the same document do nothing, while a reload
     * gives a fresh window that installs again. The listeners run in the capture phase, so the tag
     * is prefixed before the widget handles the send. Text that already starts with the tag is
     * left unchanged, so one message never gets the prefix twice.
     */
    private fun installMessageTag(view: WebView) {
        val tagLiteral = JSONObject.quote(SupportChat.messageTag(this))
        view.evaluateJavascript(
            """
            (function(){
              if (window.__dortetorTag) { return; }
              window.__dortetorTag = true;
              var tag = $tagLiteral;
              var prefix = tag + ' ';
              function apply(){
                var ed = document.querySelector('$SEL_EDITOR');
                if (!ed) { return; }
                var text = ed.innerText.replace(/\u00a0/g, ' ').trim();
                if (!text || text.indexOf(tag) === 0) { return; }
                ed.textContent = prefix + text;
                ed.dispatchEvent(new InputEvent('input', {bubbles: true,
                  inputType: 'insertText', data: prefix}));
              }
              document.addEventListener('click', function(e){
                var t = e.target;
                if (t && t.closest && t.closest('$SEL_SEND')) { apply(); }
              }, true);
              document.addEventListener('keydown', function(e){
                if (e.key !== 'Enter' || e.shiftKey) { return; }
                var t = e.target;
                if (t && t.closest && t.closest('$SEL_EDITOR')) { apply(); }
              }, true);
            })();
            """.trimIndent(),
            null,
        )
    }

    private fun logStorage(view: WebView) {
        view.evaluateJavascript(JS_STORAGE) { raw ->
            SupportChatLog.event(this, "storage", raw ?: "")
        }
    }

    /**
     * Checks once a second, up to CHAT_RENDER_ATTEMPTS retries (about 12 s after the page
     * finishes). It stops as soon as the markup appears or the view is replaced, and otherwise
     * falls back to email.
     */
    private fun verifyChatRendered(view: WebView, attempt: Int) {
        view.evaluateJavascript(JS_CHAT_PRESENT) { raw ->
            if (raw == "true" || webView !== view || isFinishing) return@evaluateJavascript
            if (attempt < CHAT_RENDER_ATTEMPTS) {
                view.postDelayed({ verifyChatRendered(view, attempt + 1) }, 1000)
            } else {
                failToEmail("chat never rendered")
            }
        }
    }

    private fun openExternally(url: String?) {
        runCatching {
            val uri = Uri.parse(url ?: return)
            // Only http and https targets are handed to the system, and other schemes are dropped.
            // runCatching absorbs the exception thrown when no app can handle the intent.
            if (uri.scheme == "https" || uri.scheme == "http") {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
    }

    /**
     * JavascriptInterface methods are called on a WebView background thread, so finish is posted
     * to the UI thread.
     */
    private inner class CloseBridge {
        @JavascriptInterface
        fun close() { runOnUiThread { finish() } }

        @JavascriptInterface
        fun postMessage(payload: String?) { runOnUiThread { finish() } }
    }

    companion object {
        const val EXTRA_URL = "online.dortetor.transcriber.support.EXTRA_URL"
        private const val TAG = "DortetorSupportChat"
        private const val BRIDGE_CLOSE = "closeWebView"
        /**
         * A background stay over 20 s or an idle gap over 5 minutes triggers a reconnect.
         */
        private const val BACKGROUND_STALE_MS = 20_000L
        private const val IDLE_STALE_MS = 5 * 60_000L
        private const val UNKNOWN_VISITOR = "unknown"

        /**
         * These selectors are spliced unescaped into single-quoted JavaScript strings in the
         * injected scripts.
         */
        private const val SEL_SEND = ".trtc-send-box__send"
        private const val SEL_EDITOR = ".trtc-send-box__editor"

        // Presence of the vendor's chat markup counts as the chat having
        // rendered; checked once a second.
        private const val CHAT_RENDER_ATTEMPTS = 12
        private val JS_CHAT_PRESENT =
            "(function(){return !!document.querySelector('[class*=\"trtc-\"]');})();"

        // How often to poll for the widget's visitor ID, 500 ms apart.
        private const val VISITOR_ID_ATTEMPTS = 20
        // Storage summary: visitor id, whether IM user info exists, key count.
        private val JS_STORAGE = """
            (function(){
              try {
                return 'vid=' + localStorage.getItem('visitorId') +
                       ' im=' + (localStorage.getItem('imUserInfo') ? 1 : 0) +
                       ' keys=' + Object.keys(localStorage).length;
              } catch (e) { return 'unreadable'; }
            })();
        """.trimIndent()
        /**
         * The presence of the editor is taken to mean the chat is open. The returned object
         * reaches refresh as JSON text.
         */
        private val JS_CAPTURE = """
            (function(){
              var ed = document.querySelector('$SEL_EDITOR');
              return {open: !!ed, draft: ed ? ed.innerText : ''};
            })();
        """.trimIndent()
    }
}
