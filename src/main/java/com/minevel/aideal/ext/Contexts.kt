/*
 * Unwraps ContextWrapper base contexts until it reaches an Activity, then returns that activity's
 * window.
 */
package com.minevel.aideal.ext

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.Window

/**
 * The window of the activity behind this context.
 */
internal val Context.window: Window
    get() {
        var context: Context = this
        while (context !is Activity) {
            context = (context as ContextWrapper).baseContext
        }
        return context.window
    }
