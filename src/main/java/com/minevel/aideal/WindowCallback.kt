package com.minevel.aideal

import android.content.Context
import android.view.KeyboardShortcutGroup
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.Window
import com.minevel.aideal.ext.window

/**
 * Wraps the window's existing callback and reports each touch, with the size and scroll position
 * of scrollView (or of the whole window when there is none), to the behaviour logger.
 */
internal class WindowCallback(
    context: Context,
    private val behaviorLogger: BehaviorLogger,
    private val scrollView: View?,
    private val window: Window = context.window,
    private val callback: Window.Callback = window.callback
) : Window.Callback by callback {

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val handled = callback.dispatchTouchEvent(event)
        val view = scrollView ?: window.decorView
        behaviorLogger.scroll(view.height, view.width, view.scrollY)
        return handled
    }

    // Default methods of Window.Callback, which `by` does not hand on.
    override fun onProvideKeyboardShortcuts(data: MutableList<KeyboardShortcutGroup>?, menu: Menu?, deviceId: Int) =
        callback.onProvideKeyboardShortcuts(data, menu, deviceId)

    override fun onPointerCaptureChanged(hasCapture: Boolean) = callback.onPointerCaptureChanged(hasCapture)
}
