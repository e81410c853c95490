/*
 * Shows the uuid, usid and sid from the AiDeal instance's cache, with a placeholder string for any
 * that is absent. A reset button clears the cache and redraws the values.
 */
package com.minevel.aideal.console

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.minevel.AiDeal
import com.minevel.aideal.CacheStorage
import com.minevel.aideal.R

@ExperimentalUnsignedTypes
internal class SessionFragment : Fragment() {

    private var rootView: View? = null

    /**
     * The instance is fetched when the fragment is constructed.
     */
    private val aiDeal = AiDeal.getInstance()

    /**
     * Resolved lazily, on the first setText call in onViewCreated.
     */
    private val cacheStorage: CacheStorage by lazy { aiDeal.cacheStorage }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_session, container, false)

        return rootView

    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        setText()

        rootView?.findViewById<View?>(R.id.btnReset)?.setOnClickListener {

            // setText runs right after clearing, so the fields re-read the cache and show whatever
            // it still holds.
            cacheStorage.clear()

            setText()

        }

    }

    /**
     * Views are looked up on each call, and a null rootView or missing view makes that assignment
     * a no-op.
     */
    private fun setText() {

        // activity is dereferenced here, so this only works while the fragment is attached.
        rootView?.findViewById<TextView?>(R.id.txtUuid)?.text =

            cacheStorage.getString("aiDealUuid") ?: activity.getString(R.string.console_session_null)

        rootView?.findViewById<TextView?>(R.id.txtUsid)?.text =

            cacheStorage.getString("aiDealUsid") ?: activity.getString(R.string.console_session_null)

        rootView?.findViewById<TextView?>(R.id.txtSid)?.text =

            cacheStorage.getString("aiDealSid") ?: activity.getString(R.string.console_session_null)

    }

    companion object {

        @JvmStatic
        fun newInstance(): SessionFragment {

            return SessionFragment()

        }

    }

}
