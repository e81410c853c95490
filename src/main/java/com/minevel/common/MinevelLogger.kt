package com.minevel.common

import android.util.Log

/**
 * The SDK's warning log. Callers write both MinevelLogger.w(...) and MinevelLogger.Loggers.w(...).
 */
class MinevelLogger private constructor() {
    companion object Loggers {
        fun w(tag: String, message: String?) {
            Log.w(tag, message ?: "")
        }
    }
}
