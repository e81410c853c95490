/*
 * Set as an uncaught-exception handler, it builds a JSON item from the throwable's class, message
 * and stack frames. The item also carries the apikey, the package name and the uuid, usid and sid
 * cached in CacheStorage. It queues a POST of the item on the shared Volley queue. Whatever
 * happens while it queues, it then passes the exception to the handler that was the default when
 * this object was built.
 */
package com.minevel.aideal

import android.app.Application
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reports an uncaught exception as one item to the crash-report service, then hands it to the
 * handler that was the default before.
 */
internal class RollbarExceptionHandler(
    private val application: Application,
    private val apikey: String,
    private val cacheStorage: CacheStorage,
    private val requestManager: RequestManager
) : Thread.UncaughtExceptionHandler {

    /**
     * Read at construction, so the object must be built before it is installed as the default for
     * this field to hold the earlier handler.
     */
    private val previousHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    /**
     * The request is only queued, not awaited, and its empty listeners drop the reply. The finally
     * block hands the throwable on even if building or queuing the item throws.
     */
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            requestManager.add(
                JsonObjectRequest(Request.Method.POST, ITEM_URL, item(throwable),
                    Response.Listener { }, Response.ErrorListener { })
            )
        } finally {
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun item(throwable: Throwable): JSONObject {
        val frames = JSONArray()
        throwable.stackTrace.forEach {
            frames.put(
                JSONObject()
                    .put("filename", it.fileName)
                    .put("lineno", it.lineNumber)
                    .put("method", it.methodName)
                    .put("class_name", it.className)
            )
        }
        val exception = JSONObject()
            .put("class", throwable.javaClass.name)
            .put("message", throwable.message)
        val custom = JSONObject()
            .put("apikey", apikey)
            .put("package", application.packageName)
            .put("uuid", cacheStorage.getString("aiDealUuid"))
            .put("usid", cacheStorage.getString("aiDealUsid"))
            .put("sid", cacheStorage.getString("aiDealSid"))
        val data = JSONObject()
            .put("platform", "android")
            .put("language", "kotlin")
            .put("timestamp", System.currentTimeMillis() / 1000)
            .put("body", JSONObject().put("trace",
                JSONObject().put("frames", frames).put("exception", exception)))
            .put("custom", custom)
        return JSONObject().put("data", data)
    }

    companion object {
        private const val ITEM_URL = "https://api.rollbar.com/api/1/item/"
    }
}
