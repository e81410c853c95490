/*
 * Wraps a Socket.IO connection to the campaign service. connect registers connect and reconnect
 * callbacks. sendInit emits the init payload; when its ack arrives, the reply goes to the listener
 * and any held conversion is flushed. listenEvents acknowledges each received campaign as
 * campaign_receive before passing it to the listener. receivedInitAct gates conversion sending,
 * and disconnect clears it and removes every handler.
 */
package com.minevel.aideal

import android.util.Log
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONArray
import org.json.JSONObject

internal open class SocketClient {
    private var MULTIPLEX = false
    private val TRANSPORTS = arrayOf("websocket", "polling")

    private val socket: Socket
    private var pendingConversion: JSONObject? = null
    @Volatile private var receivedInitAct = false

    interface Listener {
        fun onConnect()

        fun onReceive(attributes: JSONObject)

        fun onReply(reply: JSONObject)
    }

    constructor(apikey: String) {
        val options = IO.Options.builder()
            .setMultiplex(MULTIPLEX)
            .setTransports(TRANSPORTS)
            .build()

        socket = IO.socket("https://socket.service.example/$apikey", options)
    }

    constructor(socket: Socket) {
        this.socket = socket
    }

    fun connect(listener: Listener) {
        socket.on("connect", Emitter.Listener { listener.onConnect() })
        socket.on("connect_error", Emitter.Listener { })
        // reconnect is an event of the Manager returned by io(), not of the socket, which is why
        // disconnect removes it separately after socket.off().
        socket.io().on("reconnect", Emitter.Listener { listener.onConnect() })

        socket.connect()
    }

    fun disconnect() {
        receivedInitAct = false
        socket.off()
        socket.io().off("reconnect")
        socket.disconnect()
    }

    fun sendInit(
        uuid: String?,
        usid: String?,
        sid: String?,
        pageTypes: ArrayList<PageType>,
        loggedIn: Boolean?,
        itemPrice: Float?,
        cartPrice: Float?,
        listener: Listener
    ) {
        // Cleared first so that a conversion submitted before this init's ack is held back instead
        // of being sent under the previous session.
        receivedInitAct = false

        val jsonArray = JSONArray(pageTypes.map { it.toString() })
        val json = JSONObject().apply {
            put("uuid", uuid)
            put("usid", usid)
            put("sid", sid)
            put("sdk_version", "3.5.0")
            put("device", "app")
            put("page_types", jsonArray)
            put("is_login", loggedIn)
            put("item_price", itemPrice)
            put("cart_price", cartPrice)
        }

        socket.emit("init", json, object : Ack {
            override fun call(vararg args: Any?) {
                receivedInitAct = true
                // The first ack argument is cast directly, so a reply that is not a JSONObject
                // throws ClassCastException before the pending conversion is flushed.
                listener.onReply(args[0] as JSONObject)

                sendingPendingConversionData()
            }
        })
    }

    fun listenEvents(listener: Listener) {
        socket.on("ReceiveCampaign", Emitter.Listener { args ->
            Log.d("AIDConnectivity", "ReceiveCampaign")
            val result = args[0] as JSONObject

            sendCampaignReceiveEvent(result)

            listener.onReceive(result)
        })
    }


    fun sendSaveCampaign(attributes: JSONObject) {
        socket.emit("save_campaign", attributes)
    }

    @Synchronized
    fun sendConversionData(data: JSONObject) {
        // Only the latest conversion is kept. Two calls made before the init ack leave just the
        // second one to be emitted.
        pendingConversion = data
        sendingPendingConversionData()
    }

    fun sendBehavior(behaviors: JSONArray) {
        socket.emit("user_behavior", behaviors)
    }

    // Conversion data is held back until the init reply has arrived. Synchronized with
    // sendConversionData, since the reply comes on the socket's thread.
    @Synchronized
    private fun sendingPendingConversionData() {
        if (receivedInitAct && pendingConversion != null) {
            socket.emit("conversion", pendingConversion)
            pendingConversion = null
        }
    }

    private fun sendCampaignReceiveEvent(data: JSONObject) {
        socket.emit("campaign_receive", data)

    }
}
