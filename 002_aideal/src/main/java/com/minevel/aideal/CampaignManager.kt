/*
 * Routes campaign events to one CampaignPlayer per elementId, built lazily from CampaignData
 * loaded from the cache storage. onCampaignReceived stores the campaign attributes and marks the
 * cache READY, then starts playback unless the page is a cart. The other calls forward to the
 * player for the cached data and do nothing when no data or state template exists. Pages recorded
 * through storeVisitedPage decide whether a newly built player starts DISABLED. Badge
 * configuration changes arrive through update.
 */
package com.minevel.aideal

import android.content.Context
import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.CampaignData
import com.minevel.common.json.serialization.serialize
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.Observer
import kotlin.ExperimentalUnsignedTypes

internal class CampaignManager(
    private val cacheStorage: CacheStorage,
    private val socket: SocketClient,
    private val campaignPlayers: HashMap<Int, CampaignPlayer>,
) : Observer {

    constructor(cacheStorage: CacheStorage, socket: SocketClient) : this(cacheStorage, socket, HashMap())

    private val pageVisitedHistory: MutableSet<PageType> by lazy { mutableSetOf<PageType>() }

    @ExperimentalUnsignedTypes
    fun onCampaignReceived(
        contextReference: WeakReference<Context>?,
        pageTypes: ArrayList<PageType>,
        attributes: CampaignAttributes
    ) {
        // Cart form and conversion pages never store a campaign. A campaign is only taken while
        // the cache state is DEFAULT, so a second call after READY is ignored.
        if (pageTypes.contains(PageType.CART_FORM) || pageTypes.contains(PageType.CONVERSION)) return
        if (cacheStorage.state != CampaignState.DEFAULT) return
        cacheStorage.put("aiDealCampaignAttributes", serialize(attributes))
        cacheStorage.state = CampaignState.READY
        // On a cart page the attributes are cached and READY is set, but playback does not start.
        // It also does not start if the context has been collected.
        if (pageTypes.contains(PageType.CART)) return
        val context = contextReference?.get() ?: return
        this.startCampaign(context, pageTypes)
    }

    @ExperimentalUnsignedTypes
    fun startCampaign(context: Context, pageTypes: ArrayList<PageType>) {
        ensureCampaignPlayer()?.start(context, pageTypes)
    }

    fun terminateCampaign(context: Context) {
        campaignPlayers.values.forEach { campaignPlayer ->
            campaignPlayer.terminateCampaign(context)
        }
    }

    fun cancelCountDownCoroutine(context: Context) {
        ensureCampaignPlayer()?.cancelCountDownCoroutine(context)
    }

    fun setOfferCountDownTime(second: Int) {
        // Seconds become milliseconds, so 30 gives 30000.
        ensureCampaignPlayer()?.offerCountDownTime = second * 1000L
    }

    fun hideAll(context: Context) {
        ensureCampaignPlayer()?.hideAll(context)
    }

    fun storeVisitedPage(pageTypes: ArrayList<PageType>) {
        pageVisitedHistory.addAll(pageTypes)
    }

    private fun ensureCampaignPlayer(): CampaignPlayer? {
        val data: CampaignData = CampaignData.load(cacheStorage) ?: return null
        // An existing player for the same elementId is reused, so the history check below applies
        // only when a player is first built.
        campaignPlayers[data.elementId]?.let {
            return it
        }
        data.stateTemplate ?: return null
        if (pageHistoryIneligibleToActivateCampaign()) data.currentState = CampaignState.DISABLED
        val campaignPlayer = CampaignPlayer(cacheStorage, socket, data)
        campaignPlayers[data.elementId] = campaignPlayer
        return campaignPlayer
    }

    private fun pageHistoryIneligibleToActivateCampaign(): Boolean {
        // A visit to CART_FORM or CONVERSION at any time before the player is built disables it.
        return arrayOf(PageType.CART_FORM, PageType.CONVERSION).any { pageVisitedHistory.contains(it) }
    }

    override fun update(o: Observable, arg: Any?) {
        // Forwards the changed configuration to the player for the cached data, if one exists or
        // can be built.
        ensureCampaignPlayer()?.badgeConfigurationChanged(o as BadgeConfiguration)
    }
}
