/*
 * One line item of a conversion, created only through Builder, with quantity serialized under the
 * key count.
 */
package com.minevel.aideal.model

import com.minevel.common.json.JsonName

class ConversionItem private constructor(
    val id: String? = null,
    val name: String? = null,
    val url: String? = null,
    val price: Double? = null,
    @JsonName("count")
    val quantity: Int? = null
) {
    /**
     * Builder requires an id even though the item's id property is nullable; unset fields stay
     * null.
     */
    data class Builder(
        private val id: String
    ) {
        private var name: String? = null
        private var url: String? = null
        private var price: Double? = null
        private var quantity: Int? = null

        fun name(name: String?) = apply {
            this.name = name
        }

        fun url(url: String?) = apply {
            this.url = url
        }

        fun price(price: Double?) = apply {
            this.price = price
        }

        fun quantity(quantity: Int?) = apply {
            this.quantity = quantity
        }

        /**
         * Each call makes a new item from the current values, so one builder can produce several
         * items.
         */
        fun build() = ConversionItem(
            id = id,
            name = name,
            url = url,
            price = price,
            quantity = quantity
        )
    }
}
