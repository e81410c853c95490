/*
 * Reads one campaign's cached attributes, config and content from CacheStorage. It exposes what
 * the display logic needs: the persisted state, the state template, silenced page types, offer
 * timing and the HTML to render. load takes the element id from the attributes and uses it to look
 * up the config and the campaign. Control-group membership combines a per-device random bucket,
 * cached once, with a shuffle seeded by the campaign id, so the result stays the same for a given
 * device and campaign.
 */
package com.minevel.aideal.model

import android.annotation.SuppressLint
import android.util.Log
import com.minevel.aideal.CacheStorage
import com.minevel.aideal.CampaignState
import com.minevel.aideal.PageType
import java.security.SecureRandom
import java.util.LinkedList
import org.json.JSONException
import org.json.JSONObject

/**
 * Most properties re-read these JSON objects on every access, but isControl and
 * silencedPageTypeSet are computed only once per instance.
 */
internal open class CampaignData(
    val cacheStorage: CacheStorage,
    val attributes: JSONObject,
    val config: JSONObject,
    val campaign: JSONObject
) {

    val elementId
        get() = attributes.getInt("element_id")

    private val campaignId: Int?
        get() = if (config.isNull("campaign_id")) null else config.getInt("campaign_id")

    private val campaignControlPercent: Int?
        get() =
            if (config.isNull("campaign_control_percent")) null
            else config.getInt("campaign_control_percent")

    @ExperimentalUnsignedTypes
    val isControl: Boolean by lazy {
        isControlGroup()
    }

    val silencedPageTypeSet: Set<PageType> by lazy {
        setupSilencedPageSet()
    }

    /**
     * The state lives in cacheStorage, so it outlives this object and is shared by any
     * CampaignData built on the same storage.
     */
    var currentState: CampaignState
        get() = cacheStorage.state
        set(newState) {
            cacheStorage.state = newState
        }

    /**
     * A new template object is built on each read, and a missing or unrecognised template_type
     * gives null.
     */
    val stateTemplate: CampaignStateTemplate?
        get() {
            if (config.isNull("template_type")) return null
            return when (TemplateType.fromString(config.getString("template_type"))) {
                TemplateType.STANDARD -> StandardTemplate()
                TemplateType.ONE_STEP -> OneStepTemplate()
                TemplateType.UNKNOWN -> null
            }
        }

    private fun setupSilencedPageSet(): Set<PageType> {
        val variables = config.optJSONObject("variables") ?: JSONObject()
        val ignorePageTypesString =
            try {
                variables.getString("ignore_pagetypes")
            } catch (e: JSONException) {
                ""
            }

        // Each name is trimmed, so "a, b" and "a,b" give the same set. A missing key still splits
        // into one empty token, which is mapped as well.
        return ignorePageTypesString.split(",").map {
            PageType.fromString(it.trim())
        }.toSet()
    }

    @ExperimentalUnsignedTypes
    private fun isControlGroup(): Boolean {
        val campaignId = this.campaignId
        val controlPercent = this.campaignControlPercent
        if (campaignId == null || controlPercent == null) return false
        // The number is drawn once and cached under aiDealAppRdNum, so later instances and other
        // campaigns reuse the same 0..99 bucket.
        val randomNumber =
            cacheStorage.getInt("aiDealAppRdNum") ?: getRandomNumber().also {
                cacheStorage.put(
                    "aiDealAppRdNum",
                    it,
                    31536000
                )
            }
        return calculateIsControl(campaignId, controlPercent, randomNumber)
    }

    @SuppressLint("TrulyRandom")
    private fun getRandomNumber(): Int =
        SecureRandom().nextInt(100)

    // Picks controlPercent of the 100 buckets with a generator seeded by the campaign id;
    // the user is in the control group when their bucket was picked.
    @ExperimentalUnsignedTypes
    internal fun calculateIsControl(campaignId: Int, controlPercent: Int, randomNumber: Int):
            Boolean {
        // A UInt widened to Long is never negative, so gen % buckets.size is always a valid index.
        // push adds to the front, so buckets runs from 99 down to 0. With controlPercent 0 nothing
        // is picked and the result is false. With 10, ten distinct buckets are removed, so 10 of
        // the 100 possible random numbers mean control.
        var gen: Long = xorShift32Generator(campaignId).toLong()
        val pickedBuckets = LinkedList<Int>()
        val buckets = LinkedList<Int>()
        for (i in (0 until 100)) buckets.push(i)
        for (i in (0 until controlPercent)) {
            val index = (gen % buckets.size).toInt()
            pickedBuckets.push(buckets[index])
            buckets.removeAt(index)
            // toInt restores the 32-bit pattern, so the sequence is fixed for each campaign id.
            gen = xorShift32Generator(gen.toInt()).toLong()
        }
        return pickedBuckets.contains(randomNumber)
    }

    @ExperimentalUnsignedTypes
    private fun xorShift32Generator(input: Int): UInt {
        var result = input
        result = result xor (result shl 13) // 13,17,5
        result = result xor (result shr 17)
        result = result xor (result shl 5)
        return result.toUInt()
    }

    var offerEndTime: Long
        get() = cacheStorage.getLong("aiDealOfferEndTime") ?: 0L
        set(value) {
            cacheStorage.put("aiDealOfferEndTime", value)
        }

    /**
     * A non-zero assigned value takes priority. Otherwise variables.limit, in minutes, is
     * converted to milliseconds: 30 gives 1,800,000, and the default 120 gives 7,200,000.
     */
    var offerCountDownTime: Long = 0L
        get() {
            if (field != 0L) return field
            return try {
                val variables = config.optJSONObject("variables") ?: JSONObject()
                val limit = variables.optLong("limit", 120L)
                limit * 60 * 1000L
            } catch (e: JSONException) {
                120 * 60 * 1000L
            }
        }

    /**
     * Rebuilt on every read from the campaign css and the view for the current cached state.
     */
    val html: String
        get() = """
                <!DOCTYPE html>
                <html>
                <head>
                <title></title>
                <style>
                ${campaign["css"]}
                </style>
                </head>
                <body>
                <div id="zc-plugincontainer">
                ${getWebContentByState(currentState)}
                </div>
                </body>
                </html>
                """.trimIndent()

    /**
     * The two offer states share one view and the two present states share another. Other states
     * leave the container empty. The casts throw if views or an entry is absent or of another
     * type.
     */
    private fun getWebContentByState(state: CampaignState) =
        when (state) {
            CampaignState.FIRST_OFFER, CampaignState.OFFER -> {
                val views = campaign["views"] as JSONObject
                views["offer"] as String
            }
            CampaignState.FIRST_PRESENT, CampaignState.PRESENT -> {
                val views = campaign["views"] as JSONObject
                views["present"] as String
            }
            else -> ""
        }

    companion object {

        fun load(
            cacheStorage: CacheStorage
        ): CampaignData? {
            // Order matters because config and campaign are keyed by the element id; the first
            // missing piece returns null.
            val attributes = getCurrentCampaignAttribute(cacheStorage) ?: return null
            val elementId = attributes.getInt("element_id")
            val config = getConfigById(cacheStorage, elementId) ?: return null
            val campaign = getCampaignById(cacheStorage, elementId) ?: return null
            return CampaignData(cacheStorage, attributes, config, campaign)
        }

        private fun getCurrentCampaignAttribute(cacheStorage: CacheStorage): JSONObject? {
            // An absent entry becomes an empty string, which JSONObject fails to parse, so it ends
            // in the catch and yields null.
            val campaignAttributes = cacheStorage.getString("aiDealCampaignAttributes") ?: ""
            val attributeJSON =
                try {
                    JSONObject(campaignAttributes)
                } catch (e: Exception) {
                    Log.d("CampaignData", "No Attributes Cache")
                    null
                }
            return attributeJSON
        }

        private fun getConfigById(cacheStorage: CacheStorage, elementId: Int): JSONObject? {
            val configCache = cacheStorage.getString("aiDealConfig") ?: ""
            if (configCache.isEmpty()) {
                Log.d("CampaignData", "No Config Cache")
                return null
            }
            return try {
                val configs = JSONObject(configCache)
                // The config sits under campaignObjectsByElementId, keyed by the element id as a
                // string.
                val campaignObjects = configs.getJSONObject("campaignObjectsByElementId")
                campaignObjects.getJSONObject(elementId.toString())
            } catch (e: Exception) {
                Log.d("CampaignData", "No Config Cache for $elementId")
                null
            }
        }

        private fun getCampaignById(cacheStorage: CacheStorage, elementId: Int): JSONObject? {
            val campaignCache = cacheStorage.getString("aiDealCampaign") ?: ""
            if (campaignCache.isEmpty()) {
                Log.d("CampaignData", "No Campaigns Cache")
                return null
            }
            return try {
                val campaigns = JSONObject(campaignCache)
                campaigns.getJSONObject(elementId.toString())
            } catch (e: Exception) {
                Log.d("CampaignData", "No Campaigns Cache for $elementId")
                null
            }
        }
    }
}
