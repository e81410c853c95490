/*
 * Applies page-type transitions repeatedly until the state reaches one the concrete template
 * allows, so any states outside its set are passed through.
 */
package com.minevel.aideal.model

import com.minevel.aideal.CampaignState
import com.minevel.aideal.PageType

internal abstract class CampaignStateTemplate {
    abstract fun setupStateSet(): Set<CampaignState>
    private val stateFlowSet: Set<CampaignState>
        get() = setupStateSet()
    fun getNewState(currentState: CampaignState, pageTypes: ArrayList<PageType>): CampaignState {
        var newState = currentState.changeState(pageTypes)
        while (!stateFlowSet.contains(newState)) {
            newState = newState.changeState(pageTypes)
        }
        return newState
    }
}
