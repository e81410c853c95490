/*
 * Shows one TextView and ties the SDK's logging to the activity's time in the foreground:
 * startLogging with a TOP page type on each resume, stopLogging on each pause.
 */
package com.minevel.example

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.minevel.AiDeal
import com.minevel.aideal.Attributes
import com.minevel.aideal.PageType

/** The app's one page: the SDK logs it while it is on screen. */
@ExperimentalUnsignedTypes
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Example shop" })
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, so each return to the foreground starts logging again.
        AiDeal.getInstance().startLogging(this, Attributes.Builder().pageType(PageType.TOP).build())
    }

    override fun onPause() {
        super.onPause()
        AiDeal.getInstance().stopLogging(this)
    }
}
