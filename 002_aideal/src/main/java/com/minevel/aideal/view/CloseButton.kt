/*
 * Shows the close icon as a 36dp image that plays a show or hide animation whenever its visibility
 * actually changes.
 */
package com.minevel.aideal.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import com.minevel.aideal.R
import com.minevel.aideal.ext.dpToPx

class CloseButton(context: Context) : AppCompatImageView(context) {
    init {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.close_button))
        // CampaignLayout replaces these params with its own RelativeLayout params when it adds the
        // button.
        layoutParams = FrameLayout.LayoutParams(dpToPx(36), dpToPx(36))
    }

    override fun setVisibility(visibility: Int) {
        // An unchanged value returns early, so the animation does not replay. Switching between
        // INVISIBLE and GONE still plays the hide animation.
        if (visibility == getVisibility()) return

        when (visibility) {
            VISIBLE -> startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.modal_show))
            INVISIBLE, GONE -> startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.modal_hide))
        }
        super.setVisibility(visibility)
    }
}
