/*
 * Campaign states form a small state machine: each singleton state holds four outgoing
 * transitions, and changeState picks one of them from the page types seen. Callers then replace
 * their current state with the returned value. States are written as lowercase class names, and
 * valueOf parses that text back, giving UNKNOWN for anything it does not recognize. DISABLED leads
 * only to itself. From every state, a conversion with no cart or cart-form page leads to DISABLED.
 */
package com.minevel.aideal

import java.util.Locale

/**
 * Transitions are mutable properties on shared singletons, so reassigning one changes it for every
 * holder of that state.
 */
internal sealed class CampaignState {
    abstract var whenCart: CampaignState
    abstract var whenCartForm: CampaignState
    abstract var whenConversion: CampaignState
    abstract var whenElse: CampaignState

    /**
     * The order of checks sets priority: CART wins over CART_FORM, which wins over CONVERSION. So
     * from FIRST_OFFER the list [CONVERSION, CART] yields FIRST_PRESENT, not DISABLED. An empty
     * list takes whenElse.
     */
    fun changeState(pageTypes: ArrayList<PageType>): CampaignState {
        return when {
            pageTypes.contains(PageType.CART) -> {
                whenCart
            }
            pageTypes.contains(PageType.CART_FORM) -> {
                whenCartForm
            }
            pageTypes.contains(PageType.CONVERSION) -> {
                whenConversion
            }
            else -> whenElse
        }
    }

    object DEFAULT : CampaignState() {
        override var whenCart: CampaignState = this
        override var whenCartForm: CampaignState = DISABLED
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = this
    }

    object READY : CampaignState() {
        override var whenCart: CampaignState = this
        override var whenCartForm: CampaignState = DISABLED
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = FIRST_OFFER
    }

    object FIRST_OFFER : CampaignState() {
        override var whenCart: CampaignState = FIRST_PRESENT
        override var whenCartForm: CampaignState = FIRST_PRESENT
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = OFFER
    }

    object OFFER : CampaignState() {
        override var whenCart: CampaignState = FIRST_PRESENT
        override var whenCartForm: CampaignState = FIRST_PRESENT
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = this
    }

    /**
     * Lasts for one change only: every input except a conversion-only one moves it to PRESENT.
     */
    object FIRST_PRESENT : CampaignState() {
        override var whenCart: CampaignState = PRESENT
        override var whenCartForm: CampaignState = PRESENT
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = PRESENT
    }

    object PRESENT : CampaignState() {
        override var whenCart: CampaignState = this
        override var whenCartForm: CampaignState = this
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = this
    }

    object DISABLED : CampaignState() {
        override var whenCart: CampaignState = this
        override var whenCartForm: CampaignState = this
        override var whenConversion: CampaignState = this
        override var whenElse: CampaignState = this
    }

    /**
     * Result of parsing unrecognized text; any page types then lead to DISABLED.
     */
    object UNKNOWN : CampaignState() {
        override var whenCart: CampaignState = DISABLED
        override var whenCartForm: CampaignState = DISABLED
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = DISABLED
    }

    val name
        get() = toString()

    /**
     * Gives the lowercased simple class name, so FIRST_PRESENT becomes "first_present". fromString
     * compares against this form, so uppercase input does not match.
     */
    override fun toString() = this.javaClass.simpleName.lowercase(Locale.ROOT)

    companion object {
        // Named like an enum's valueOf but never throws; unmatched input returns UNKNOWN.
        @Suppress("FunctionName")
        fun valueOf(stateString: String): CampaignState {
            return fromString(stateString)
        }

        // Finds the sealed subclass object whose lowercase name matches, falling back to UNKNOWN
        private fun fromString(stateString: String): CampaignState {
            // Uses Kotlin reflection over the sealed subclasses; every subclass here is an object,
            // so objectInstance is non-null for each.
            return CampaignState::class.sealedSubclasses.firstOrNull {
                it.objectInstance?.toString() == stateString
            }?.objectInstance ?: UNKNOWN
        }
    }
}
