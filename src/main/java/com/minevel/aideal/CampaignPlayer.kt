/*
 * Runs one campaign's state machine and shows its creative on each Android screen. start asks the
 * state template for the next state from the page types, stores it in CampaignData, reports the
 * first offer over the socket, then hides the creative or shows a web view or badge icon. One
 * CampaignLayout per Context is kept weakly in a map keyed by the context's hash code, and is
 * built and attached to the content view when first needed. Layout callbacks move one-time states
 * on to their repeat states, set the offer end time, and broadcast offer taps.
 */
package com.minevel.aideal

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import com.minevel.aideal.ext.window
import com.minevel.aideal.model.CampaignData
import com.minevel.aideal.model.CampaignStateTemplate
import com.minevel.aideal.model.OneStepTemplate
import com.minevel.aideal.model.StandardTemplate
import com.minevel.aideal.view.CampaignLayout
import java.lang.ref.WeakReference
import org.json.JSONObject

internal open class CampaignPlayer : CampaignLayout.LayoutEventListener {
    private val campaignData: CampaignData
    private val socket: SocketClient
    private val cacheStorage: CacheStorage
    private val stateTemplate: CampaignStateTemplate
    /**
     * Keyed by Context.hashCode(). Weak references let a layout be collected with its screen, so
     * every lookup must handle a null from get(). The second constructor takes this map from its
     * caller, so the map can be shared.
     */
    private val campaignLayouts: HashMap<Int, WeakReference<CampaignLayout>>

    constructor(cacheStorage: CacheStorage, socket: SocketClient, campaignData: CampaignData) {
        this.cacheStorage = cacheStorage
        this.socket = socket
        this.campaignData = campaignData
        this.campaignLayouts = HashMap()
        // Throws if CampaignData has no state template.
        this.stateTemplate = campaignData.stateTemplate!!
    }

    constructor(
        cacheStorage: CacheStorage,
        socket: SocketClient,
        attributes: JSONObject,
        config: JSONObject,
        campaign: JSONObject,
        campaignLayouts: HashMap<Int, WeakReference<CampaignLayout>>
    ) {
        this.cacheStorage = cacheStorage
        this.socket = socket
        this.campaignData = CampaignData(cacheStorage, attributes, config, campaign)
        this.campaignLayouts = campaignLayouts
        // This constructor always uses StandardTemplate for state changes in start.
        this.stateTemplate = StandardTemplate()
    }

    fun badgeConfigurationChanged(badgeConfiguration: BadgeConfiguration) {
        // Layouts that have been collected are skipped.
        campaignLayouts.entries.forEach { entry ->
            entry.value.get()?.changeBadgePositionByConfiguration(badgeConfiguration)
        }
    }

    var offerCountDownTime : Long
        get() {
            return campaignData.offerCountDownTime
        }
        set(timeInMS) {
            campaignData.offerCountDownTime = timeInMS
        }

    @ExperimentalUnsignedTypes
    fun start(context : Context, pageTypes : ArrayList<PageType>) {
        val currentState = campaignData.currentState
        val newState = stateTemplate.getNewState(currentState, pageTypes)

        // When the state may not be stored, newState is still used below for saving and for the
        // UI.
        if (canUpdateState(pageTypes) && currentState != newState) {
            campaignData.currentState = newState
        }

        val isControl = campaignData.isControl
        // Runs on every start call whose new state is FIRST_OFFER, not only on the change into it.
        if (newState == CampaignState.FIRST_OFFER) {
            saveCampaign(isControl)
        }

        // Control-group users never see the creative, and silenced pages hide it too.
        if (isControl || isSilencedPage(pageTypes)) {
            hideAll(context)
        } else {
            updateUI(context, newState)
        }
    }

    fun hideAll(context: Context) {
        // Does nothing if this context has no layout or its layout was collected.
        val layout = campaignLayouts[context.hashCode()]?.get() ?: return
        layout.updateCreativeDisplay(false, false)
    }

