/*
 * Follows a campaign through its states. The first test sees FIRST_OFFER, a modal hidden until its
 * page finishes, and save_campaign for element 101. After the close it sees OFFER with a running
 * badge and badge visibility set by page type. On a cart page it sees FIRST_PRESENT, then PRESENT,
 * and on a conversion page DISABLED. The second test checks that a campaign received on a
 * conversion page leaves no cached attributes and the state at DEFAULT. The third checks that a
 * control-group campaign reaches FIRST_OFFER with no layout and sends is_control true.
 */
package com.minevel

import android.view.View
import com.minevel.aideal.CampaignState
import com.minevel.aideal.PageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
class CampaignDisplayTest : SdkTest() {

    @Test
    fun receivedCampaignShowsTheOfferThenTheBadgeAndFollowsThePages() {
        val aiDeal = AiDeal.getInstance()
        aiDeal.configure(RuntimeEnvironment.getApplication(), "demo-apikey")
        val top = activity()
        aiDeal.startLogging(top.get(), page(PageType.TOP))

        waitFor("the campaign from the server") { layoutOf(top.get()) != null }
        val offer = layoutOf(top.get())!!
        assertEquals(CampaignState.FIRST_OFFER, state())
        assertTrue(modalHtml(offer).contains("10% off for the next hour"))
        // The modal stays GONE until pageFinished reports that the WebView finished its page.
        assertEquals(View.GONE, offer.modalVisibility())
        pageFinished(offer)
        assertEquals(View.VISIBLE, offer.modalVisibility())
        assertEquals(View.VISIBLE, offer.closeBtnVisibility())
        waitFor("save_campaign") { serverEvents("save_campaign", uuid()).isNotEmpty() }
        val saved = serverEvents("save_campaign", uuid()).single().getJSONObject("data")
        assertEquals(101, saved.getInt("element_id"))
        assertEquals(false, saved.getBoolean("is_control"))

        closeButtonOf(offer).performClick()
        // The badge starts at 60:00 for the hour-long offer. Waiting for the text to change means
        // at least one tick has passed, so it reads 59:5x.
        waitFor("the countdown") { badgeOf(offer).text.text != "60:00" }
        assertEquals(View.GONE, offer.modalVisibility())
        assertEquals(View.VISIBLE, offer.badgeIconVisibility())
        assertEquals(CampaignState.OFFER, state())
        assertTrue(badgeOf(offer).text.text.matches(Regex("59:5\\d")))

        // The next plain page shows the badge; a silenced page (ignore_pagetypes) hides it.
        aiDeal.stopLogging(top.get())
        val item = activity()
        aiDeal.startLogging(item.get(), page(PageType.ITEM))
        assertEquals(View.VISIBLE, layoutOf(item.get())!!.badgeIconVisibility())
        // Calling startLogging again on the same activity with MYPAGE hides the badge but leaves
        // the campaign state untouched.
        aiDeal.startLogging(item.get(), page(PageType.MYPAGE))
        assertEquals(View.GONE, layoutOf(item.get())!!.badgeIconVisibility())
        assertEquals(CampaignState.OFFER, state())

        // A cart page shows the present; closed, the badge carries the notice.
        val cart = activity()
        aiDeal.startLogging(cart.get(), page(PageType.CART))
        val present = layoutOf(cart.get())!!
        assertEquals(CampaignState.FIRST_PRESENT, state())
        assertTrue(modalHtml(present).contains("Your coupon is ready at checkout"))
        pageFinished(present)
        // Tapping the layout itself closes the present and moves FIRST_PRESENT to PRESENT. The
        // badge then shows the GIFT notice instead of a countdown.
        present.performClick()
        assertEquals(CampaignState.PRESENT, state())
        assertEquals("GIFT", badgeOf(present).text.text)

        // A conversion page ends it.
        aiDeal.startLogging(cart.get(), page(PageType.CONVERSION))
        assertEquals(CampaignState.DISABLED, state())
        assertEquals(View.GONE, present.badgeIconVisibility())
        aiDeal.stopLogging(cart.get())
    }

    @Test
    fun campaignArrivingOnAConversionPageIsNotKept() {
        val aiDeal = AiDeal.getInstance()
        aiDeal.configure(RuntimeEnvironment.getApplication(), "demo-apikey")
        val conversion = activity().get()
        aiDeal.startLogging(conversion, page(PageType.CONVERSION))

        waitFor("the campaign's receipt") { serverEvents("campaign_receive", uuid()).isNotEmpty() }
        // Runs pending main-looper work so the received campaign has been handled before the cache
        // is read.
        idle()
        assertNull(aiDeal.cacheStorage.getString("aiDealCampaignAttributes"))
        assertEquals(CampaignState.DEFAULT, state())
        aiDeal.stopLogging(conversion)
    }

    @Test
    fun aUserInTheControlGroupNeverSeesTheCampaign() {
        val top = loggingPage()
        val aiDeal = AiDeal.getInstance()

        // Handed straight to onCampaignReceived instead of being fetched. For element 103 the
        // state still advances and save_campaign still goes out, but no layout is added.
        aiDeal.onCampaignReceived(org.json.JSONObject("""{"element_id":103,"campaign_id":5003}"""))
        waitFor("the first offer") { state() == CampaignState.FIRST_OFFER }

        assertNull(layoutOf(top))
        waitFor("save_campaign") { serverEvents("save_campaign", uuid()).isNotEmpty() }
        assertEquals(true, serverEvents("save_campaign", uuid()).single().getJSONObject("data").getBoolean("is_control"))
        aiDeal.stopLogging(top)
    }
}
