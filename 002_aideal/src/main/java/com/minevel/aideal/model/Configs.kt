/*
 * Deserialized cached config, mapping element id strings to campaign configs.
 */
package com.minevel.aideal.model

internal data class Configs(
  val apikey: String,
  val campaignObjectsByElementId: Map<String, CampaignConfig>
)
