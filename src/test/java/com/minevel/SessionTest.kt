/*
 * Checks the session calls on a configured SDK. setSessionExtendTime rewrites the expireAt of the
 * usid, sid and campaign state entries, which are stored as JSON in the "aiDeal" preferences.
 * resetSessionState hides the modal, drops both session ids, sets the state to DEFAULT and keeps
 * the uuid, and clearAttributes removes the stored attributes. Two further tests cover a campaign
 * that arrives just before a page stops, and resetCampaignManager between pages.
 */
package com.minevel

import android.content.Context
import android.view.View
import com.minevel.aideal.CampaignState
import com.minevel.aideal.PageType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
class SessionTest : SdkTest() {

    @Test
    fun extendAndResetTheSessionAndClearTheAttributes() {
        val (_, layout) = campaignOnScreen(101)
        val aiDeal = AiDeal.getInstance()
        val cache = aiDeal.cacheStorage
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("aiDeal", Context.MODE_PRIVATE)

        // The argument is in seconds and expireAt in milliseconds, so 60 gives about 60 000. The
        // 55 000..60 000 window allows up to 5 s between writing and checking.
        aiDeal.setSessionExtendTime(60)
        for (key in listOf("aiDealUsid", "aiDealSid", "aiDealCampaignState")) {
            val expireAt = JSONObject(preferences.getString(key, null)!!).getLong("expireAt")
            assertTrue(expireAt - System.currentTimeMillis() in 55_000..60_000)
        }

        aiDeal.resetSessionState()
        assertEquals(View.GONE, layout.modalVisibility())
        assertNull(cache.getString("aiDealUsid"))
        assertNull(cache.getString("aiDealSid"))
        assertEquals(CampaignState.DEFAULT, state())
        // The uuid outlives a session reset; only the session ids are dropped.
        assertNotNull(uuid())

        aiDeal.clearAttributes()
        assertNull(cache.getString("aiDealCampaignAttributes"))
    }

    @Test
    fun aCampaignArrivingJustBeforeThePageStopsIsKeptForTheNextPage() {
        val top = loggingPage()
        val aiDeal = AiDeal.getInstance()

        // The campaign arrives while the page is current, but stopLogging runs before idle lets
        // the posted display happen. No layout is attached, and the campaign is kept as READY.
        aiDeal.onCampaignReceived(JSONObject().put("element_id", 101))
        aiDeal.stopLogging(top)
        idle()

        assertNull(layoutOf(top))
        assertEquals(CampaignState.READY, state())
    }

    @Test
    fun resetCampaignManagerForgetsTheVisitedConversionPage() {
        loggingPage(PageType.CONVERSION)
        val aiDeal = AiDeal.getInstance()

        // Called between the conversion page and the next page, so the comment below depends on
        // this call.
        aiDeal.resetCampaignManager()
        val top = activity().get()
        aiDeal.startLogging(top, page(PageType.TOP))
        aiDeal.onCampaignReceived(JSONObject().put("element_id", 101))

        // Had the manager kept the conversion page, the campaign would start disabled.
        waitFor("the first offer") { state() == CampaignState.FIRST_OFFER }
        aiDeal.stopLogging(top)
    }
}
