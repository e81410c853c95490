/*
 * Converts between dp and pixels using the system display density, read once, rounding to the
 * nearest integer.
 */
package com.minevel.aideal.ext

import android.content.res.Resources
import kotlin.math.roundToInt

internal val displayMetricDensity: Float by lazy { Resources.getSystem().displayMetrics.density }

internal fun Int.dpToPx() = (this * displayMetricDensity).roundToInt()
internal fun Int.pxToDp() = (this / displayMetricDensity).roundToInt()
