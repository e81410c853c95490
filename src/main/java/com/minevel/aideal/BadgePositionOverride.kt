/*
 * Badge placement choices: none, three fixed corners, or Custom x/y, which equality compares by
 * instance, not coordinates.
 */
package com.minevel.aideal

sealed class BadgePositionOverride {
    object None : BadgePositionOverride()
    object BottomRight : BadgePositionOverride()
    object BottomLeft : BadgePositionOverride()
    object TopRight : BadgePositionOverride()
    class Custom(val x: Float, val y: Float) : BadgePositionOverride()
}
