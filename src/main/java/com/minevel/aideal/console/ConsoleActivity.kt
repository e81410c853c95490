/*
 * Hosts the console screens. Tapping the session entry swaps a SessionFragment into the frame and
 * pushes it on the back stack, so Back unwinds those fragments before closing the activity.
 */
package com.minevel.aideal.console

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.minevel.aideal.R

@ExperimentalUnsignedTypes
internal class ConsoleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.console_activity)

        setupViews()

    }

    override fun onBackPressed() {

        // The platform's Back pops a fragment itself, so it runs only when none is left to pop.
        if (fragmentManager.backStackEntryCount == 0) super.onBackPressed()

        fragmentManager.popBackStack()

    }

    private fun setupViews() {

        findViewById<View?>(R.id.txtSession)?.setOnClickListener {

            showFragment(SessionFragment.newInstance())

        }

    }

    private fun showFragment(fragment: Fragment) {

        // Passing null to addToBackStack records an unnamed entry, which one Back press pops to
        // show the previous content.
        fragmentManager.beginTransaction()
            .replace(R.id.frameLayout, fragment)
            .addToBackStack(null)
            .commit()

    }

    internal companion object {

        /**
         * Builds an explicit intent for this activity; starting it is left to the caller.
         */
        fun getIntent(context: Context): Intent {

            return Intent(context, ConsoleActivity::class.java)

        }

    }

}
