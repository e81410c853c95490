/*
 * Writes a TemplateType as its type field and reads it back through TemplateType.fromString.
 */
package com.minevel.aideal.model

import com.minevel.common.json.ValueSerializer

object TemplateTypeSerializer : ValueSerializer<TemplateType> {
    override fun fromJsonValue(jsonValue: Any?): TemplateType {
        // A null input arrives here as the text "null".
        return TemplateType.fromString(jsonValue.toString())
    }

    override fun toJsonValue(value: TemplateType): Any {
        return value.type
    }
}
