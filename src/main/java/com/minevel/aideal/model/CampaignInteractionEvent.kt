/*
 * Event reported when a user interacts with a campaign element, identified by campaign and element
 * ids.
 */
package com.minevel.aideal.model

import com.minevel.common.json.JsonName

internal data class CampaignInteractionEvent(
    @JsonName("campaign_id")
    val campaignId: Int,
    @JsonName("element_id")
    val elementId: Int,
    @JsonName("name")
    val eventName: String
) {
    /**
     * Each constant carries the lowercase event string that goes into eventName.
     */
    enum class Name(val event: String) {
        SHOW_OFFER_VIEW("show_offerview"),
        SHOW_PRESENT_VIEW("show_presentview"),
        CLICK_FILTER("click_filter"),
        CLICK_CLOSE("click_close"),
        CLICK_BADGE("click_badge"),
        TIME_OUT("timeout")
    }
}
