/*
 * Defines the two-stage flow: every read rewires the shared cart transitions, then lists the
 * states that CampaignStateTemplate.getNewState may stop on.
 */
package com.minevel.aideal.model

import com.minevel.aideal.CampaignState

internal class StandardTemplate : CampaignStateTemplate() {
    /**
     * These assignments change the shared CampaignState values; READY stays put on a cart page and
     * offers move to FIRST_PRESENT.
     */
    override fun setupStateSet(): Set<CampaignState> {
        CampaignState.READY
            .apply {
                // Assigning READY to itself undoes OneStepTemplate's FIRST_OFFER value, since both
                // templates write the same shared fields.
                whenCart = CampaignState.READY
            }
        CampaignState.FIRST_OFFER
            .apply {
                whenCart = CampaignState.FIRST_PRESENT
                whenCartForm = CampaignState.FIRST_PRESENT
            }
        CampaignState.OFFER
            .apply {
                whenCart = CampaignState.FIRST_PRESENT
                whenCartForm = CampaignState.FIRST_PRESENT
            }
        // getNewState keeps stepping until it reaches a listed state, so the present states must
        // be listed for offers to stop at FIRST_PRESENT.
        return setOf(
            CampaignState.DEFAULT,
            CampaignState.READY,
            CampaignState.FIRST_OFFER,
            CampaignState.OFFER,
            CampaignState.FIRST_PRESENT,
            CampaignState.PRESENT,
            CampaignState.DISABLED
        )
    }
}
