/*
 * Plain unit checks, without SdkTest's fresh-SDK reset. They cover campaign template state rules,
 * CacheStorage's handling of expired entries and unknown state text, and how PageType is parsed
 * from and written to text.
 */
package com.minevel

import com.minevel.aideal.CacheStorage
import com.minevel.aideal.CampaignState
import com.minevel.aideal.PageType
import com.minevel.aideal.model.OneStepTemplate
import com.minevel.aideal.model.StandardTemplate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun aStateOutsideTheTemplateMovesOnInsteadOfLoopingForever() {
        for (template in listOf(OneStepTemplate(), StandardTemplate())) {
            var newState: CampaignState? = null
            // getNewState runs on a daemon thread joined for at most 5 s. If it never returns,
            // newState stays null and the assertion fails instead of hanging the run, and the
            // stuck thread does not keep the JVM alive.
            Thread { newState = template.getNewState(CampaignState.UNKNOWN, arrayListOf(PageType.TOP)) }
                .apply { isDaemon = true; start(); join(5_000) }
            assertEquals(CampaignState.DISABLED, newState)
        }
        val standard = StandardTemplate()
        // For the standard template, an OFFER seen on a cart page returns to FIRST_PRESENT, and a
        // PRESENT on a conversion page ends the campaign.
        assertEquals(CampaignState.FIRST_PRESENT, standard.getNewState(CampaignState.OFFER, arrayListOf(PageType.CART)))
        assertEquals(CampaignState.DISABLED, standard.getNewState(CampaignState.PRESENT, arrayListOf(PageType.CONVERSION)))
    }

    @Test
    fun expiredAndUnknownCacheEntriesReadAsAbsentOrUnknown() {
        val cache = CacheStorage(RuntimeEnvironment.getApplication())
        // With -1 as the third argument the entry is already expired when read, so it reads as
        // absent.
        cache.put("aiDealSid", "old", -1)
        assertNull(cache.getString("aiDealSid"))
        // Text matching no CampaignState reads back through the state property as UNKNOWN rather
        // than failing.
        cache.put("aiDealCampaignState", "no_such_state")
        assertEquals(CampaignState.UNKNOWN, cache.state)
        cache.state = CampaignState.FIRST_OFFER
        assertEquals(CampaignState.FIRST_OFFER, cache.state)
    }

    @Test
    fun pageTypesReadFromTextMatchTheBuiltInOnesElseBecomeCustom() {
        assertEquals(PageType.DETAIL_SEARCH, PageType.fromString("detail_search"))
        assertEquals(PageType.CUSTOM("sale"), PageType.fromString("sale"))
        assertEquals("cart_form", PageType.CART_FORM.toString())
        assertTrue(PageType.CUSTOM("sale") in setOf(PageType.fromString("sale"), PageType.fromString("outlet")))
    }
}
