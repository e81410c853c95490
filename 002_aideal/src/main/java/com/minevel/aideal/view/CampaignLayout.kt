/*
 * Shows a campaign as a full-screen overlay holding a centered HTML modal, a close button pinned
 * to the modal's top-right corner, and a badge icon. All three start hidden. updateCreativeDisplay
 * switches between showing the badge and showing the dimmed modal, and the taps on the background,
 * close button and badge all go back through it. The modal reports its events through
 * Modal.Listener, and campaign events go out through LayoutEventListener. While the badge is shown
 * in an offer state, a coroutine refreshes the badge countdown once a second until the offer end
 * time passes.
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
import com.minevel.aideal.CampaignState
import com.minevel.aideal.ConfigLang
import com.minevel.aideal.ext.dpToPx
import com.minevel.aideal.model.CampaignData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
class CampaignLayout(
    context: Context,
    private val campaignData: CampaignData,
    private val campaignEventListener: LayoutEventListener
) : RelativeLayout(context), Modal.Listener {

    /**
     * Only this class sets it. hideBadgeIcon and cancelCountDownCoroutine cancel it.
     */
    var job: Job? = null
        private set
    private val variables = campaignData.campaignConfig.variables
    private val enablesTimer: Boolean = variables.enablesTimer
    /**
     * A missing coupon code becomes an empty string, which onCopyCode treats as nothing to copy.
     */
    private val couponCode: String = campaignData.attributes.couponCode ?: ""
    private val modal =Modal(context, couponCode, this)
    private val closeButton = CloseButton(context)
    /**
     * Although declared lazy, the badge is built during construction, because init reads it first.
     */
    private val badgeIcon: BadgeIcon by lazy {
        BadgeIcon(
            context,
            variables.baseColor,
            variables.notice,
            variables.badgeIconUrl,
            ConfigLang.fromString(variables.countdownLang))
    }

    /**
     * The modal gets its id before addCloseButton anchors the close button to it. Views are hidden
     * before they are added, so nothing shows until updateCreativeDisplay runs.
     */
    init {
        badgeIcon.setBadgePositionOverride(variables.badgePosition)
        setViewId()
        hideViews()
        addViews()
        listenClicks()
    }

    /**
     * showWebView only loads the HTML. The modal and close button become visible only when this
     * callback runs.
     */
    override fun onPageFinished() {
        modal.visibility = View.VISIBLE
        closeButton.visibility = View.VISIBLE
    }

    override fun onCopyCode() {
        if (couponCode.isEmpty()) {
            Log.d("CampaignLayout", "No Coupon Code")
        } else {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(CLIP_DATA_LABEL, couponCode)
            clipboard.primaryClip = clip
            Toast.makeText(context, "Coupon Copied to Clipboard", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The listener receives onOfferTapped first and then onModalClosed from dismissModal.
     */
    override fun onClose() {
        campaignEventListener.onOfferTapped(context)
        dismissModal()
    }

    /**
     * For example, (false, true) opens the modal as a badge tap does, and (true, false) returns to
     * the badge after a dismissal. (false, false) sets the layout itself to GONE, and nothing here
     * sets it back to VISIBLE.
     */
    fun updateCreativeDisplay(showBadge: Boolean, showWebView: Boolean) {
        if (!showBadge && !showWebView) {
            badgeIcon.resetBadgeIconPosition()
            visibility = GONE
        }

        if (showBadge) showBadgeIcon() else hideBadgeIcon()

        if (showWebView) showWebView() else hideWebView()
    }

    fun cancelCountDownCoroutine() {
        job?.cancel()
    }

    /**
     * This changes only the badge's visibility and position. It does not start or cancel the
     * countdown job.
     */
    fun changeBadgePositionByConfiguration(badgeConfiguration: BadgeConfiguration) {
        if (badgeConfiguration.allowsDisplay) {
            badgeIcon.visibility = VISIBLE
        } else {
            badgeIcon.visibility = GONE
        }
        badgeIcon.setBadgePositionOverride(badgeConfiguration.positionOverride)
    }

    private fun setViewId() {
        // View.generateViewId exists only from API 17. Below that, the modal has no id for the
        // close button's RIGHT_OF and ALIGN_TOP rules to reference.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return
        modal.id = View.generateViewId()
    }

    private fun hideViews() {
        modal.visibility = GONE
        closeButton.visibility = GONE
        badgeIcon.visibility = GONE
    }

    private fun addViews() {
        addModal()
        addCloseButton()
        addBadgeIcon()
    }

    private fun addModal() {
        val webLayout = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        addView(modal, webLayout)
    }

    private fun addCloseButton() {
        // Negative margins of half the size move the button left and up, so its center sits on the
        // modal's corner. For example, 36dp at density 2 is 72px, which gives margins of -36px.
        val closeBtnSize = dpToPx(36)
        val param = RelativeLayout.LayoutParams(closeBtnSize, closeBtnSize).apply {
            addRule(RelativeLayout.RIGHT_OF, modal.id)
            addRule(RelativeLayout.ALIGN_TOP, modal.id)
            leftMargin = -closeBtnSize / 2
            topMargin = -closeBtnSize / 2
        }
        addView(closeButton, param)
    }

    private fun addBadgeIcon() {
        val width = dpToPx(60)
        // The extra BADGE_MARGIN_TOP makes the badge view 60dp wide and 80dp tall.
        val height = dpToPx(60 + BADGE_MARGIN_TOP)
        addView(badgeIcon, RelativeLayout.LayoutParams(width, height))
    }

    private fun listenClicks() {
        // A tap on the dimmed backdrop dismisses the modal. Turning clickability off lets later
        // taps pass through while only the badge shows.
        setOnClickListener {
            dismissModal()
            isClickable = false
        }

        // The close button reuses the backdrop's click path, so both close the modal the same way.
        closeButton.setOnClickListener {
            performClick()
        }

        // Hiding the badge also cancels its countdown before the modal opens.
        badgeIcon.setOnClickListener {
            updateCreativeDisplay(false, true)
        }
    }

    /**
     * Showing the badge again can restart the countdown before the listener is told.
     */
    private fun dismissModal() {
        updateCreativeDisplay(true, false)
        campaignEventListener.onModalClosed()
    }

    private fun showWebView() {
        // The HTML is reloaded on every show.
        val html = campaignData.html
        modal.loadDataWithBaseURL(null, html, MIME_TYPE, ENCODING, null)
        setBackgroundColor(Color.BLACK)
        // An alpha of 128 out of 255 dims the content underneath by about half. Being clickable
        // lets the backdrop catch taps.
        background.alpha = 128
        isClickable = true
    }

    private fun showBadgeIcon() {
        setBadgeIconPosition()
        badgeIcon.visibility = VISIBLE
        val sessionState = campaignData.currentState
        // The countdown runs for FIRST_OFFER in all cases, but for OFFER only when the timer is
        // enabled.
        if (sessionState == CampaignState.FIRST_OFFER ||
            (sessionState == CampaignState.OFFER && enablesTimer)
        ) {
            // start count down
            job = GlobalScope.launch(Dispatchers.Main) {
                // It runs on the main dispatcher so the badge updates on the UI thread. Being in
                // GlobalScope, it stops only through job cancellation.
                val offerEndTime = campaignData.offerEndTime
                var countDown = offerEndTime - System.currentTimeMillis()
                // The remaining time is recalculated from the clock after each one-second delay.
                // For example, an end time 2500ms away shows 2500, then about 1500, then about
                // 500, and then the loop exits.
                while (countDown > 0) {
                    val cdSessionState = campaignData.currentState
                    // Leaving the offer states breaks out with countDown still positive, so the
                    // completion event does not fire.
                    if (cdSessionState != CampaignState.OFFER &&
                        cdSessionState != CampaignState.FIRST_OFFER
                    ) break
                    badgeIcon.updateCountdown(countDown)
                    delay(1000)
                    countDown = offerEndTime - System.currentTimeMillis()
                }
                // This is also true when the end time had already passed before the loop, so
                // completion fires immediately.
                if (countDown <= 0) {
                    // fires time's up event
                    campaignEventListener.onCountDownCompleted()
                    updateCreativeDisplay(false, false)
                }
            }
        } else if (sessionState == CampaignState.PRESENT ||
            sessionState == CampaignState.FIRST_PRESENT ||
            sessionState == CampaignState.OFFER
        ) {
            // Present states, and an offer whose timer is off, show static text and start no
            // countdown.
            badgeIcon.text.text = badgeIcon.presentText
        } else {
            // Any other state hides both the badge and the modal.
            updateCreativeDisplay(false, false)
        }
    }

    private fun setBadgeIconPosition() {
        val badgePos = badgeIcon.badgeIconPosition
        badgeIcon.position = badgePos
    }

    private fun hideWebView() {
        modal.visibility = GONE
        closeButton.visibility = GONE
        setBackgroundColor(Color.TRANSPARENT)
        isClickable = false
    }

    private fun hideBadgeIcon() {
        // Cancelling stops further badge updates and the completion event while the badge is
        // hidden.
        job?.cancel()
        badgeIcon.visibility = GONE
    }

    fun badgeIconVisibility() = badgeIcon.visibility

    fun modalVisibility() = modal.visibility

    fun closeBtnVisibility() = closeButton.visibility

    interface LayoutEventListener {
        fun onModalClosed()
        fun onOfferTapped(context: Context)
        fun onCountDownCompleted()
    }

    companion object {
        const val DEFAULT_BASE_COLOR = "#ff4646"
        const val DEFAULT_NOTICE = "NOTICE"
        const val DEFAULT_ICON_URL = "https://cdn.example/campaigns/coupon/icons/bell.png"
        const val DEFAULT_COUNTDOWN_LANG = "universal"
        const val DEFAULT_BADGE_POSITION = "left_bottom"

        /**
         * This is the extra badge height in dp, added on top of the 60dp icon size.
         */
        private const val BADGE_MARGIN_TOP = 20
        private const val CLIP_DATA_LABEL = "aiDealCouponCode"
        private const val MIME_TYPE = "text/html"
        private const val ENCODING = "UTF-8"
    }
}
