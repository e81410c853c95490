/*
 * Carries user, session and price fields for init data, with snake_case JSON keys set by the
 * @JsonName annotations.
 */
package com.minevel.aideal.model

import com.minevel.aideal.PageType
import com.minevel.common.json.CustomSerializer
import com.minevel.common.json.JsonName
import java.util.ArrayList

/**
 * Page types are written as a list of their strings, but PageTypesSerializer discards them on
 * reading and yields an empty list.
 */
internal data class InitData(
    val uuid: String?,
    val usid: String?,
    val sid: String?,
    @JsonName(name = "page_types") @CustomSerializer(PageTypesSerializer::class) val pageTypes: ArrayList<PageType>,
    @JsonName(name = "is_login") val loggedIn: Boolean?,
    @JsonName(name = "item_price") val itemPrice: Float?,
    @JsonName(name = "cart_price") val cartPrice: Float?,
    @JsonName(name = "sdk_version") val sdkVersion: String = "3.6.1"
)
