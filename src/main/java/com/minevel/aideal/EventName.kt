package com.minevel.aideal

import java.util.Locale

/**
 * Sent in behaviour rows as the key of {"scroll": true} or {"visibility": true}.
 */
internal enum class EventName {
    SCROLL,
    VISIBILITY;

    override fun toString() = name.lowercase(Locale.ROOT)
}
