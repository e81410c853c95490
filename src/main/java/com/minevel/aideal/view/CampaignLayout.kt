/*
 * Hosts a campaign as an overlay made of a centered modal that loads the campaign HTML, a close
 * button pinned to the modal's top-right corner, and a badge icon. The constructor reads the
 * campaign's "variables" config, builds the children hidden, adds them and wires clicks. Every
 * switch between badge and web view goes through updateCreativeDisplay. Tapping the badge opens
 * the web view, and tapping the backdrop or close button returns to the badge. While the campaign
 * is in an offer state, the badge runs a one-second countdown coroutine kept in job, and when it
 * reaches zero the listener is told and both parts are hidden.
 */
package com.minevel.aideal.view

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.minevel.aideal.BadgeConfiguration
import com.minevel.aideal.BadgePositionOverride
import com.minevel.aideal.CampaignState
import com.minevel.aideal.ConfigLang
import com.minevel.aideal.ext.dpToPx
import com.minevel.aideal.model.CampaignData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@SuppressLint("ViewConstructor")
internal class CampaignLayout(
    context: Context,
    private val campaignData: CampaignData,
    private val campaignEventListener: LayoutEventListener
) : RelativeLayout(context), Modal.Listener {

    companion object {
        private const val BADGE_MARGIN_TOP = 20

        private const val DEFAULT_BASE_COLOR = "#ff4646"
        private const val DEFAULT_NOTICE = "NOTICE"
        private const val DEFAULT_ICON_URL = "https://cdn.example/assets/campaigns/coupon/icons/bell.png"
        private const val DEFAULT_COUNTDOWN_LANG = "universal"
        private const val DEFAULT_BADGE_POSITION = "left_bottom"

        private const val CLIP_DATA_LABEL = "aiDealCouponCode"

        private const val MIME_TYPE = "text/html"
        private const val ENCODING = "UTF-8"
    }

    private val variables: JSONObject
    private val enablesTimer: Boolean
    private val couponCode: String
    private val modal: Modal
    private val closeButton: CloseButton
    /**
     * Lazy because it reads variables, which is only assigned inside init, and its first access
     * comes later in init when the position override is set.
     */
    private val badgeIcon: BadgeIcon by lazy {
        val baseColor = variables.optString("base_color", DEFAULT_BASE_COLOR)
        val notice = variables.optString("notice", DEFAULT_NOTICE)
        val iconUrl = variables.optString("badge_icon_url", DEFAULT_ICON_URL)
        val countdownLang = variables.optString("countdown_lang", DEFAULT_COUNTDOWN_LANG)
        val messageLang = ConfigLang.fromString(countdownLang)
        BadgeIcon(context, baseColor, notice, iconUrl, messageLang)
    }

    /**
     * Holds the latest countdown coroutine, so that hideBadgeIcon and cancelCountDownCoroutine can
     * stop it.
     */
    var job: Job? = null
        private set

    /**
     * Order matters: the modal id must exist before addViews, because the close button's layout
     * rules point at it, and the views are hidden before they are attached.
     */
    init {
        variables = campaignData.config.optJSONObject("variables") ?: JSONObject()
        enablesTimer = variables.optBoolean("enables_timer", true)
        couponCode = campaignData.attributes.optString("coupon_code", "")
        modal = Modal(context, couponCode, this)
        closeButton = CloseButton(context)

        val badgePosition = variables.optString("badge_position", DEFAULT_BADGE_POSITION)
        badgeIcon.badgePositionOverride = decodeBadgePosition(badgePosition)

        setViewId()
        hideViews()
        addViews()
        listenClicks()
    }

    //Called from modal when WebView load data complete
    override fun onPageFinished() {
        // The modal and close button appear only once the HTML has loaded, which is why
        // showWebView does not make them visible itself.
        modal.visibility = View.VISIBLE
        closeButton.visibility = View.VISIBLE
    }

    //Called from modal when WebView touched the event to copy code
    override fun onCopyCode() {
        // A missing coupon_code attribute defaults to an empty string, so nothing is copied.
        if (couponCode.isEmpty()) {
            Log.d("CampaignLayout", "No Coupon Code")
            return
        }
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(CLIP_DATA_LABEL, couponCode)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "Coupon Copied to Clipboard", Toast.LENGTH_SHORT).show()
    }

    //Called from modal when WebView touched the event to close modal
    override fun onClose() {
        // The listener hears about the tap first, and dismissModal then also fires onModalClosed,
        // so the callbacks arrive in that order.
        campaignEventListener.onOfferTapped(context)
        dismissModal()
    }

    /**
     * For example, (false, true) from a badge tap cancels the countdown, hides the badge, loads
     * the HTML and dims the backdrop.
     */
    fun updateCreativeDisplay(showBadge: Boolean, showWebView: Boolean) {
        if (showBadge) {
            showBadgeIcon()
        } else {
            hideBadgeIcon()
        }

        if (showWebView) {
            showWebView()
        } else {
            hideWebView()
        }

        // The badge position is reset only when both parts end up hidden.
        if (!showBadge && !showWebView) {
            badgeIcon.resetBadgeIconPosition()
        }
    }

    fun cancelCountDownCoroutine() {
        job?.cancel()
    }

    /**
     * Changes only visibility and the override; a running countdown job is left as it is.
     */
    fun changeBadgePositionByConfiguration(badgeConfiguration: BadgeConfiguration) {
        if (badgeConfiguration.allowsDisplay) {
            badgeIcon.visibility = View.VISIBLE
        } else {
            badgeIcon.visibility = View.GONE
        }
        badgeIcon.badgePositionOverride = badgeConfiguration.positionOverride
    }

    private fun setViewId() {
        if (Build.VERSION.SDK_INT < 17) {
            return
        }
        modal.id = View.generateViewId()
    }

    private fun hideViews() {
        modal.visibility = View.GONE
        closeButton.visibility = View.GONE
        badgeIcon.visibility = View.GONE
    }

    private fun addViews() {
        addModal()
        addCloseButton()
        addBadgeIcon()
    }

    private fun addModal() {
        val webLayout = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        webLayout.addRule(CENTER_IN_PARENT)
        addView(modal, webLayout)
    }

    private fun addCloseButton() {
        // The negative half-size margins move the 36dp button up and left by 18dp, so its center
        // sits on the modal's top-right corner.
        val closeBtnSize = 36.dpToPx()
        val param = LayoutParams(closeBtnSize, closeBtnSize)

        param.addRule(RIGHT_OF, modal.id)
        param.addRule(ALIGN_TOP, modal.id)
        param.leftMargin = -closeBtnSize / 2
        param.topMargin = -closeBtnSize / 2

        addView(closeButton, param)
    }

    private fun addBadgeIcon() {
        val width = 60.dpToPx()
        val height = 80.dpToPx()

        addView(badgeIcon, LayoutParams(width, height))
    }

    private fun listenClicks() {
        // A tap on the dimmed backdrop outside the modal dismisses it back to the badge.
        setOnClickListener {
            dismissModal()
            isClickable = false
        }

        // Goes through performClick, so the close button takes the same path as a backdrop tap.
        closeButton.setOnClickListener {
            performClick()
        }

        badgeIcon.setOnClickListener {
            updateCreativeDisplay(false, true)
        }
    }

    private fun dismissModal() {
        updateCreativeDisplay(true, false)
        campaignEventListener.onModalClosed()
    }

    private fun showWebView() {
        val html = campaignData.html
        modal.loadDataWithBaseURL(null, html, MIME_TYPE, ENCODING, null)
        // setBackgroundColor installs a color drawable, and alpha 128 of 255 makes the black about
        // half transparent.
        setBackgroundColor(Color.BLACK)
        background.alpha = 128
        // Makes the backdrop consume taps, so that a tap dismisses the modal instead of reaching
        // the views behind it.
        isClickable = true
    }

    private fun showBadgeIcon() {
        setBadgeIconPosition()
        badgeIcon.visibility = View.VISIBLE
        val sessionState = campaignData.currentState

        // FIRST_OFFER always counts down, and OFFER counts down only when enables_timer is on (the
        // default is true).
        when {
            sessionState == CampaignState.FIRST_OFFER ||
                    (sessionState == CampaignState.OFFER && enablesTimer) -> {
                // Runs on the main dispatcher because each tick updates the badge view.
                job = GlobalScope.launch(Dispatchers.Main) {
                    val offerEndTime = campaignData.offerEndTime
                    // Milliseconds left. For example, with an end time 3500 ms ahead, the badge
                    // shows 3500, then about 2500, 1500 and 500, and the next value is 0 or less,
                    // which ends the loop.
                    var countDown = offerEndTime - System.currentTimeMillis()

                    while (true) {
                        if (countDown <= 0L) {
                            break
                        }
                        // The state is re-read on every tick, so moving out of an offer state
                        // stops the loop with countDown still positive, and completion is then not
                        // reported.
                        val cdSessionState = campaignData.currentState
                        if (cdSessionState != CampaignState.OFFER &&
                            cdSessionState != CampaignState.FIRST_OFFER
                        ) {
                            break
                        }
                        badgeIcon.updateCountdown(countDown)
                        delay(1000)
                        countDown = offerEndTime - System.currentTimeMillis()
                    }
                    // Reached only when time ran out or the loop broke. A cancelled job stops at
                    // delay and never gets here.
                    if (countDown <= 0) {
                        campaignEventListener.onCountDownCompleted()
                        updateCreativeDisplay(false, false)
                    }
                }
            }
            sessionState == CampaignState.PRESENT ||
                    sessionState == CampaignState.FIRST_PRESENT ||
                    sessionState == CampaignState.OFFER -> {
                // Present states, and an offer whose timer is off, show fixed text and no timer.
                badgeIcon.text.text = badgeIcon.presentText
            }
            else -> {
                // Any other state hides both parts and resets the badge position.
                updateCreativeDisplay(false, false)
            }
        }
    }

    private fun setBadgeIconPosition() {
        val badgePos = badgeIcon.badgeIconPosition
        badgeIcon.setPosition(badgePos)
    }

    private fun hideWebView() {
        modal.visibility = View.GONE
        closeButton.visibility = View.GONE
        setBackgroundColor(Color.TRANSPARENT)
        isClickable = false
    }

    private fun hideBadgeIcon() {
        // The countdown is cancelled first, so a hidden badge receives no more updates.
        job?.cancel()
        badgeIcon.visibility = View.GONE
    }

    /**
     * Any string other than the three listed, including an empty one, maps to None.
     */
    private fun decodeBadgePosition(badgePosition: String): BadgePositionOverride {
        return when (badgePosition) {
            "left_bottom" -> BadgePositionOverride.BottomLeft
            "right_bottom" -> BadgePositionOverride.BottomRight
            "right_top" -> BadgePositionOverride.TopRight
            else -> BadgePositionOverride.None
        }
    }

    /**
     * These getters report the children's current visibility.
     */
    fun badgeIconVisibility(): Int = badgeIcon.visibility

    fun modalVisibility(): Int = modal.visibility

    fun closeBtnVisibility(): Int = closeButton.visibility

    /**
     * Callbacks to the owner of this layout: closing the modal, tapping the offer in the page, and
     * the countdown reaching zero.
     */
    interface LayoutEventListener {
        fun onModalClosed()
        fun onOfferTapped(context: Context)
        fun onCountDownCompleted()
    }
}
