/*
 * Wraps a BadgeConfiguration and registers the given observer on it at construction. Every member
 * here reads or writes that badgeConfig.
 */
package com.minevel.aideal

import java.util.Observer

class Configuration(badgeConfigObserver: Observer) {
    private val badgeConfig = BadgeConfiguration().also {
        it.addObserver(badgeConfigObserver)
    }

    var allowsBadgeDisplay: Boolean
        get() = badgeConfig.allowsDisplay
        set(value) {
            badgeConfig.allowsDisplay = value
        }

    fun badgePositionOverride(override: BadgePositionOverride) {
        badgeConfig.positionOverride = override
    }

    fun setBadgePosition(x: Float, y: Float) {
        badgeConfig.positionOverride = BadgePositionOverride.Custom(x, y)
    }

    /**
     * Resets by assigning None, not a Custom position.
     */
    fun resetBadgePosition() {
        badgeConfig.positionOverride = BadgePositionOverride.None
    }
}
