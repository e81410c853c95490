/*
 * Checks the uiTest build of the library. Configuring with "uitest-apikey" and calling
 * startLogging stores the config and campaign read from the app's assets config.json and
 * campaign.json. These are compared right after startLogging without waitFor, so both values must
 * already be cached when that call returns.
 */
package com.minevel

import com.minevel.aideal.PageType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs on the uiTest variant of the library (see the pom's uitest executions). */
@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
class UiTestBuildTest : SdkTest() {

    @Test
    fun aUiTestBuildReadsConfigAndCampaignFromTheAppsAssets() {
        val aiDeal = AiDeal.getInstance()
        aiDeal.configure(RuntimeEnvironment.getApplication(), "uitest-apikey")
        val page = activity().get()

        aiDeal.startLogging(page, page(PageType.TOP))

        for ((key, file) in listOf("aiDealConfig" to "config.json", "aiDealCampaign" to "campaign.json")) {
            // Each asset line is trimmed and the lines are joined, giving the compact text the
            // cache is expected to hold.
            val asset = page.assets.open(file).bufferedReader().readLines().joinToString("") { it.trim() }
            assertEquals(asset, aiDeal.cacheStorage.getString(key))
        }
        aiDeal.stopLogging(page)
    }
}
