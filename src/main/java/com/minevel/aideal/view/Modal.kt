/*
 * Shows a web page as a rounded modal and adds a bundled script to it once loading finishes. It
 * also passes in an optional coupon code and takes the modal's width from the script. Page
 * JavaScript reaches copyCode and close through the registered interface, and each call is handed
 * to the listener on the main thread. Changing visibility plays the matching show or hide
 * animation first.
 */
package com.minevel.aideal.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.minevel.aideal.R
import com.minevel.aideal.ext.dpToPx
import java.io.InputStream

@SuppressLint("ViewConstructor")
internal class Modal(
    context: Context,
    private val couponCode: String,
    private val listener: Listener
) : WebView(context) {

    companion object {
        /**
         * Name under which this object is exposed to page JavaScript, so the page calls
         * window.AiDeal.copyCode() and window.AiDeal.close().
         */
        private const val JAVASCRIPT_INTERFACE_NAME = "AiDeal"
        private const val JAVASCRIPT_FILE_NAME = "campaign-controller.js"
    }

    interface Listener {
        fun onPageFinished()
        fun onCopyCode()
        fun onClose()
    }

    init {
        isLongClickable = true

        configureWebView()

        // Consume long clicks so the WebView shows no selection or context menu
        setOnLongClickListener { true }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setBackgroundResource(R.drawable.bg_modal)

            // Clip to the background outline, so WebView will respect the corner radius in the background drawable
            clipToOutline = true
        }
    }

    @JavascriptInterface
    fun copyCode() {
        // WebView calls interface methods on a background thread, so the listener call is posted
        // to the main looper before it can touch views.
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

    @SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled")
    private fun configureWebView() {
        // Registered here in init, before any page is loaded.
        addJavascriptInterface(this, JAVASCRIPT_INTERFACE_NAME)

        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptEnabled = true
        // Make sure any JavaScript alert will trigger the WebChromeClient
        webChromeClient = WebChromeClient()

        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                val javascriptInputStream = context.assets.open(JAVASCRIPT_FILE_NAME)
                val inputString = inputStreamToString(javascriptInputStream)

                view.loadUrl("javascript: $inputString")

                // An empty code skips injection entirely.
                if (couponCode.isNotEmpty()) {
                    // Escaping keeps a quote inside the code from ending the JavaScript string, so
                    // it's becomes it\'s.
                    view.loadUrl("javascript: window.AiDeal.injectCouponCode('${escapeSingleQuotes(couponCode)}')")
                }

                // Throws ClassCastException unless the modal's parent is a RelativeLayout.
                val webViewParams = layoutParams as RelativeLayout.LayoutParams

                val contentWidth = 280.dpToPx() // default value
                webViewParams.width = contentWidth

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The result arrives later as a JSON string, with "null" when the script
                    // returns nothing. A reply of "320" replaces the 280 dp default with
                    // 320.dpToPx() and requests a new layout.
                    view.evaluateJavascript("window.AiDeal.getOffsetWidth()") { valueString ->
                        if (valueString.isNullOrEmpty() || valueString == "null") {
                            // Use the default width
                        } else {
                            val value = valueString.toInt()
                            webViewParams.width = value.dpToPx()
                            view.requestLayout()
                        }
                    }
                }

                // Called right away, before the width callback has necessarily run.
                listener.onPageFinished()

                super.onPageFinished(view, url)
            }
        }
    }

    private fun inputStreamToString(inputStream: InputStream): String {
        return inputStream.bufferedReader().use { it.readText() }
    }

    /**
     * For example, a'b becomes a\'b and a\b becomes a\\b.
     */
    private fun escapeSingleQuotes(input: String): String {
        val regex = Regex("'")
        // Backslashes are escaped first so they cannot cancel the quote escaping;
        // the backslash in the regex replacement is doubled to stay literal
        return input.replace("\\", "\\\\").replace(regex, "\\\\'")
    }

    /**
     * The animation starts before the visibility changes, and other values only reach super.
     */
    override fun setVisibility(visibility: Int) {
        when (visibility) {
            View.VISIBLE -> {
                val showAnimation = AnimationUtils.loadAnimation(context, R.anim.modal_show)
                startAnimation(showAnimation)
            }
            View.INVISIBLE, View.GONE -> {
                val hideAnimation = AnimationUtils.loadAnimation(context, R.anim.modal_hide)
                startAnimation(hideAnimation)
            }
        }
        super.setVisibility(visibility)
    }
}
