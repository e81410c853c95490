/*
 * Logs a built Conversion on a CONVERSION page, then reads the server's conversion event to check
 * how builder fields map to JSON keys. totalQuantity goes out as item_count, totalPrice as price
 * and the Currency as its ISO code. Each item's quantity goes out as count.
 */
package com.minevel

import com.minevel.aideal.PageType
import com.minevel.aideal.model.Conversion
import com.minevel.aideal.model.ConversionItem
import java.util.Currency
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
class ConversionTest : SdkTest() {

    @Test
    fun aConversionReachesTheServerAfterTheInitReply() {
        val aiDeal = AiDeal.getInstance()
        aiDeal.configure(RuntimeEnvironment.getApplication(), "quiet-apikey")
        val page = activity().get()
        aiDeal.startLogging(page, page(PageType.CONVERSION))

        // Logged right after startLogging, before any init reply has come.
        aiDeal.log(
            Conversion.Builder("order-7")
                .name("Order 7")
                .items(arrayListOf(ConversionItem.Builder("sku-1").name("Shirt").url("https://shop.example/sku-1").price(1200.0).quantity(2).build()))
                .couponCodes(arrayListOf("WELCOME10"))
                .totalQuantity(2)
                .totalPrice(2400.0)
                .currency(Currency.getInstance("JPY"))
                .build()
        )

        // uuid() is null until the init reply arrives, so this waits for both. single() then
        // requires that the early log produced exactly one conversion event.
        waitFor("the conversion") { uuid() != null && serverEvents("conversion", uuid()).isNotEmpty() }
        val data = serverEvents("conversion", uuid()).single().getJSONObject("data")
        assertEquals("order-7", data.getString("id"))
        assertEquals("Order 7", data.getString("name"))
        assertEquals("[\"WELCOME10\"]", data.getJSONArray("coupon_codes").toString())
        assertEquals(2, data.getInt("item_count"))
        assertEquals(2400.0, data.getDouble("price"), 0.0)
        assertEquals("JPY", data.getString("currency"))
        val item = data.getJSONArray("items").getJSONObject(0)
        assertEquals(listOf("sku-1", "Shirt", "https://shop.example/sku-1", 1200.0, 2),
            listOf(item.get("id"), item.get("name"), item.get("url"), item.getDouble("price"), item.get("count")))
        aiDeal.stopLogging(page)
    }
}
