package com.minevel

import android.view.MotionEvent
import android.view.View
import com.minevel.aideal.PageType
import org.json.JSONArray
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
class BehaviorTest : SdkTest() {

    private fun rows(): List<JSONArray> = serverEvents("user_behavior", uuid()).flatMap { line ->
        val rows = line.getJSONArray("data")
        (0 until rows.length()).map { JSONArray(rows.getString(it)) }
    }

    private fun touch(page: android.app.Activity) {
        page.window.callback.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5f, 5f, 0))
    }

    @Test
    fun touchesScrollsAndTheAppGoingAwayAndBackReachTheServer() {
        val aiDeal = AiDeal.getInstance()
        aiDeal.configure(RuntimeEnvironment.getApplication(), "quiet-apikey")
        val page = activity()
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
}
