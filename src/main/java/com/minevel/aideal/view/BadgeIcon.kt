/*
 * Builds a floating campaign badge: a transparent RelativeLayout that stacks a rounded square
 * tinted with the given color, an icon loaded from a URL and a countdown label along its bottom
 * edge. Construction adds the background, the icon and the label in that order, so later children
 * draw over earlier ones. The screen position lives in a companion-level pair shared by every
 * instance. updateCountdown turns the remaining milliseconds into a localized label through one of
 * three formatters, chosen by the language setting.
 */
package com.minevel.aideal.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.minevel.aideal.BadgePositionOverride
import com.minevel.aideal.ConfigLang
import com.minevel.aideal.R
import com.minevel.aideal.ext.dpToPx
import com.minevel.aideal.ext.loadImageByUrl

@SuppressLint("ViewConstructor")
class BadgeIcon(
    context: Context,
    private val baseColor: String?,
    notice: String?,
    private val iconUrl: String,
    private val messageLang: ConfigLang
) : RelativeLayout(context) {

    val presentText: String = notice ?: DEFAULT_PRESENT_TEXT

    /**
     * Moves the view and stores the same coordinates in the shared pair, so a badge built later
     * starts where this one was left.
     */
    fun setPosition(coordinate: Pair<Float, Float>) {
        x = coordinate.first
        y = coordinate.second
        positionXY = Pair(x, y)
    }

    val text = TextView(context)
    val badgeIconPosition get() = positionXY

    private val margin = 10.dpToPx().toFloat()
    /**
     * Assigning an equal value does nothing. A different value recomputes the corner position and
     * moves the badge at once.
     */
    var badgePositionOverride: BadgePositionOverride = BadgePositionOverride.None
        set(value) {
            if (value != field) {
                field = value
                val position = getDefaultBadgeIconPosition()
                setPosition(position)
            }
        }

    /**
     * Only rewrites the stored pair. The view's own x and y stay unchanged until setPosition is
     * called.
     */
    fun resetBadgeIconPosition() {
        positionXY = getDefaultBadgeIconPosition()
    }

    /**
     * Uses the whole-screen display metrics, not the parent's size. For a bottom corner, y is the
     * screen height minus 180dp: on a 1920 px screen where 180dp is 540 px, y = 1380. Right-hand
     * corners subtract the current width, which is 0 before the first layout.
     */
    private fun getDefaultBadgeIconPosition(): Pair<Float, Float> {
        val dm = Resources.getSystem().displayMetrics
        val bottomOffset = 180.dpToPx()
        return when (badgePositionOverride) {
            is BadgePositionOverride.None, is BadgePositionOverride.BottomLeft -> {
                // Bottom Left ( default position )
                Pair(
                    margin,
                    (dm.heightPixels - bottomOffset).toFloat()
                )
            }
            is BadgePositionOverride.BottomRight -> {
                // Bottom Right
                Pair(
                    dm.widthPixels - width - margin,
                    (dm.heightPixels - bottomOffset).toFloat()
                )
            }
            is BadgePositionOverride.TopRight -> {
                // Top Right
                Pair(
                    dm.widthPixels - width - margin,
                    margin
                )
            }
            is BadgePositionOverride.Custom -> {
                // Custom position; negative coordinates keep the current one
                val posX = (badgePositionOverride as? BadgePositionOverride.Custom)?.x ?: margin
                val posY = (badgePositionOverride as? BadgePositionOverride.Custom)?.y
                    ?: (dm.heightPixels - bottomOffset).toFloat()
                // A negative x or y in a Custom override keeps the view's current coordinate on
                // that axis, so x = -1, y = 300 moves the badge only vertically.
                Pair(
                    if (posX < 0) x else posX,
                    if (posY < 0) y else posY
                )
            }
        }
    }

    private fun addBackground() {
        setBackgroundColor(Color.parseColor(BACKGROUND_COLOR))
        // An unparsable color string is logged and replaced with red, so construction does not
        // fail.
        val preProcessedColor = try {
            Color.parseColor(baseColor)
        } catch (e: Exception) {
            Log.e("CampaignLayout", "updateBadge -> baseColor", e)
            Color.RED // fall back to red
        }
        val shapeDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Eight values, an x and a y radius for each of the four corners, give evenly rounded
            // corners.
            cornerRadii = floatArrayOf(
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat()
            )
            setColor(preProcessedColor)
        }
        val campaignSize = CAMPAIGN_SIZE.dpToPx()
        LayoutParams(campaignSize, campaignSize).also {
            it.addRule(ALIGN_PARENT_BOTTOM)
            // Inside apply, background resolves to the child view's own drawable property, not
            // this class's field. The shape therefore lands on the 60dp child, while the layout
            // keeps its transparent color.
            addView(background.apply {
                background = shapeDrawable
            }, it)
        }
    }

    private val background = View(context)

    private fun addIcon() {
        val iconWidth = ICON_SIZE.dpToPx()
        icon.apply {
            scaleType = ImageView.ScaleType.FIT_END
        }
        // The icon box spans the full height but sits 20dp above the bottom. FIT_END pushes the
        // image to the bottom of that box, just above the label.
        LayoutParams(iconWidth, LayoutParams.MATCH_PARENT).also {
            it.addRule(CENTER_HORIZONTAL)
            it.addRule(ALIGN_PARENT_BOTTOM)
            it.bottomMargin = BOTTOM_MARGIN.dpToPx()
            addView(icon, it)
        }
        icon.loadImageByUrl(iconUrl)
    }

    private val icon = ImageView(context)

    /**
     * Kotlin runs initializers and init blocks in declaration order, so margin, background and
     * icon already exist here. The default position is computed only while the shared pair is
     * still (0, 0).
     */
    init {
        if (positionXY.first == 0f && positionXY.second == 0f) {
            positionXY = getDefaultBadgeIconPosition()
        }
        addBackground()
        addIcon()
        addText()
    }

    private fun addText() {
        text.apply {
            text = DEFAULT_TEXT
            setTextColor(Color.parseColor(TEXT_COLOR))
            textSize = TEXT_SIZE
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }
        // The label is as wide as the background square and sits 5dp above its bottom, on top of
        // the colored area.
        LayoutParams(CAMPAIGN_SIZE.dpToPx(), TEXT_HEIGHT.dpToPx()).also {
            it.addRule(ALIGN_PARENT_BOTTOM)
            it.bottomMargin = TEXT_BOTTOM_MARGIN.dpToPx()
            addView(text, it)
        }
    }

    /**
     * The show or hide animation starts on every call, even when the visibility does not change.
     */
    override fun setVisibility(visibility: Int) {
        when (visibility) {
            View.VISIBLE -> startAnimation(AnimationUtils.loadAnimation(context, R.anim.badge_show))
            View.GONE, View.INVISIBLE -> startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.badge_hide
                )
            )
        }
        super.setVisibility(visibility)
    }

    // Update badge countdown
    fun updateCountdown(countDown: Long) {
        // countDown is in milliseconds, and each unit wraps at 60. For 3,725,000 ms: second = 5,
        // minute = 62 % 60 = 2, hour = 1, totalMinute = 62.
        val second = (countDown / 1000) % 60
        val minute = (countDown / (1000 * 60)) % 60
        val hour = (countDown / (1000 * 60 * 60)) % 60
        val hourString = hour.toString().padStart(2, '0')
        val minuteString = minute.toString().padStart(2, '0')
        val secondString = second.toString().padStart(2, '0')
        val totalMinute = minute + hour * 60
        val totalMinuteString = totalMinute.toString().padStart(2, '0')
        // For that input, the universal format gets "01", "02", "05" because hour > 0, while
        // English and Japanese get "62". For 45,000 ms totalMinute is 0, so English and Japanese
        // switch to the seconds-only string with "45".
        text.text = when (messageLang) {
            ConfigLang.UNIVERSAL -> getUniversalCountdown(
                hour,
                hourString,
                minuteString,
                secondString
            )
            ConfigLang.JAPANESE -> getJapaneseCountdown(totalMinute, totalMinuteString, secondString)
            ConfigLang.ENGLISH -> getEnglishCountdown(totalMinute, totalMinuteString, secondString)
        }
    }

    /**
     * Shows whole minutes while at least one remains, so 61,000 ms shows "01" and not the seconds.
     */
    private fun getEnglishCountdown(
        totalMinute: Long,
        totalMinuteString: String,
        secondString: String
    ): String {
        return if (totalMinute > 0) {
            context.getString(
                R.string.countdown_timer_eng_over_one_min,
                totalMinuteString
            )
        } else {
            context.getString(
                R.string.countdown_timer_eng_less_one_min,
                secondString
            )
        }
    }

    private fun getJapaneseCountdown(
        totalMinute: Long,
        totalMinuteString: String,
        secondString: String
    ): String {
        return if (totalMinute > 0) {
            context.getString(
                R.string.countdown_timer_jp_over_one_min,
                totalMinuteString
            )
        } else {
            context.getString(
                R.string.countdown_timer_jp_less_one_min,
                secondString
            )
        }
    }

    private fun getUniversalCountdown(
        hour: Long,
        hourString: String,
        minuteString: String,
        secondString: String
    ): String {
        // The hour field appears only while at least one full hour remains. Otherwise only minutes
        // and seconds are passed.
        return if (hour > 0) {
            context.getString(
                R.string.countdown_timer_universal_over_one_hour,
                hourString,
                minuteString,
                secondString
            )
        } else {
            context.getString(
                R.string.countdown_timer_universal_less_one_hour,
                minuteString,
                secondString
            )
        }
    }

    companion object {
        private const val CAMPAIGN_SIZE = 60
        private const val ICON_SIZE = 40
        private const val CORNER_RADIUS = 20
        private const val TEXT_HEIGHT = 14
        private const val TEXT_COLOR = "#FFFFFFFF"
        private const val TEXT_SIZE = 12F
        private const val TEXT_BOTTOM_MARGIN = 5
        private const val BOTTOM_MARGIN = 20
        private const val BACKGROUND_COLOR = "#00000000"
        private const val DEFAULT_TEXT = "60:00"
        private const val DEFAULT_PRESENT_TEXT = "NOTICE"
        /**
         * Because it lives in the companion, one position is shared by every BadgeIcon and
         * outlives any single instance.
         */
        private var positionXY = Pair(0f, 0f)
    }

}
