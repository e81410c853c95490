/*
 * Puts campaign 101 on screen with the coupon SUMMER'S10. The modal must receive the code through
 * a javascript: URL. The page's copy call must put the code on the clipboard and show a toast.
 * Closing from the page must send no aideal_offer_tapped broadcast.
 */
package com.minevel

import android.content.ClipboardManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
class CouponTest : SdkTest() {

    @Test
    fun theCouponIsInjectedAndThePagesCopyTapPutsItOnTheClipboard() {
        val (page, layout) = campaignOnScreen(101, "SUMMER'S10")
        val modal = modalOf(layout)
        // The apostrophe arrives escaped, so it cannot end the single-quoted JavaScript string
        // early.
        assertEquals("javascript: window.AiDeal.injectCouponCode('SUMMER\\'S10')", shadowOf(modal).lastLoadedUrl)

        modal.copyCode() // the page's copy tap, through window.AiDeal
        idle()

        val clipboard = page.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("SUMMER'S10", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Coupon Copied to Clipboard", ShadowToast.getTextOfLatestToast())

        // A standard campaign's close from the page tells no one of an offer tap.
        modal.close()
        idle()
        val broadcasts = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        assertTrue(broadcasts.none { it.action == "aideal_offer_tapped" })
    }
}
