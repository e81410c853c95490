/*
 * Drives MainActivity to its resumed state, which starts the SDK's logging, then pumps the main
 * looper until a second view joins the content or ten seconds pass. It prints the cached session
 * ids and, if a CampaignLayout arrived, the campaign state and modal visibility, then pauses the
 * activity to stop logging.
 */
package com.minevel.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.minevel.AiDeal
import com.minevel.aideal.view.CampaignLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Runs the example app under Robolectric against the stand-in server (stubs/start), printing the
 * SDK's log: mvn -B -q test -Pexample
 */
@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {

    @Test
    fun run() {
        // Sends Android log output, the SDK's warnings included, to standard output.
        ShadowLog.stream = System.out
        val shop = Robolectric.buildActivity(MainActivity::class.java).setup()
        val content = shop.get().findViewById<ViewGroup>(android.R.id.content)!!
        println("example: MainActivity is on screen and logging")

        val end = System.currentTimeMillis() + 10_000
        // The content starts with the activity's single TextView, so a second child means the
        // campaign layout arrived. Each pass runs queued main-looper work, then sleeps 50 ms so
        // replies from other threads can land.
        while (content.childCount < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val cache = AiDeal.getInstance().cacheStorage
        println("example: uuid ${cache.getString("aiDealUuid")}, usid ${cache.getString("aiDealUsid")}, sid ${cache.getString("aiDealSid")}")
        val campaign = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<CampaignLayout>().firstOrNull()
        if (campaign == null) {
            println("example: no campaign was shown")
        } else {
            val modal = if (campaign.modalVisibility() == View.VISIBLE) "shown"
                else "given its page, which no WebView engine loads under Robolectric"
            println("example: campaign state ${cache.state}, offer modal $modal")
        }

        shop.pause()
        println("example: MainActivity paused, logging stopped")
    }
}
