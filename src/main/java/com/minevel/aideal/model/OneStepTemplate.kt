/*
 * Defines the one-step flow: it wires cart transitions so READY goes to FIRST_OFFER and then
 * OFFER, and its allowed set omits the present states.
 */
package com.minevel.aideal.model

import com.minevel.aideal.CampaignState

internal class OneStepTemplate : CampaignStateTemplate() {
    override fun setupStateSet(): Set<CampaignState> {
        // Enum constants are singletons, so these assignments affect every user of CampaignState
        // and are re-run on each stateFlowSet read.
        CampaignState.READY
            .apply {
                whenCart = CampaignState.FIRST_OFFER
            }
        CampaignState.FIRST_OFFER
            .apply {
                whenCart = CampaignState.OFFER
                whenCartForm = CampaignState.OFFER
            }
        CampaignState.OFFER
            .apply {
                whenCart = CampaignState.OFFER
                whenCartForm = CampaignState.OFFER
            }
        return setOf(
            CampaignState.DEFAULT,
            CampaignState.READY,
            CampaignState.FIRST_OFFER,
            CampaignState.OFFER,
            CampaignState.DISABLED
        )
    }
}
