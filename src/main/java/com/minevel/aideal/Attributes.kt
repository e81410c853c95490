/*
 * Immutable bundle of optional page and cart facts, made only through the nested Builder: each
 * setter stores one value and returns the same builder for chaining, and build copies whatever was
 * set.
 */
package com.minevel.aideal

class Attributes private constructor(
    val pageType: PageType?,
    val pageTypes: ArrayList<PageType>?,
    val loggedIn: Boolean?,
    val itemPrice: Float?,
    val cartPrice: Float?
) {
    class Builder {

        private var pageType: PageType? = null
        private var pageTypes: ArrayList<PageType>? = null
        private var loggedIn: Boolean? = null
        private var itemPrice: Float? = null
        private var cartPrice: Float? = null


        fun pageType(type: PageType?) = apply { this.pageType = type }
        fun pageTypes(types: ArrayList<PageType>?) = apply { this.pageTypes = types }
        fun loggedIn(isLogIn: Boolean?) = apply { this.loggedIn = isLogIn }

        fun itemPrice(price: Float?) = apply { this.itemPrice = price }

        fun cartPrice(price: Float?) = apply { this.cartPrice = price }

        /**
         * Nothing is required, so an untouched builder yields Attributes with every field null.
         */
        fun build() = Attributes(
            pageType,
            pageTypes,
            loggedIn,
            itemPrice,
            cartPrice
        )
    }
}
