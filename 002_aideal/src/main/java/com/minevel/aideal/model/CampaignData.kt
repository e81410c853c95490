/*
 * Assembles the current campaign from three cached JSON strings and exposes values derived from
 * them. The companion load reads the attributes first, then uses their element id to pick the
 * matching config and creative, returning null if any of the three is missing or fails to parse.
 * Offer end time and campaign state are read from and written to the CacheStorage on every access
 * rather than kept in the object. Control-group membership compares a per-device random number,
 * cached once, against buckets chosen deterministically from the campaign id.
 */
package com.minevel.aideal.model

import android.annotation.SuppressLint
import android.util.Log
import com.minevel.aideal.CacheStorage
import com.minevel.aideal.CampaignState
import com.minevel.aideal.PageType
import com.minevel.common.json.deserialization.deserialize
import java.io.StringReader
import java.security.SecureRandom
import java.util.LinkedList
import kotlin.ExperimentalUnsignedTypes
import org.json.JSONException
import org.json.JSONObject

open class CampaignData(
  val cacheStorage: CacheStorage,
  val attributes: CampaignAttributes,
  val campaignConfig: CampaignConfig,
  val campaignCreative: CampaignCreative
)
{
  val elementId: Int
    get() = attributes.elementId

  @ExperimentalUnsignedTypes
  val isControl: Boolean by lazy { isControlGroup() }

  val silencedPageTypeSet: Set<PageType> by lazy { setupSilencedPageSet() }

  var offerCountDownTime = 0L
    get() {
      return if (field != 0L)
        field
      else {
        try {
          campaignConfig.variables.limit.toLong() * 60 * 1000L
        } catch (e: JSONException) {
          // Used when reading the limit throws JSONException; equals 7,200,000 ms.
          120L * 60L * 1000L // by default is 120 mins
        }

      }
    }

  var offerEndTime = 0L
    get() = cacheStorage.getLong("aiDealOfferEndTime") ?: 0L
    set(value) {
      cacheStorage.put("aiDealOfferEndTime", value)
    }

  val stateTemplate: CampaignStateTemplate?
    get() = when(campaignConfig.templateType)
    {
      TemplateType.STANDARD -> StandardTemplate()
      TemplateType.ONE_STEP -> OneStepTemplate()
      TemplateType.UNKNOWN -> null
    }

  val html
    get() = """
                <!DOCTYPE html>
                <html>
                <head>
                <title></title>
                <style>
                ${campaignCreative.css}
                </style>
                </head>
                <body>
                <div id="zc-plugincontainer">
                ${getWebContentByState(currentState)}
                </div>
                </body>
                </html>""".trimIndent()

  var currentState: CampaignState
    get() = cacheStorage.getState()
    set(newState) = cacheStorage.setState(newState)

  private fun setupSilencedPageSet(): Set<PageType>
  {
    // Entries are trimmed before lookup, and toSet collapses repeated names into one entry; being
    // lazy, this runs once per instance.
    return campaignConfig.variables.ignorePagetypes
      .split(",")
      .map { PageType.fromString(it.trim()) }
      .toSet()
  }

  @ExperimentalUnsignedTypes
  private fun isControlGroup(): Boolean
  {
    // Zero percent short-circuits, so no random number is drawn or cached.
    if (campaignConfig.campaignControlPercent == 0)
      return false

    // The first draw in the range 0..99 is stored, so later calls and new instances reuse the same
    // number and keep the same group decision.
    val randomNumber = cacheStorage.getInt("aiDealAppRdNum") ?: getRandomNumber().also {
      cacheStorage.put("aiDealAppRdNum", it, 31536000)
    }

    return calculateIsControl(
      campaignConfig.campaignId,
      campaignConfig.campaignControlPercent,
      randomNumber
    )
  }

  @SuppressLint("TrulyRandom")
  private fun getRandomNumber(): Int
  {
    return SecureRandom().nextInt(100)
  }

  // Picks controlPercent of the numbers 0..99 in a sequence seeded by the campaign id
  // and checks whether randomNumber is one of them.
  @ExperimentalUnsignedTypes
  internal fun calculateIsControl(
    campaignId: Int,
    controlPercent: Int,
    randomNumber: Int
  ): Boolean
  {
    val seed = xorShift32Generator(campaignId)
    // Masking to 0xFFFFFFFF keeps gen a non-negative unsigned 32-bit value, so the modulo index is
    // never negative.
    var gen = seed.toLong() and 0xFFFFFFFFL
    val pickedBuckets = LinkedList<Int>()
    val buckets = LinkedList<Int>()

    for (i in 0 until 100)
    {
      // push inserts at the front, so the list runs 99 down to 0 and index k holds 99 - k.
      buckets.push(i)
    }

    // Each pass removes the chosen value, so the picks are distinct; with campaignId 0 every
    // xorshift output stays 0, index 0 is taken each time and 30 percent yields 99 down to 70.
    for (i in 0 until controlPercent)
    {
      val index = (gen % buckets.size.toLong()).toInt()
      pickedBuckets.push(buckets[index])
      buckets.removeAt(index)
      gen = xorShift32Generator(gen.toInt()).toLong() and 0xFFFFFFFFL
    }

    // For a given campaign, exactly controlPercent of the 100 possible random numbers return true.
    return pickedBuckets.contains(randomNumber)
  }

  @ExperimentalUnsignedTypes
  private fun xorShift32Generator(input: Int): UInt
  {
    // shl and shr on Int are 32-bit and shr is arithmetic, copying the sign bit; toUInt
    // reinterprets the bits unchanged.
    var result = input
    result = result xor (result shl 13)
    result = result xor (result shr 17)
    result = result xor (result shl 5)
    return result.toUInt()
  }

  private fun getWebContentByState(state: CampaignState): String
  {
    var webContent = ""
    // States other than the offer and present pairs produce an empty body.
    if (state == CampaignState.FIRST_OFFER || state == CampaignState.OFFER)
    {
      webContent = campaignCreative.views.offer
    } else if (state == CampaignState.FIRST_PRESENT || state == CampaignState.PRESENT)
    {
      webContent = campaignCreative.views.present ?: ""
    }

    return webContent
  }

  companion object
  {
    fun load(cacheStorage: CacheStorage): CampaignData?
    {
      // Order matters: the attributes supply the element id used by the other two lookups.
      val attributes = getCurrentCampaignAttribute(cacheStorage) ?: return null
      val config = getConfigById(cacheStorage, attributes.elementId) ?: return null
      val campaign = getCampaignById(cacheStorage, attributes.elementId) ?: return null

      return CampaignData(cacheStorage, attributes, config, campaign)
    }

    private fun getCurrentCampaignAttribute(cacheStorage: CacheStorage): CampaignAttributes?
    {
      // A missing entry and an empty one are treated alike and yield null.
      val campaignAttributes = cacheStorage.getString("aiDealCampaignAttributes") ?: ""

      if (campaignAttributes.isEmpty())
      {
        Log.d("CampaignData", "No Attributes cache")
        return null
      }

      return try
      {
        deserialize(StringReader(campaignAttributes), CampaignAttributes::class)
      }
      catch (e: Exception)
      {
        Log.d("CampaignData", e.message.toString())
        null
      }
    }

    private fun getConfigById(cacheStorage: CacheStorage, elementId: Int): CampaignConfig?
    {
      val configCache = cacheStorage.getString("aiDealConfig") ?: ""

      if (configCache.isEmpty())
      {
        Log.d("CampaignData", "No Config Cache")
        return null
      }

      return try
      {
        val configs = deserialize(StringReader(configCache), Configs::class)
        // Config map keys are element ids as strings; an unknown id returns null without throwing.
        configs.campaignObjectsByElementId[elementId.toString()]
      }
      catch (e: Exception)
      {
        Log.d("CampaignData", e.message.toString())
        null
      }
    }

    private fun getCampaignById(cacheStorage: CacheStorage, elementId: Int): CampaignCreative?
    {
      val campaignCache = cacheStorage.getString("aiDealCampaign") ?: ""

      if (campaignCache.isEmpty())
      {
        Log.d("CampaignData", "No Campaigns Cache")
        return null
      }

      return try
      {
        // getJSONObject throws when no entry exists for the id, which the catch turns into null
        // after logging.
        deserialize(
          StringReader(JSONObject(campaignCache).getJSONObject("$elementId").toString()),
          CampaignCreative::class
        )
      }
      catch (e: Exception)
      {
        Log.d("CampaignData", "No Campaigns Cache for $elementId")
        null
      }
    }
  }
}
