/*
 * Top-level string constants; as const val, they are inlined at each use.
 */
package com.minevel.aideal

const val AIDEAL_OFFER_TAPPED = "aideal_offer_tapped"
const val AIDEAL_ELEMENT_ID = "element_id"
