package com.minevel.aideal

/**
 * The badge countdown's language, from the campaign's countdown_lang; unknown values give UNIVERSAL.
 */
enum class ConfigLang(val lang: String) {
    UNIVERSAL("universal"),
    JAPANESE("japanese"),
    ENGLISH("english");

    companion object {
        fun fromString(lang: String): ConfigLang =
            values().firstOrNull { it.lang == lang } ?: UNIVERSAL
    }
}
