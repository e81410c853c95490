/*
 * Observable badge settings: each setter skips a value equal to the current one, otherwise stores
 * it, calls setChanged (without which notifyObservers delivers nothing) and notifies observers.
 */
package com.minevel.aideal

import java.util.Observable

class BadgeConfiguration : Observable() {

    var allowsDisplay = true
        set(value) {
            if (field == value) return
            field = value
            setChanged()
            notifyObservers()
        }

    var positionOverride: BadgePositionOverride = BadgePositionOverride.None
        set(value) {
            if (field == value) return
            field = value
            setChanged()
            notifyObservers()
        }
}
