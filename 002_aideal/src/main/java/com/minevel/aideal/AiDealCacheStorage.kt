/*
 * Gives the shared cache fixed keys for the session ids and the campaign state, so callers can
 * extend, clear or read those entries as a group. The state is stored by its enum name and parsed
 * back on read.
 */
package com.minevel.aideal

import android.app.Application

import com.minevel.common.CacheStorage

internal open class AiDealCacheStorage(application: Application) : CacheStorage(application) {

    // Entries written without an explicit max age expire after two hours
    fun putString(key: String, value: String) {

        putString(key, value, 60 * 60 * 2)

    }

    fun putLong(key: String, value: Long) {

        putLong(key, value, 60 * 60 * 2)

    }

    fun putInt(key: String, value: Int) {

        putInt(key, value, 60 * 60 * 2)

    }

    /**
     * Rewrites each entry that is present with its current value and the new max age; keys with no
     * value stay absent.
     */
    fun setSessionExpires(maxAge: Int) {

        getString("aiDealUsid")?.let { putString("aiDealUsid", it, maxAge) }

        getString("aiDealSid")?.let { putString("aiDealSid", it, maxAge) }

        getString("aiDealCampaignState")?.let { putString("aiDealCampaignState", it, maxAge) }

    }

    fun resetSession() {

        remove("aiDealUsid")

        remove("aiDealSid")

        remove("aiDealCampaignState")

    }

    fun getState(): CampaignState {

        val stateName = getString("aiDealCampaignState") ?: return CampaignState.DEFAULT

        // valueOf throws IllegalArgumentException if the stored name matches no CampaignState
        // constant.
        return CampaignState.valueOf(stateName)

    }

    fun setState(state: CampaignState) {

        putString("aiDealCampaignState", state.name)

    }

}
