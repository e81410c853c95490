/*
 * Puts a one-step campaign for element 102 on screen and follows a tap on its offer. Closing the
 * modal through the page's script broadcasts "aideal_offer_tapped" with the element id and moves
 * the state to OFFER, with the badge countdown showing. Logging OFFER_TAPPED afterwards ends the
 * campaign and hides both the badge and the modal.
 */
package com.minevel

import android.view.View
import com.minevel.aideal.CampaignState
import com.minevel.aideal.CustomAction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
class OfferTappedTest : SdkTest() {

    @Test
    fun aOneStepCampaignsCloseBroadcastsTheTapAndLoggingItEndsTheCampaign() {
        val (_, layout) = campaignOnScreen(102)

        modalOf(layout).close() // the page's close, through window.AiDeal
        // Lets the work posted by the close run on the main looper before the broadcast and views
        // are checked.
        idle()

        val tap = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
            .single { it.action == "aideal_offer_tapped" }
        assertEquals(102, tap.getIntExtra("element_id", 0))
        assertEquals(CampaignState.OFFER, state())
        assertEquals(View.VISIBLE, layout.badgeIconVisibility())
        assertEquals("29 min", badgeOf(layout).text.text) // countdown_lang english, limit 30

        // This is the app's own report of the tap, and it alone moves OFFER to DISABLED.
        AiDeal.getInstance().log(CustomAction.OFFER_TAPPED)

        assertEquals(CampaignState.DISABLED, state())
        assertEquals(View.GONE, layout.badgeIconVisibility())
        assertEquals(View.GONE, layout.modalVisibility())
    }
}
