/*
 * Wall-clock milliseconds, read fresh each time timeInMillis is accessed.
 */
package com.minevel.aideal

class SystemTimer {
    val timeInMillis: Long
        get() = System.currentTimeMillis()
}
