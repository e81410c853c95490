/*
 * Holds one Volley request queue for the whole process, built on the first getInstance and shared
 * by every caller that adds requests through it.
 */
package com.minevel.aideal

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * One Volley queue for the process, made from the application context.
 */
internal class RequestManager private constructor(context: Context) {

    val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun <T> add(request: Request<T>): Request<T> = requestQueue.add(request)

    companion object {
        @Volatile
        private var INSTANCE: RequestManager? = null

        // Double-checked locking: the volatile field lets the fast path skip the lock, and the
        // second check under the lock stops two threads from each building a queue. Once an
        // instance exists, any context passed later is ignored.
        fun getInstance(context: Context): RequestManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: RequestManager(context).also { INSTANCE = it }
            }
    }
}
