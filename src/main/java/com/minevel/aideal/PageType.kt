package com.minevel.aideal

/**
 * Page type to indicate the identification string of a certain page
 *
 * Custom page type is supported via [CUSTOM].
 */
sealed class PageType {
    object TOP: PageType()
    object SEARCH: PageType()
    object DETAIL_SEARCH: PageType()
    object CATEGORY: PageType()
    object ITEM_GROUP: PageType()
    object ITEM: PageType()
    object REGISTRATION_FORM: PageType()
    object REGISTRATION: PageType()
    object LOGIN: PageType()
    object MYPAGE: PageType()
    object CART: PageType()
    object CART_FORM: PageType()
    object CONVERSION: PageType()
    class CUSTOM(val type: String) : PageType()

    override fun toString(): String {
        if (this is CUSTOM) {
            return this.type
        } else {
            // DETAIL_SEARCH gives "detail_search", the form fromString matches.
            return this.javaClass.simpleName.lowercase()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        // Two CUSTOM values with the same type string are equal.
        return this.toString() == other.toString()
    }

    // Equal values must hash alike, so a CUSTOM is found in the hash sets of silenced page types.
    override fun hashCode(): Int = toString().hashCode()

    companion object {
        fun fromString(typeString: String): PageType {
            val subclass =
                PageType::class
                    .sealedSubclasses
                    .firstOrNull {
                        // CUSTOM has no objectInstance, so it never matches; a string such as
                        // "detail_search" returns the built-in object instead of a CUSTOM.
                        it.objectInstance?.toString() == typeString
                    }
            return subclass?.objectInstance ?: CUSTOM(typeString)
        }
    }
}
