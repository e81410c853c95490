package com.minevel.aideal.model

import com.minevel.aideal.PageType
import com.minevel.common.json.ValueSerializer
import java.util.ArrayList

object PageTypesSerializer : ValueSerializer<ArrayList<PageType>> {
    // Incoming page types are ignored; an empty list is always returned.
    override fun fromJsonValue(jsonValue: Any?): ArrayList<PageType> {
        return arrayListOf()
    }

    /**
     * Each page type becomes its toString text, kept in list order; an empty list yields an empty
     * list.
     */
    override fun toJsonValue(value: ArrayList<PageType>): Any {
        return value.map { it.toString() }
    }
}
