/*
 * Extension helpers that Base64-encode and decode a string using the platform default charset, and
 * escape a string so it can sit inside a JavaScript string literal.
 */
package com.minevel.aideal.ext

import android.os.Build
import androidx.annotation.RequiresApi
import java.util.Base64

/**
 * java.util.Base64 exists only from API 26, hence the annotation.
 */
@RequiresApi(Build.VERSION_CODES.O)
internal fun String.encodeToBase64(): String {
    return Base64.getEncoder().encodeToString(this.toByteArray())
}

@RequiresApi(Build.VERSION_CODES.O)
internal fun String.decodeFromBase64(): String {
    return String(Base64.getDecoder().decode(this))
}

/**
 * Only newline, backslash and both quote characters are escaped; for example a'b becomes a\'b.
 */
internal fun String.escapeForJavascript(): String =
    this.toCharArray().fold(StringBuilder()) { sb, c ->
        when {
            c == '\n' -> sb.append("\\n")
            c == '\\' -> sb.append("\\\\")
            c == '\'' -> sb.append("\\'")
            c == '"'  -> sb.append("\\\"")
            else -> sb.append(c)
        }
    }.toString()
