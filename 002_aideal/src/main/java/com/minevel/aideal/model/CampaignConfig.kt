/*
 * Campaign settings read from snake_case JSON keys; the Kotlin defaults give a control percent of
 * 0 and the STANDARD template type.
 */
package com.minevel.aideal.model

import com.minevel.common.json.CustomSerializer
import com.minevel.common.json.JsonName

data class CampaignConfig(
    @JsonName("campaign_control_percent")
    val campaignControlPercent: Int = 0,

    @JsonName("campaign_id")
    val campaignId: Int,

    @JsonName("element_id")
    val elementId: Int,

    @CustomSerializer(TemplateTypeSerializer::class)
    @JsonName("template_type")
    val templateType: TemplateType = TemplateType.STANDARD,

    val variables: Variables
)
