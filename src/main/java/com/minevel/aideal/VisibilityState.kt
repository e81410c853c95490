package com.minevel.aideal

import java.util.Locale

/**
 * Sent in behaviour rows as "visible" or "hidden".
 */
internal enum class VisibilityState {
    VISIBLE,
    HIDDEN;

    override fun toString() = name.lowercase(Locale.ROOT)
}
