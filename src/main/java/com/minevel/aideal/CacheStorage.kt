/*
 * Key-value cache in private SharedPreferences, where each value is wrapped in JSON with an expiry
 * time. put writes the value and expireAt, and the getters unwrap it through getJSON. The session
 * helpers and the state property reuse the same entries under fixed keys.
 */
package com.minevel.aideal

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

internal open class CacheStorage(application: Application) {

    private val NAMESPACE = "aiDeal"
    private val VALUE = "value"
    private val EXPIRE_AT = "expireAt"
    private val sharedPreferences: SharedPreferences =
        application.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE)

    fun getString(key: String): String? {
        val json = getJSON(key)
        return json?.getString(VALUE)
    }

    fun getLong(key: String): Long? {
        val json = getJSON(key)
        return json?.getLong(VALUE)
    }

    fun getInt(key: String): Int? {
        val json = getJSON(key)
        return json?.getInt(VALUE)
    }

    fun getBoolean(key: String): Boolean? {
        val json = getJSON(key)
        return json?.getBoolean(VALUE)
    }

    fun put(key: String, value: Any, maxAge: Int) {
        val json = JSONObject()
        // maxAge is in seconds, so the default 7200 gives an expiry two hours after now, in epoch
        // milliseconds.
        val expireAt = System.currentTimeMillis() + (maxAge * 1000L)
        json.put(EXPIRE_AT, expireAt)
        json.put(VALUE, value)
        sharedPreferences.edit().apply {
            putString(key, json.toString())
            apply()
        }
    }

    fun put(key: String, value: Any) {
        put(key, value, 7200)
    }

    fun remove(key: String) {
        sharedPreferences.edit().apply {
            remove(key)
            apply()
        }
    }

    fun setSessionExpires(maxAge: Int) {
        // Only session entries that are still present and unexpired get the new expiry; missing or
        // expired ones are not renewed.
        getString("aiDealUsid")?.let {
            put("aiDealUsid", it, maxAge)
        }
        getString("aiDealSid")?.let {
            put("aiDealSid", it, maxAge)
        }
        getString("aiDealCampaignState")?.let {
            put("aiDealCampaignState", it, maxAge)
        }
    }

    fun resetSession() {
        remove("aiDealUsid")
        remove("aiDealSid")
        remove("aiDealCampaignState")
    }

    fun clear() {
        sharedPreferences.edit().apply {
            clear()
            apply()
        }
    }

    var state: CampaignState
        get() {
            // Falls back to DEFAULT when the state entry is missing or expired.
            getString("aiDealCampaignState")?.let {
                return CampaignState.valueOf(it)
            }
            return CampaignState.DEFAULT
        }
        set(value) {
            put("aiDealCampaignState", value.name)
        }

    private fun getJSON(key: String): JSONObject? {
        return try {
            sharedPreferences.getString(key, null)?.let {
                val json = JSONObject(it)
                val expireAt = json.getLong(EXPIRE_AT)
                // Expired entries read as missing but stay in storage until they are overwritten,
                // removed or cleared.
                if (expireAt < System.currentTimeMillis()) return null
                if (json.isNull(VALUE)) return null
                json
            }
        } catch (e: ClassCastException) {
            null
        } catch (e: JSONException) {
            null
        }
    }

}
