/*
 * Decides when a campaign starts and routes campaign commands to one CampaignPlayer per element
 * id. A received campaign is saved in the cache and moves the cached state from DEFAULT to READY.
 * Starting, countdown, hiding and badge updates then go through ensureCampaignPlayer, which
 * rebuilds campaign data from the cache and creates or reuses the player. Pages recorded by
 * storeVisitedPage decide whether a new player starts disabled.
 */
package com.minevel.aideal

import android.content.Context
import com.minevel.aideal.model.CampaignData
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.Observer
import org.json.JSONObject

internal class CampaignManager(
    private val cacheStorage: CacheStorage,
    private val socket: SocketClient,
    private val campaignPlayers: HashMap<Int, CampaignPlayer> = hashMapOf()
) : Observer {
    private val pageVisitedHistory: MutableSet<PageType> by lazy { mutableSetOf<PageType>() }

    @ExperimentalUnsignedTypes
    fun onCampaignReceived(
        contextReference: WeakReference<Context>? = null,
        pageTypes: ArrayList<PageType>,
        attributes: JSONObject
    ) {
        // Nothing is stored on cart form or conversion pages.
        if (pageTypes.contains(PageType.CART_FORM) || pageTypes.contains(PageType.CONVERSION)) {
            return
        }

        // Only a campaign received while the state is DEFAULT is taken; later ones are ignored
        // while the state differs.
        if (cacheStorage.state != CampaignState.DEFAULT) return

        cacheStorage.put("aiDealCampaignAttributes", attributes.toString())
        cacheStorage.state = CampaignState.READY

        // 頁面包含購物車頁時，不在此開始活動
        if (pageTypes.contains(PageType.CART)) return

        contextReference?.get()?.let { startCampaign(it, pageTypes) }
    }

    @ExperimentalUnsignedTypes
    fun startCampaign(context: Context, pageTypes: ArrayList<PageType>) {
        ensureCampaignPlayer()?.start(context, pageTypes)
    }

    fun terminateCampaign(context: Context) {
        campaignPlayers.forEach {
            it.value.terminateCampaign(context)
        }
    }

    fun cancelCountDownCoroutine(context: Context) {
        ensureCampaignPlayer()?.cancelCountDownCoroutine(context)
    }

    fun setOfferCountDownTime(second: Int) {
        // Converts seconds to milliseconds, so 5 becomes 5000.
        ensureCampaignPlayer()?.offerCountDownTime = second * 1000L
    }

    fun hideAll(context: Context) {
        ensureCampaignPlayer()?.hideAll(context)
    }

    fun storeVisitedPage(pageTypes: ArrayList<PageType>) {
        pageVisitedHistory.addAll(pageTypes)
    }

    private fun ensureCampaignPlayer(): CampaignPlayer? {
        val campaignData = CampaignData.load(cacheStorage) ?: return null

        // A player already made for this element id is reused, so the history check below runs
        // only when a player is first built.
        if (campaignPlayers[campaignData.elementId] != null) {
            return campaignPlayers[campaignData.elementId]
        } else {
            // Without a state template no player is built, and the caller's action is skipped.
            campaignData.stateTemplate ?: return null

            // if a cart form or conversion page has been visited before, the campaign starts disabled
            if (pageHistoryIneligibleToActivateCampaign()) {
                campaignData.currentState = CampaignState.DISABLED
            }

            return CampaignPlayer(
                cacheStorage,
                socket,
                campaignData
            ).also {
                campaignPlayers[campaignData.elementId] = it
            }
        }
    }

    /**
     * Returns true if the visited page history contains a cart form or conversion page.
     */
    private fun pageHistoryIneligibleToActivateCampaign(): Boolean {
        val ineligiblePageTypes = arrayOf(PageType.CART_FORM, PageType.CONVERSION)

        return ineligiblePageTypes.any { pageVisitedHistory.contains(it) }
    }

    override fun update(o: Observable, arg: Any?) {
        // The observable is expected to be a BadgeConfiguration; the change goes to the current
        // player, if one can be built.
        ensureCampaignPlayer()?.badgeConfigurationChanged(o as BadgeConfiguration)
    }
}
