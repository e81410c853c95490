/*
 * Wraps a Socket.IO socket that talks to the campaign service for one API key. After connect,
 * callers send "init"; its ack sets receivedInitAct and flushes any conversion that arrived
 * earlier, so conversion data never goes out before the init reply. listenEvents turns each
 * "ReceiveCampaign" push into a "campaign_receive" echo plus a CampaignAttributes callback.
 * receivedInitAct and pendingConversion are shared between caller threads and the socket's ack
 * thread. disconnect removes every handler and resets the init flag, so the next session must call
 * connect and sendInit again.
 */
package com.minevel.aideal

import android.util.Log
import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.InitData
import com.minevel.common.json.deserialization.deserialize
import com.minevel.common.json.serialization.serialize
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.io.StringReader
import org.json.JSONArray
import org.json.JSONObject

open class SocketClient {

    private val socket: Socket

    /**
     * Written in the ack callback outside the lock, so volatile makes the new value visible to the
     * synchronized flush.
     */
    @Volatile
    private var receivedInitAct = false

    // Conversion data is held back until the server has acknowledged "init".
    private var pendingConversion: JSONObject? = null

    interface Listener {
        fun onConnect()
        fun onReply(reply: JSONObject)
        fun onReceive(attributes: CampaignAttributes)
    }

    /**
     * Websocket is listed first, with polling as the second transport.
     */
    private val transports = arrayOf("websocket", "polling")
    /**
     * With multiplex off, this client gets its own Manager instead of sharing one with other
     * sockets to the same host.
     */
    private var multiplex = false

    constructor(apikey: String) {
        val options = IO.Options.builder()
            .setMultiplex(multiplex)
            .setTransports(transports)
            .build()

        val uri = "https://socket.service.example/$apikey"
        this.socket = IO.socket(uri, options)
    }

    /**
     * Uses the given socket as is, with none of the options above applied.
     */
    constructor(socket: Socket) {
        this.socket = socket
    }

    fun connect(listener: Listener) {
        socket.on(Socket.EVENT_CONNECT, Emitter.Listener { listener.onConnect() })
        socket.on(Socket.EVENT_CONNECT_ERROR, Emitter.Listener { Log.d("AIDConnectivity", "connect_error") })
        // Reconnects also call onConnect, so a listener can see it several times per session.
        socket.io().on(Manager.EVENT_RECONNECT, Emitter.Listener { listener.onConnect() })
        socket.connect()
    }

    fun disconnect() {
        receivedInitAct = false
        socket.off()
        // socket.off() only clears socket-level handlers; the reconnect handler sits on the
        // Manager, and would stack up on the next connect if left there.
        socket.io().off(Manager.EVENT_RECONNECT)
        socket.disconnect()
    }

    fun sendInit(initData: InitData, listener: Listener) {
        // Reset so that a conversion waits for this init's ack, not an earlier one.
        receivedInitAct = false
        socket.emit("init", serialize(initData), Ack { args ->
            receivedInitAct = true
            listener.onReply(args[0] as JSONObject)
            sendingPendingConversionData()
        })
    }

    fun listenEvents(listener: Listener) {
        socket.on("ReceiveCampaign", object : Emitter.Listener {
            override fun call(vararg args: Any) {
                Log.d("AIDConnectivity", "ReceiveCampaign")
                val jsonAttributes = args[0] as JSONObject
                // Echoed from the raw JSON before deserializing, so it is still sent if
                // deserialization throws.
                sendCampaignReceiveEvent(jsonAttributes)
                val attributes = deserialize(
                    StringReader(jsonAttributes.toString()),
                    CampaignAttributes::class
                )
                listener.onReceive(attributes)
            }
        })
    }

    fun sendSaveCampaign(attributes: CampaignAttributes) {
        socket.emit("save_campaign", serialize(attributes))
    }

    @Synchronized
    fun sendConversionData(data: JSONObject) {
        // Overwrites any conversion still waiting for the init ack.
        pendingConversion = data
        sendingPendingConversionData()
    }

    fun sendBehavior(behaviors: JSONArray) {
        socket.emit("user_behavior", behaviors)
    }

    /**
     * Only the latest conversion is kept: a second call before the init ack replaces the first,
     * and nothing is sent until receivedInitAct is true. Synchronized with sendConversionData,
     * since the ack comes on the socket's thread.
     */
    @Synchronized
    private fun sendingPendingConversionData() {
        if (receivedInitAct && pendingConversion != null) {
            socket.emit("conversion", pendingConversion)
            pendingConversion = null
        }
    }

    private fun sendCampaignReceiveEvent(attributes: JSONObject) {
        socket.emit("campaign_receive", attributes)
    }
}
