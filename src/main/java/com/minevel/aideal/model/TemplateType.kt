/*
 * Maps the config's template_type string to a template kind; an unmatched string becomes UNKNOWN.
 */
package com.minevel.aideal.model

internal enum class TemplateType(val type: String) {
    STANDARD("timesale_ver5_app"),
    ONE_STEP("bannar_and_link_app"),
    UNKNOWN("");

    companion object {
        fun fromString(type: String): TemplateType =
            values().firstOrNull { it.type == type } ?: UNKNOWN
    }
}
