/*
 * Checks the behaviour rows sent on user_behavior. rows() flattens each server line's data array,
 * whose entries are strings that each hold one row as a JSON array. The first test checks three
 * things: a touch yields a scroll row with the scroll view's scrollY, going to the background and
 * back yields hidden and visible rows, and a page without a scroll view reports the decor view's
 * height. The second test uses a socket that blocks mid-emit to show that a row added during a
 * send goes out in the next batch.
 */
package com.minevel

import android.view.MotionEvent
import android.view.View
import com.minevel.aideal.BehaviorLogger
import com.minevel.aideal.PageType
import com.minevel.aideal.SocketClient
import com.minevel.aideal.SystemTimer
import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
class BehaviorTest : SdkTest() {

    /**
     * Read by position, as the asserts use them: index 1 holds the event object, 2 the visibility,
     * 3 the height and 6 the scroll position.
     */
    private fun rows(): List<JSONArray> = serverEvents("user_behavior", uuid()).flatMap { line ->
        val rows = line.getJSONArray("data")
        (0 until rows.length()).map { JSONArray(rows.getString(it)) }
    }

    private fun touch(page: android.app.Activity) {
        // Dispatched through the window's callback, the path a real touch takes, not to any one
        // view.
        page.window.callback.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5f, 5f, 0))
    }

    @Test
    fun touchesScrollsAndTheAppGoingAwayAndBackReachTheServer() {
        val aiDeal = AiDeal.getInstance()
        aiDeal.configure(RuntimeEnvironment.getApplication(), "quiet-apikey")
        val page = activity()
        // scrollTo sets scrollY to 240 without any layout, the value row index 6 must then show.
        val list = View(page.get()).apply { scrollTo(0, 240) }
        aiDeal.startLogging(page.get(), list, page(PageType.CATEGORY))
        waitFor("the init reply") { uuid() != null }

        touch(page.get())
        page.pause().stop() // the app goes to the background
        waitFor("the scroll and hidden rows") { rows().size >= 2 }
        assertTrue(rows()[0].getJSONObject(1).getBoolean("scroll"))
        assertTrue(rows()[0].getInt(6) == 240)
        assertTrue(rows()[1].getJSONObject(1).getBoolean("visibility") && rows()[1].getString(2) == "hidden")

        page.start().resume() // and back
        waitFor("the visible row") { rows().any { it.getString(2) == "visible" && it.getJSONObject(1).has("visibility") } }

        val other = activity()
        aiDeal.startLogging(other.get(), page(PageType.ITEM)) // no scrollView: the window's own size
        waitFor("the second init") { serverEvents("init", uuid()).size == 2 }
        touch(other.get())
        val decor = other.get().window.decorView
        waitFor("the window's scroll row") {
            rows().any { it.getJSONObject(1).has("scroll") && it.getInt(3) == decor.height && it.getInt(6) == 0 }
        }
        aiDeal.stopLogging(other.get())
    }

    @Test
    fun aRowAddedWhileABatchIsBeingSentGoesOutWithTheNextBatch() {
        val sending = CountDownLatch(1)
        val release = CountDownLatch(1)
        val sent = mutableListOf<String>()
        // Records each batch's rows, signals that sending has begun, then blocks for up to five
        // seconds so a scroll can arrive while the batch is in flight.
        val socket = object : Socket(Manager(), "/", Manager.Options()) {
            override fun emit(event: String, vararg args: Any?): Emitter {
                val batch = args[0] as JSONArray
                sent.addAll((0 until batch.length()).map { batch.getString(it) })
                sending.countDown()
                release.await(5, TimeUnit.SECONDS)
                return this
            }
        }
        val logger = BehaviorLogger(SystemTimer(), SocketClient(socket))
        logger.scroll(800, 400, 10)

        val sender = thread { logger.send() }
        sending.await(5, TimeUnit.SECONDS)
        Thread.sleep(60) // past the 50 ms in which a second scroll is dropped
        // join(300) waits briefly for the scroll. The asserted order [10, 20] shows that 10 left
        // with the blocked batch and 20 with the send at the end.
        val scroller = thread { logger.scroll(800, 400, 20) }
        scroller.join(300)
        release.countDown()
        sender.join()
        scroller.join()
        logger.send()

        assertEquals(listOf(10, 20), sent.map { JSONArray(it).getInt(6) })
    }
}
