/*
 * Maps BadgePositionOverride to and from its string form; any incoming value, including null as
 * "null", is parsed from its toString text.
 */
package com.minevel.aideal.model

import com.minevel.aideal.BadgePositionOverride
import com.minevel.common.json.ValueSerializer

object BadgePositionOverrideSerializer : ValueSerializer<BadgePositionOverride> {
    override fun fromJsonValue(jsonValue: Any?): BadgePositionOverride {
        return BadgePositionOverride.fromString(jsonValue.toString())
    }

    override fun toJsonValue(value: BadgePositionOverride): Any? {
        return value.toString()
    }
}
