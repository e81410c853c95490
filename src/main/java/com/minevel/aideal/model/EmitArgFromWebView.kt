/*
 * Parses a message sent from a WebView into an optional id, a required event name and a data
 * payload that may be a JSONObject, a JSONArray or a plain string. fromString logs a warning and
 * returns null when the text is not a JSON object or lacks event.
 */
package com.minevel.aideal.model

import com.minevel.common.MinevelLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class EmitArgFromWebView private constructor(
    val id: String? = null,
    val event: String,
    val data: Any? = null
) {
    companion object {
        fun fromString(argString: String): EmitArgFromWebView? {
            return try {
                val argJSONObject = JSONObject(argString)
                // optString("data") gives an empty string when the key is absent, which parseJSON
                // turns into null; nested object data arrives as its JSON text and is parsed
                // again.
                EmitArgFromWebView(
                    id = argJSONObject.optString("id", null),
                    event = argJSONObject.getString("event"),
                    data = parseJSON(argJSONObject.optString("data"))
                )
            } catch (e: Exception) {
                MinevelLogger.Loggers.w("AiDeal", e.message)
                null
            }
        }

        // Tries a JSON object, then a JSON array, and falls back to the raw string.
        private fun parseJSON(json: String?): Any? {
            return if (json.isNullOrEmpty()) null
            else {
                try {
                    JSONObject(json)
                } catch (e: JSONException) {
                    try {
                        JSONArray(json)
                    } catch (e: JSONException) {
                        json
                    }
                }
            }
        }
    }
}
