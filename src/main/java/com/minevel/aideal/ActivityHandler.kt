package com.minevel.aideal

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The handler aims to handle visibility change of the application
 *
 * The app is reported hidden to [behaviorLogger] when every started activity
 * has stopped, and visible again when an activity starts after that.
 */
internal class ActivityHandler(private val behaviorLogger: BehaviorLogger)
    : Application.ActivityLifecycleCallbacks {

    private var started = 0
    private var stopped = 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        // Checked before the increment, so equal counts mean every started activity has stopped;
        // started >= 1 keeps the first launch from being reported as a return to visible.
        if (started == stopped && started >= 1) {
            behaviorLogger.changeVisibility(VisibilityState.VISIBLE)
        }
        started++
    }

    override fun onActivityStopped(activity: Activity) {
        stopped++
        if (started == stopped) {
            // Runs whenever the stop count catches up with the start count, then sends.
            behaviorLogger.changeVisibility(VisibilityState.HIDDEN)
            behaviorLogger.send()
        }
    }
}
