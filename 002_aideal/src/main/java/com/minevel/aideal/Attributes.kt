/*
 * Collects optional page, login and price values into an Attributes object that can only be made
 * through its Builder. Each setter stores its value and returns the same builder for chaining.
 * build passes along whatever was set.
 */
package com.minevel.aideal

import androidx.annotation.Keep
import com.minevel.common.MinevelLogger

@Keep
class Attributes private constructor(
    val pageType: PageType?,
    val pageTypes: ArrayList<PageType>?,
    val loggedIn: Boolean?,
    val itemPrice: Float?,
    val cartPrice: Float?
) {

    @Keep
    class Builder {
        @Keep
        constructor() {
            // Every field starts as null, so build on a fresh builder gives an Attributes whose
            // values are all null.
            pageType = null
            pageTypes = null
            loggedIn = null
            itemPrice = null
            cartPrice = null
        }

        @Keep
        private var pageType: PageType?
        @Keep
        private var pageTypes: ArrayList<PageType>?
        @Keep
        private var loggedIn: Boolean?
        @Keep
        private var itemPrice: Float?
        @Keep
        private var cartPrice: Float?

        fun pageType(type: PageType?) = apply {
            this.pageType = type
            // The check runs after the value is stored, so setting both pageType and a non-empty
            // pageTypes, in either order, only logs a warning. Both values are still kept and
            // passed to build.
            checkIfPageTypeAndPageTypesSetSimultaneously()
        }


        fun pageTypes(types: ArrayList<PageType>?) = apply {
            this.pageTypes = types
            checkIfPageTypeAndPageTypesSetSimultaneously()

        }

        fun loggedIn(isLogIn: Boolean?) = apply { this.loggedIn = isLogIn }
        fun itemPrice(price: Float?) = apply { this.itemPrice = price }
        fun cartPrice(price: Float?) = apply { this.cartPrice = price }
        @Keep
        fun build() =
            Attributes(
                pageType,
                pageTypes,
                loggedIn,
                itemPrice,
                cartPrice
            )

        private fun checkIfPageTypeAndPageTypesSetSimultaneously() {
            // An empty pageTypes list does not count as set, so pageType with an empty list gives
            // no warning.
            if (this.pageType != null && !this.pageTypes.isNullOrEmpty()) {
                MinevelLogger.w("pageTypes and pageType cannot be set to AiDeal.Attributes at the same time")
            }
        }
    }
}
