/*
 * Campaign identifiers with an optional coupon code and control flag, received and saved over the
 * socket.
 */
package com.minevel.aideal.model

import com.minevel.common.json.JsonName

data class CampaignAttributes(
    @JsonName("element_id")
    val elementId: Int,

    @JsonName("campaign_id")
    val campaignId: Int,

    @JsonName("coupon_code")
    val couponCode: String? = null,

    @JsonName("is_control")
    var isControl: Boolean? = null
)
