/*
 * Puts campaign 101 on screen and closes its offer so the badge shows. It then drives the SDK
 * configuration: allowsBadgeDisplay switches the badge between GONE and VISIBLE, corner overrides
 * place it inside a 10 dp margin, and explicit coordinates and a reset move it.
 */
package com.minevel

import android.content.res.Resources
import android.view.View
import com.minevel.aideal.BadgePositionOverride
import com.minevel.aideal.ext.dpToPx
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
class BadgeConfigurationTest : SdkTest() {

    @Test
    fun theConfigurationHidesShowsAndMovesTheBadge() {
        val (_, layout) = campaignOnScreen(101)
        closeButtonOf(layout).performClick()
        idle()
        val badge = badgeOf(layout)
        val configuration = AiDeal.getInstance().configuration
        val screen = Resources.getSystem().displayMetrics
        val margin = 10.dpToPx().toFloat()
        // The bottom corners sit 180 dp above the screen's bottom edge. The right corners leave a
        // 10 dp gap after the badge's right edge. For example, a 320 px screen and a 100 px badge
        // at density 1 give x = 320 − 100 − 10 = 210.
        val bottom = (screen.heightPixels - 180.dpToPx()).toFloat()
        val right = screen.widthPixels - badge.width - margin

        configuration.allowsBadgeDisplay = false
        assertEquals(View.GONE, layout.badgeIconVisibility())
        configuration.allowsBadgeDisplay = true
        assertEquals(View.VISIBLE, layout.badgeIconVisibility())

        configuration.badgePositionOverride(BadgePositionOverride.TopRight)
        assertEquals(right to margin, badge.x to badge.y)
        configuration.badgePositionOverride(BadgePositionOverride.BottomRight)
        assertEquals(right to bottom, badge.x to badge.y)
        configuration.badgePositionOverride(BadgePositionOverride.BottomLeft)
        assertEquals(margin to bottom, badge.x to badge.y)
        configuration.setBadgePosition(40f, 300f)
        assertEquals(40f to 300f, badge.x to badge.y)
        configuration.setBadgePosition(-1f, 120f) // a negative coordinate keeps the current one
        assertEquals(40f to 120f, badge.x to badge.y)
        // A reset returns the badge to the point BottomLeft gave: margin, bottom.
        configuration.resetBadgePosition()
        assertEquals(margin to bottom, badge.x to badge.y)
    }
}
