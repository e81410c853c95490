/*
 * setOfferCountDownTime(1) must end the campaign about a second after the close, leaving it
 * DISABLED with the badge hidden. A campaign without variables counts down two hours. With
 * enables_timer false, the next page's badge shows GIFT instead of a time. BadgeIcon formats the
 * remaining time by ConfigLang.
 */
package com.minevel

import android.os.Looper
import android.view.View
import com.minevel.aideal.CampaignState
import com.minevel.aideal.ConfigLang
import com.minevel.aideal.PageType
import com.minevel.aideal.view.BadgeIcon
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
class CountdownTest : SdkTest() {

    @Test
    fun theSetCountdownRunsOutThenTheCampaignIsDisabledAndHidden() {
        val (_, layout) = campaignOnScreen(101)
        AiDeal.getInstance().setOfferCountDownTime(1)

        closeButtonOf(layout).performClick()
        idle()
        assertEquals("00:00", badgeOf(layout).text.text)
        assertEquals(View.VISIBLE, layout.badgeIconVisibility())

        // The real sleep moves the wall clock past the one-second end. idleFor then runs a second
        // of the main looper's timed work so the expiry is seen.
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertEquals(CampaignState.DISABLED, state())
        assertEquals(View.GONE, layout.badgeIconVisibility())
    }

    @Test
    fun aCampaignWithoutVariablesShowsAndCountsDownTheDefaultTwoHours() {
        val (_, layout) = campaignOnScreen(101) { it.remove("variables") }

        closeButtonOf(layout).performClick()
        idle()

        assertEquals(CampaignState.OFFER, state())
        // Two hours, less the few seconds already run, so the badge reads 01:59:5x with an hours
        // field.
        assertTrue(badgeOf(layout).text.text.matches(Regex("01:59:5\\d")))
    }

    @Test
    fun withTheTimerOffTheOfferBadgeShowsTheNoticeOnTheNextPage() {
        val (top, layout) = campaignOnScreen(101) { it.getJSONObject("variables").put("enables_timer", false) }
        closeButtonOf(layout).performClick()
        idle()
        val aiDeal = AiDeal.getInstance()
        aiDeal.stopLogging(top)

        val item = activity().get()
        aiDeal.startLogging(item, page(PageType.ITEM))

        assertEquals(CampaignState.OFFER, state())
        assertEquals(View.VISIBLE, layoutOf(item)!!.badgeIconVisibility())
        assertEquals("GIFT", badgeOf(layoutOf(item)!!).text.text)
        aiDeal.stopLogging(item)
    }

    @Test
    fun theBadgeTextFollowsTheCountdownLanguage() {
        val page = activity().get()
        fun text(lang: ConfigLang, millis: Long) =
            BadgeIcon(page, null, null, "https://cdn.example/icon.png", lang).apply { updateCountdown(millis) }.text.text

        // 3,725,000 ms is 1 h 2 min 5 s, so UNIVERSAL shows 01:02:05. 3,599,000 ms is under an
        // hour and drops the hours to 59:59. English and Japanese show whole minutes (62) for the
        // same time, and seconds alone at 45,000 ms.
        assertEquals("01:02:05", text(ConfigLang.UNIVERSAL, 3_725_000))
        assertEquals("59:59", text(ConfigLang.UNIVERSAL, 3_599_000))
        assertEquals("62 min", text(ConfigLang.ENGLISH, 3_725_000))
        assertEquals("45 sec", text(ConfigLang.ENGLISH, 45_000))
        assertEquals("残り62分", text(ConfigLang.JAPANESE, 3_725_000))
        assertEquals("残り45秒", text(ConfigLang.JAPANESE, 45_000))
    }
}
