/*
 * Styling for a campaign: CSS text plus views, both empty by default.
 */
package com.minevel.aideal.model

internal data class CampaignCreative(
    val css: String = "",

    val views: Views = Views()
)
