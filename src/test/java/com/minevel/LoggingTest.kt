/*
 * Runs the SDK's logging calls end to end and checks what reached the server. startLogging on an
 * activity fills the cache with config, campaign and session ids, and sends an init event, whose
 * data the test reads back from the server's log filtered by the app's uuid. A second page's init
 * must echo the ids from the first reply. stopLogging acts only on the page held as current. A
 * SocketClient reconnected after a disconnect reports a reconnect once, and mixing pageType with
 * pageTypes is rejected before any page is recorded.
 */
package com.minevel

import com.minevel.aideal.Attributes
import com.minevel.aideal.PageType
import com.minevel.aideal.SocketClient
import io.socket.client.IO
import io.socket.client.Manager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
class LoggingTest : SdkTest() {

    @Test
    fun startLoggingFetchesConnectsAndSendsInitThenTheNextPageSendsTheIdsBack() {
        val aiDeal = AiDeal.getInstance()
        aiDeal.configure(RuntimeEnvironment.getApplication(), "quiet-apikey")
        val cache = aiDeal.cacheStorage
        val first = activity().get()
        val attributes = Attributes.Builder()
            .pageTypes(arrayListOf(PageType.ITEM, PageType.CUSTOM("sale")))
            .loggedIn(true).itemPrice(1200f).cartPrice(3000f).build()

        aiDeal.startLogging(first, attributes)

        // The sid is stored only once the init has been answered, so waiting on all three keys
        // means fetch, connect and the init's reply have all completed.
        waitFor("config, campaign and the init reply") {
            cache.getString("aiDealConfig") != null && cache.getString("aiDealCampaign") != null &&
                cache.getString("aiDealSid") != null
        }
        // Read after the reply, then used to keep only this app's lines from the server's shared
        // log.
        val uuid = uuid()!!
        val usid = cache.getString("aiDealUsid")
        val firstSid = cache.getString("aiDealSid")
        val init = serverEvents("init", uuid).single().getJSONObject("data")
        assertEquals("[\"item\",\"sale\"]", init.getJSONArray("page_types").toString())
        assertEquals(true, init.getBoolean("is_login"))
        assertEquals(1200.0, init.getDouble("item_price"), 0.0)
        assertEquals(3000.0, init.getDouble("cart_price"), 0.0)
        // The first init is sent before any uuid is cached, so its uuid field is null.
        assertTrue(init.isNull("uuid"))

        val second = activity().get()
        aiDeal.startLogging(second, Attributes.Builder().pageType(PageType.CART).build())
        // The second page sends a further init under the same uuid, so the filtered list grows to
        // two.
        waitFor("the second init") { serverEvents("init", uuid).size == 2 }
        val again = serverEvents("init", uuid)[1].getJSONObject("data")
        // The ids cached from the first reply are sent back unchanged on the next page.
        assertEquals(uuid, again.getString("uuid"))
        assertEquals(usid, again.getString("usid"))
        assertEquals(firstSid, again.getString("sid"))

        aiDeal.stopLogging(first) // not the current page: ignored
        // The current page is stored as the hashCode of the activity from the latest startLogging,
        // so stopping the earlier page leaves it unchanged.
        assertEquals(second.hashCode(), cache.getInt("aiDealCurrentPage"))
        aiDeal.stopLogging(second)
        assertEquals(-1, cache.getInt("aiDealCurrentPage"))
    }

    @Test
    fun aClientConnectedAgainAfterADisconnectHearsEachReconnectOnce() {
        val socket = IO.socket("http://localhost:1")
        val client = SocketClient(socket)
        var connects = 0
        val listener = object : SocketClient.Listener {
            override fun onConnect() { connects++ }
            override fun onReceive(attributes: JSONObject) {}
            override fun onReply(reply: JSONObject) {}
        }

        client.connect(listener)
        client.disconnect()
        // The same listener is registered a second time. If the first registration's handler
        // survived disconnect, the single emitted reconnect would be counted twice.
        client.connect(listener)
        socket.io().emit(Manager.EVENT_RECONNECT)
        client.disconnect()

        assertEquals(1, connects)
    }

    @Test
    fun pageTypeAndPageTypesTogetherThrow() {
        val aiDeal = AiDeal.getInstance()
        aiDeal.configure(RuntimeEnvironment.getApplication(), "quiet-apikey")
        // build() accepts both settings, so the conflict only surfaces inside startLogging.
        val both = Attributes.Builder().pageType(PageType.TOP).pageTypes(arrayListOf(PageType.ITEM)).build()

        assertThrows(IllegalArgumentException::class.java) { aiDeal.startLogging(activity().get(), both) }
        // The key is absent, not -1: startLogging threw before storing any current page.
        assertEquals(null, aiDeal.cacheStorage.getInt("aiDealCurrentPage"))
    }
}
