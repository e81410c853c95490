/*
 * Three view strings; only present is nullable, and it defaults to null.
 */
package com.minevel.aideal.model

internal data class Views(
    val offer: String = "",
    val present: String? = null,
    val repop: String = ""
)
