package com.minevel.aideal

/**
 * Actions the app reports through AiDeal.log(action).
 */
enum class CustomAction {
    OFFER_TAPPED
}
