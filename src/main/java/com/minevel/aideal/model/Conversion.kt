/*
 * Describes a completed conversion with optional coupon codes, totals, line items and currency,
 * and can be created only through Builder because the constructor is private. JsonName annotations
 * give the serialized keys where they differ from the property names.
 */
package com.minevel.aideal.model

import com.minevel.common.json.JsonName
import java.util.Currency

class Conversion private constructor(
    val id: String,
    val name: String? = null,
    @JsonName("coupon_codes")
    val couponCodes: ArrayList<String>? = null,
    @JsonName("item_count")
    val totalQuantity: Int? = null,
    @JsonName("price")
    val totalPrice: Double? = null,
    val items: ArrayList<ConversionItem>? = null,
    @JsonName("currency")
    val currency: String? = null,
) {
    /**
     * Only the id is required, and every other field stays null unless set; each setter stores its
     * value and returns this same builder for chaining, and build copies the current values into a
     * new Conversion.
     */
    data class Builder(
        private val id: String
    ) {
        private var name: String? = null
        private var couponCodes: ArrayList<String>? = null
        private var totalQuantity: Int? = null
        private var totalPrice: Double? = null
        private var items: ArrayList<ConversionItem>? = null
        private var currency: String? = null

        fun name(name: String?) = apply {
            this.name = name
        }

        fun couponCodes(codes: ArrayList<String>?) = apply {
            this.couponCodes = codes
        }

        fun totalQuantity(quantity: Int?) = apply {
            this.totalQuantity = quantity
        }

        fun totalPrice(price: Double?) = apply {
            this.totalPrice = price
        }

        fun items(items: ArrayList<ConversionItem>?) = apply {
            this.items = items
        }

        /**
         * Stores the ISO 4217 code, so Currency.getInstance("EUR") gives "EUR"; unlike the other
         * setters it accepts no null.
         */
        fun currency(currency: Currency) = apply {
            this.currency = currency.toString()
        }

        fun build() = Conversion(
            id = id,
            name = name,
            couponCodes = couponCodes,
            totalQuantity = totalQuantity,
            totalPrice = totalPrice,
            items = items,
            currency = currency
        )
    }
}
