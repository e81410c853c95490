/*
 * Opens ConsoleActivity with the intent it builds from a logging page. A tap on the session entry
 * must show the cached uuid, usid and sid in that order. Reset must replace all three with the
 * null text. After back and idle, the uuid view must no longer be found.
 */
package com.minevel

import android.widget.TextView
import com.minevel.aideal.R
import com.minevel.aideal.console.ConsoleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
class ConsoleTest : SdkTest() {

    @Test
    fun theConsoleShowsTheSessionIdsAndResetsThem() {
        val page = loggingPage()
        val aiDeal = AiDeal.getInstance()
        aiDeal.stopLogging(page)
        val ids = listOf("aiDealUuid", "aiDealUsid", "aiDealSid").map { aiDeal.cacheStorage.getString(it) }

        val console = Robolectric.buildActivity(ConsoleActivity::class.java, ConsoleActivity.getIntent(page)).setup().get()
        console.findViewById<TextView>(R.id.txtSession)!!.performClick()
        idle()
        // Reads the three id views in the same order as ids, so the two lists compare one to one.
        fun shown() = listOf(R.id.txtUuid, R.id.txtUsid, R.id.txtSid).map { console.findViewById<TextView>(it)!!.text.toString() }
        assertEquals(ids, shown())

        console.findViewById<TextView>(R.id.btnReset)!!.performClick()
        assertEquals(List(3) { console.getString(R.string.console_session_null) }, shown())

        console.onBackPressed()
        idle()
        assertNull(console.findViewById<TextView>(R.id.txtUuid))
    }
}
