/*
 * Receives calls from JavaScript in a bound WebView, hands them to a Listener, and sends replies
 * back into the page. bind registers this object under a fixed interface name only when DOM
 * storage and JavaScript are both enabled, and keeps the WebView for replies. Until bind succeeds,
 * webView is null and replies are dropped. emit and page wrap an id from the page in an Ack. When
 * the Ack fires, its first argument is serialized, escaped and passed to the page's socket
 * dispatcher through injectScript.
 */
package com.minevel.aideal

import android.annotation.SuppressLint
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.annotation.RequiresApi

import com.minevel.aideal.ext.encodeToBase64
import com.minevel.aideal.ext.escapeForJavascript
import com.minevel.aideal.model.EmitArgFromWebView
import com.minevel.common.MinevelLogger

import io.socket.client.Ack

import org.json.JSONObject

internal open class WebViewBridge(private val listener: Listener) {

    private var webView: WebView? = null

    @JavascriptInterface
    @RequiresApi(Build.VERSION_CODES.O)
    fun emit(argString: String?) {

        if (argString == null) {

            Log.w("AiDeal", "Emit data is null")

            return

        }

        // A null parse result ends the call without a log line.
        val arg = EmitArgFromWebView.fromString(argString) ?: return

        // Without an id the page expects no reply, so the listener gets a null Ack.
        when (arg.id) {

            null -> listener.onEmit(arg.event, arg.data, null)

            else -> listener.onEmit(arg.event, arg.data, Ack {

                // Only the first Ack argument is sent back; anything other than a JSONObject or
                // null fails the cast.
                sendEmit(arg.id!!, it[0] as JSONObject?)

            })

        }

    }

    @JavascriptInterface
    @RequiresApi(Build.VERSION_CODES.O)
    fun conversion(argString: String?) {

        if (argString == null) {

            Log.w("AiDeal", "Conversion data is null")

            return

        }

        // Malformed JSON throws here and is only logged, so the listener is not called.
        try {

            JSONObject(argString).apply {

                // optString gives an empty string for a missing key, so a missing or empty data
                // field drops the conversion.
                if (optString("data").isNullOrEmpty())

                    return

                listener.onConversion(optString("data"))

            }

        } catch (e: Exception) {

            MinevelLogger.w("AiDeal", e.message)

        }

    }

    @JavascriptInterface
    @RequiresApi(Build.VERSION_CODES.O)
    fun page(argString: String?) {

        if (argString == null) {

            Log.w("AiDeal", "Page data is null")

            return

        }

        try {

            JSONObject(argString).apply {

                if (optString("id").isNullOrEmpty()) {

                    Log.w("AiDeal", "Page data id is null or empty")

                    return

                }
                if (optString("data").isNullOrEmpty()) {

                    Log.w("AiDeal", "Page init data is null")

                    return

                }

                // The Ack lambda captures this JSONObject and reads id again when it fires.
                listener.onPage(
                    optString("data"),
                    Ack { sendEmit(optString("id"), it[0] as JSONObject?) }
                )

            }

        } catch (e: Exception) {

            MinevelLogger.w("AiDeal", e.message)

        }

    }

    @SuppressLint("AddJavascriptInterface")
    @RequiresApi(Build.VERSION_CODES.O)
    fun bind(webView: WebView) {

        // Either failed check returns before registering, leaving any earlier webView in place.
        if (!webView.settings.domStorageEnabled) {
            Log.w("AiDeal", "DOM storage is not enabled for the WebView")
            return
        }

        if (!webView.settings.javaScriptEnabled) {
            Log.w("AiDeal", "JavaScript is not enabled for the WebView")
            return
        }

        webView.addJavascriptInterface(this, JAVASCRIPT_INTERFACE_NAME)

        this.webView = webView

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun sendEmit(id: String, res: JSONObject? = null) {

        // A null res makes json null, which string interpolation writes as the text null inside
        // the quotes.
        val json = res?.toString()?.escapeForJavascript()

        // For id 7 and res {"a":1}, the script is __zc.socket.dispatch('7', '…') with the escaped
        // JSON text as the second argument.
        injectScript("__zc.socket.dispatch('$id', '$json')")

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun injectScript(script: String) {

        // JavascriptInterface methods run off the main thread, while WebView calls must run on its
        // UI thread, hence post.
        webView?.post {

            // Base64 keeps the script's quotes and symbols from altering the javascript: URL; atob
            // restores the text before eval.
            webView?.loadUrl("javascript: eval(atob('${script.encodeToBase64()}'))")

        }

    }

    internal companion object {

        private const val JAVASCRIPT_INTERFACE_NAME = "AiDealMobileSDK"

    }

    internal interface Listener {

        fun onEmit(event: String, arg: Any?, ack: Ack?)

        fun onPage(initDataString: String, ack: Ack?)

        fun onConversion(attr: String)

    }

}
