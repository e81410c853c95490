/*
 * Holds badge display settings and notifies registered observers each time a setting actually
 * changes.
 */
package com.minevel.aideal

import java.util.Observable

internal class BadgeConfiguration : Observable() {
    var allowsDisplay: Boolean = true
        set(value) {
            // Assigning the current value returns early, so no-op writes reach no observer.
            if (field == value) return
            field = value
            setChanged()
            notifyObservers()
        }

    var positionOverride: BadgePositionOverride = BadgePositionOverride.DEFAULT
        set(value) {
            if (field == value) return
            field = value
            setChanged()
            notifyObservers()
        }
}
