/*
 * Holds campaign display settings with a default for every field, so constructing Variables
 * without arguments gives a complete object; keys are snake_case via @JsonName, and the badge
 * position goes through BadgePositionOverrideSerializer.
 */
package com.minevel.aideal.model

import com.minevel.aideal.BadgePositionOverride
import com.minevel.common.json.CustomSerializer
import com.minevel.common.json.JsonName

/**
 * The limit is stored as a String, so its default is the text "120"; both page-type fields default
 * to empty strings.
 */
internal data class Variables(
    @JsonName(name = "badge_icon_url") val badgeIconUrl: String = "https://cdn.example/assets/campaigns/coupon/icons/bell.png",
    @JsonName(name = "badge_position") @CustomSerializer(BadgePositionOverrideSerializer::class) val badgePosition: BadgePositionOverride = BadgePositionOverride.fromString("left_bottom"),
    @JsonName(name = "base_color") val baseColor: String = "#ff4646",
    @JsonName(name = "countdown_lang") val countdownLang: String = "universal",
    @JsonName(name = "enables_timer") val enablesTimer: Boolean = true,
    val limit: String = 120L.toString(),
    val notice: String = "NOTICE",
    @JsonName(name = "present_pagetype") val presentPagetype: String = "",
    @JsonName(name = "ignore_pagetypes") val ignorePagetypes: String= ""
)