    fun terminateCampaign(context: Context) {
        campaignData.currentState = CampaignState.DISABLED
        updateUI(context, campaignData.currentState)
    }

    fun cancelCountDownCoroutine(context: Context) {
        val layout = campaignLayouts[context.hashCode()]?.get() ?: return
        layout.cancelCountDownCoroutine()
    }

    // On a silenced page the state may only advance for cart, cart form or conversion pages.
    private fun canUpdateState(pageTypes: ArrayList<PageType>): Boolean {
        if (!isSilencedPage(pageTypes)) {
            return true
        }
        // Example: with CART silenced, page types [CART] give true, but [HOME] with HOME silenced
        // gives false.
        return pageTypes.any {
            listOf(PageType.CART, PageType.CART_FORM, PageType.CONVERSION).contains(it)
        }
    }

    private fun isSilencedPage(pageTypes: ArrayList<PageType>): Boolean {
        return pageTypes.any {
            campaignData.silencedPageTypeSet.contains(it)
        }
    }

    private fun updateUI(context: Context, state: CampaignState) {
        when (state) {
            CampaignState.DEFAULT, CampaignState.READY,
            CampaignState.DISABLED, CampaignState.UNKNOWN -> {
                hideAll(context)
            }

            CampaignState.FIRST_OFFER -> {
                showWebView(context)
            }
            CampaignState.OFFER -> {
                showBadgeIcon(context)
            }
            CampaignState.FIRST_PRESENT -> {
                showWebView(context)
            }
            CampaignState.PRESENT -> {
                showBadgeIcon(context)
            }
        }
    }

    private fun saveCampaign(isControl: Boolean) {
        // Parsing the string form gives a separate object, so adding is_control leaves
        // campaignData.attributes unchanged.
        val campaign = JSONObject(campaignData.attributes.toString()).apply {
            put("is_control", isControl)
        }
        socket.sendSaveCampaign(campaign)
    }

    private fun showWebView(context: Context) {
        val campaignLayout = ensureCampaignLayout(context)
        campaignLayout.updateCreativeDisplay(false, true)
    }

    private fun showBadgeIcon(context: Context) {
        val campaignLayout = ensureCampaignLayout(context)
        campaignLayout.updateCreativeDisplay(true, false)
    }

    private fun ensureCampaignLayout(context: Context): CampaignLayout {
        val existingLayout = campaignLayouts[context.hashCode()]?.get()
        if (existingLayout != null) {
            return existingLayout
        }

        val campaignLayout = CampaignLayout(context, campaignData, this)
        // The layout is registered before it is attached, so later calls for the same context
        // reuse it.
        campaignLayouts[context.hashCode()] = WeakReference(campaignLayout)
        // Throws if the window has no content view.
        context
            .window
            .decorView
            .findViewById<ViewGroup>(android.R.id.content)!!
            .addView(campaignLayout)

        return campaignLayout
    }

    override fun onModalClosed() {
        // Example: a FIRST_OFFER modal closed at time T with a 60000 ms countdown becomes OFFER
        // with an end time of T + 60000. Only state changes here, and the UI is not refreshed.
        if (campaignData.currentState == CampaignState.FIRST_OFFER) {
            campaignData.currentState = CampaignState.OFFER
            campaignData.offerEndTime = System.currentTimeMillis() + campaignData.offerCountDownTime
        }

        if (campaignData.currentState == CampaignState.FIRST_PRESENT) {
            campaignData.currentState = CampaignState.PRESENT
        }
    }

    override fun onOfferTapped(context: Context) {
        // Checks the template held by campaignData, not the stateTemplate field that start uses.
        if (campaignData.stateTemplate !is OneStepTemplate){
            return
        }
        val intent = Intent().apply {
            putExtra(AIDEAL_ELEMENT_ID, campaignData.elementId)
            action = AIDEAL_OFFER_TAPPED
        }
        context.sendBroadcast(intent)
    }

    /**
     * Only the stored state changes, and the layout is not hidden here.
     */
    override fun onCountDownCompleted() {
        campaignData.currentState = CampaignState.DISABLED
    }
}
