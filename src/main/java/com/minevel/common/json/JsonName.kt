package com.minevel.common.json

/**
 * The JSON key a field is written under, where it differs from the field's name.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonName(val name: String)
