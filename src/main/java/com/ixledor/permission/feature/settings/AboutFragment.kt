/*
 * Shows the about screen. It fills in the version label and wires five rows to actions. Review
 * fires a main view model event; the other four pass the context to AppUtil helpers for the
 * developer page, privacy policy, sharing and email. On every resume it sets the shared toolbar
 * state.
 */
package com.ixledor.permission.feature.settings

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixledor.permission.R
import com.ixledor.permission.base.BaseFragment
import com.ixledor.permission.util.AppUtil

class AboutFragment : BaseFragment() {

    override fun onViewCreated(view: View?) {
        // The label is the version string resource followed by a colon and the fixed number 1.2.1.
        this.view!!.findViewById<TextView>(R.id.version).text = getString(R.string.version).plus(": 1.2.1")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Listeners attach once the activity exists; each context!! throws if a click arrives
        // after the fragment is detached.
        view!!.findViewById<RelativeLayout>(R.id.review).setOnClickListener {
            getMainViewModel().reviewEvent.call()
        }

        view!!.findViewById<RelativeLayout>(R.id.devPage).setOnClickListener {
            AppUtil.viewDevPage(context!!)
        }

        view!!.findViewById<RelativeLayout>(R.id.privacyPolicy).setOnClickListener {
            AppUtil.viewPrivacy(context!!)
        }

        view!!.findViewById<RelativeLayout>(R.id.share).setOnClickListener {
            AppUtil.share(context!!)
        }

        view!!.findViewById<RelativeLayout>(R.id.feedback).setOnClickListener {
            AppUtil.sendEmail(context!!)
        }
    }

    override fun onResume() {
        super.onResume()
        // Repeated on every resume so the back button and the About title return after another
        // screen has changed this shared state.
        getMainViewModel().showBackButtonEvent.value = true
        getMainViewModel().showTitleEvent.value = getString(R.string.about)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_about
    }
}
