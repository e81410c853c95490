/*
 * An image view that shows the close drawable and plays a show or hide animation on every
 * visibility change before applying it. It plays even when the value is unchanged, so the hide
 * call at construction also animates.
 */
package com.minevel.aideal.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import com.minevel.aideal.R
import com.minevel.aideal.ext.dpToPx

class CloseButton(context: Context) : AppCompatImageView(context) {

    init {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.close_button))
        // When CampaignLayout adds this view with its own layout params, this default size is
        // replaced.
        layoutParams = FrameLayout.LayoutParams(36.dpToPx(), 36.dpToPx())
    }

    override fun setVisibility(visibility: Int) {
        when (visibility) {
            View.VISIBLE -> {
                startAnimation(AnimationUtils.loadAnimation(context, R.anim.modal_show))
            }
            View.INVISIBLE,
            View.GONE -> {
                startAnimation(AnimationUtils.loadAnimation(context, R.anim.modal_hide))
            }
        }

        super.setVisibility(visibility)
    }
}
