/*
 * Converts a single PageType to and from its string form for the JSON layer.
 */
package com.minevel.aideal.model

import com.minevel.aideal.PageType
import com.minevel.common.json.ValueSerializer

object PageTypeSerializer: ValueSerializer<PageType> {
    override fun fromJsonValue(jsonValue: Any?): PageType {
        // The value is turned into a string first, so a null input reaches fromString as the text
        // "null".
        return PageType.fromString(jsonValue.toString())
    }

    override fun toJsonValue(value: PageType): Any {
        return value.toString()
    }
}
