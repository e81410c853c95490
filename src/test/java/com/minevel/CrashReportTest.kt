/*
 * Throws on a new thread after the SDK is running. The throwable must reach the earlier default
 * handler unchanged. A crash_report event with this session's uuid must carry the apikey, the
 * cached sid, and the exception's class, message and frames.
 */
package com.minevel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
class CrashReportTest : SdkTest() {

    @Test
    fun anUncaughtExceptionIsReportedWithTheCachedIdsThenHandedOn() {
        val handedOn = mutableListOf<Throwable>()
        // Set before the SDK is configured, so the crash handler keeps this one as the handler to
        // pass exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        val page = loggingPage()
        val aiDeal = AiDeal.getInstance()
        val uuid = uuid()

        val crash = IllegalStateException("boom")
        Thread { throw crash }.apply { start(); join() }

        assertEquals(listOf<Throwable>(crash), handedOn)
        fun report() = serverEvents("crash_report").map { it.getJSONObject("data").getJSONObject("data") }
            .singleOrNull { it.getJSONObject("custom").optString("uuid") == uuid }
        waitFor("the crash report") { report() != null }
        val custom = report()!!.getJSONObject("custom")
        assertEquals("quiet-apikey", custom.getString("apikey"))
        assertEquals(aiDeal.cacheStorage.getString("aiDealSid"), custom.getString("sid"))
        val trace = report()!!.getJSONObject("body").getJSONObject("trace")
        assertEquals("java.lang.IllegalStateException", trace.getJSONObject("exception").getString("class"))
        assertEquals("boom", trace.getJSONObject("exception").getString("message"))
        assertTrue(trace.getJSONArray("frames").length() > 0)
        aiDeal.stopLogging(page)
    }
}
