/*
 * A WebView that shows a coupon modal page and talks to it both ways. At each page start and
 * finish it runs two script files from the app's assets, passes in the coupon code, and sets its
 * width from a value the page reports. The page calls back through three bridge methods, and each
 * one forwards to the Listener on the main thread. Changes in visibility play a show or hide
 * animation.
 */
package com.minevel.aideal.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.minevel.aideal.R
import com.minevel.aideal.ext.dpToPx
import java.io.InputStream

@SuppressLint("ViewConstructor")
internal class Modal(context: Context, private val couponCode: String, private val listener: Listener) :
    WebView(context) {

    interface Listener {
        fun onPageFinished()
        fun onCopyCode()
        fun onClose()
    }

    /**
     * WebView calls bridge methods on its own background thread, so each one posts to the main
     * looper before calling the listener.
     */
    @JavascriptInterface
    fun copyCode() {
        Handler(context.mainLooper).post {
            listener.onCopyCode()
        }
    }

    @JavascriptInterface
    fun close() {
        Handler(context.mainLooper).post {
            listener.onClose()
        }
    }

    @JavascriptInterface
    fun onPageLoaded() {
        Handler(context.mainLooper).post {
            listener.onPageFinished()
        }
    }

    @SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled")
    private fun configureWebView() {
        // Registers this object as window.AiDeal, so page scripts can call copyCode, close and
        // onPageLoaded.
        addJavascriptInterface(this, JAVASCRIPT_INTERFACE_NAME)
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptEnabled = true
        webChromeClient = WebChromeClient()
        webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Runs on every page start, before the controller script runs at finish.
                val preFinishPageScript = context.assets.open(LISTENER_FILE_NAME).inputStreamToString()
                view.loadUrl("javascript:" + preFinishPageScript)
            }

            override fun onPageFinished(view: WebView, url: String) {
                val pageFinishScript = context.assets.open(JAVASCRIPT_FILE_NAME).inputStreamToString()
                view.loadUrl("javascript:" + pageFinishScript)

                if (couponCode.isNotEmpty()) {
                    // Only runs when there is a code to inject, so an empty code never reaches the
                    // page.
                    view.loadUrl("javascript: window.$JAVASCRIPT_INTERFACE_NAME.injectCouponCode('${couponCode.escapeSingleQuotes()}')")
                }

                // The cast assumes the parent is a RelativeLayout. The 280dp width is a fallback
                // that is kept before API 19.
                val webViewParams = layoutParams as RelativeLayout.LayoutParams
                webViewParams.width = 280.dpToPx()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Resize the modal to the width reported by the page
                    view.evaluateJavascript("window.$JAVASCRIPT_INTERFACE_NAME.getOffsetWidth()", ValueCallback<String> { offsetWidth ->
                        webViewParams.width = offsetWidth.toInt().dpToPx()
                        // The params object was changed in place, so a new layout pass is needed
                        // before the width takes effect.
                        view.requestLayout()
                    })
                }

                super.onPageFinished(view, url)
            }
        }
    }

    private fun InputStream.inputStreamToString(): String =
            bufferedReader().use { it.readText() }

    /**
     * Backslashes are doubled first so the escapes added for quotes are not doubled too. For
     * example, a'b becomes a\'b inside the JavaScript literal.
     */
    private fun String.escapeSingleQuotes() = replace("\\", "\\\\").replace("'", "\\'")

    companion object {
        private const val JAVASCRIPT_INTERFACE_NAME = "AiDeal"
        private const val JAVASCRIPT_FILE_NAME = "campaign-controller.js"
        private const val LISTENER_FILE_NAME = "onload-listener.js"
    }

    override fun setVisibility(visibility: Int) {
        // Returning early stops repeated calls with the same value from restarting the animation.
        if (visibility == this.visibility) return

        when (visibility) {
            View.VISIBLE -> {
                startAnimation(AnimationUtils.loadAnimation(context, R.anim.modal_show))
            }

            View.GONE -> { startAnimation(AnimationUtils.loadAnimation(context, R.anim.modal_hide))
            }

            // INVISIBLE plays the same hide animation as GONE.
            View.INVISIBLE -> { startAnimation(AnimationUtils.loadAnimation(context, R.anim.modal_hide))
            }
        }

        super.setVisibility(visibility)
    }

    init {
        isLongClickable = true
        configureWebView()
        // Consume long clicks so the page shows no selection menu
        setOnLongClickListener { true }
        // The rounded background and outline clipping are only applied on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setBackgroundResource(R.drawable.bg_modal)
            clipToOutline = true
        }
    }
}
