/*
 * Records scroll and visibility events as compact JSON rows and flushes them over the socket every
 * three seconds. scroll and changeVisibility append rows and share the last timestamp, page size
 * and scroll offset. send, run by the timer that start creates, hands the batch to the socket and
 * begins a new one. start clears the shared state first, and stop cancels the timer.
 */
package com.minevel.aideal

import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import org.json.JSONArray
import org.json.JSONObject

internal class BehaviorLogger(private val systemTimer: SystemTimer, private val socket: SocketClient) {

    private val NAME = "behaviorLogger"
    private var SCROLL_X = 0
    private var DIFF_X = 0
    private var lastTimestamp: Long = 0
    private var lastHeight = 0
    private var lastWidth = 0
    private var lastScrollY = 0
    private var behaviors = JSONArray()
    private var timer: Timer? = null

    @Synchronized
    fun scroll(height: Int, width: Int, scrollY: Int) {
        val timeStamp = systemTimer.timeInMillis
        // With the last event at 1000 ms, a call at 1030 is dropped; a call at 1200 records diffY
        // = scrollY - lastScrollY; a call at 1600 records diffY 0 because more than 500 ms passed.
        if (timeStamp - lastTimestamp < 50) return
        val diffY = if (timeStamp - lastTimestamp < 500)
            scrollY - lastScrollY
        else 0
        lastTimestamp = timeStamp
        lastHeight = height
        lastWidth = width
        lastScrollY = scrollY
        val behavior = compact(
            timeStamp,
            EventName.SCROLL,
            VisibilityState.VISIBLE,
            height,
            width,
            scrollY,
            diffY
        )
        behaviors.put(behavior.toString())
    }

    @Synchronized
    fun changeVisibility(visibilityState: VisibilityState) {
        val timeStamp = systemTimer.timeInMillis
        // Updating the timestamp here also drops a scroll that arrives within 50 ms of a
        // visibility change.
        lastTimestamp = timeStamp
        val behavior = compact(
            timeStamp,
            EventName.VISIBILITY,
            visibilityState,
            lastHeight,
            lastWidth,
            lastScrollY,
            0
        )
        behaviors.put(behavior.toString())
    }

    fun start() {
        reset()
        timer?.cancel()
        timer = fixedRateTimer(NAME, false, 0, 3000) {
            send()
        }
    }

    fun stop() {
        timer?.cancel()
        timer = null
    }

    // Synchronized with scroll and changeVisibility, which run on the UI thread while the timer's
    // thread sends, so no row is added between the send and the array's replacement.
    @Synchronized
    fun send() {
        if (behaviors.length() == 0) return
        socket.sendBehavior(behaviors)
        behaviors = JSONArray()
    }

    private fun compact(
        timeStamp: Long,
        eventName: EventName,
        visibilityState: VisibilityState,
        height: Int,
        width: Int,
        scrollY: Int,
        diffY: Int
    ): JSONArray {
        // Row order is time, {event: true}, visibility, height, width, SCROLL_X, scrollY, DIFF_X,
        // diffY; the two X values stay 0 because nothing reassigns them.
        return JSONArray().apply {
            put(timeStamp)
            put(JSONObject().put(eventName.toString(), true))
            put(visibilityState.toString())
            put(height)
            put(width)
            put(SCROLL_X)
            put(scrollY)
            put(DIFF_X)
            put(diffY)
        }
    }

    private fun reset() {
        lastTimestamp = 0
        lastHeight = 0
        lastWidth = 0
        lastScrollY = 0
        behaviors = JSONArray()
    }
}
