/*
 * Names the badge positions and maps the corner positions to and from string keys, with Custom
 * carrying its own coordinates.
 */
package com.minevel.aideal

sealed class BadgePositionOverride {
    object DEFAULT : BadgePositionOverride()
    object BottomRight : BadgePositionOverride()
    object BottomLeft : BadgePositionOverride()
    object TopRight : BadgePositionOverride()
    class Custom(val x: Float, val y: Float) : BadgePositionOverride()

    override fun toString(): String {
        /**
         * DEFAULT reaches else and prints "left_bottom", which fromString turns into BottomLeft
         * rather than DEFAULT. Custom prints "Custom", which drops its x and y.
         */
        return when (this) {
            is BottomRight -> "right_bottom"
            is TopRight -> "right_top"
            is BottomLeft -> "left_bottom"
            is Custom -> "Custom"
            else -> "left_bottom"
        }
    }

    companion object {
        fun fromString(badgePosition: String): BadgePositionOverride {
            // Matching is exact and case-sensitive, and any other string, "Custom" included,
            // yields DEFAULT.
            return when (badgePosition) {
                "right_top" -> TopRight
                "left_bottom" -> BottomLeft
                "right_bottom" -> BottomRight
                else -> DEFAULT
            }
        }
    }
}
