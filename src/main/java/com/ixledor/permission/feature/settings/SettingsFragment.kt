/*
 * Settings screen where each row flips a boolean stored through AppUtil under a string key and
 * mirrors it into a SwitchButton. A click reads the value with a default, stores its negation and
 * sets the switch. The tracker and touch rows first check a system prerequisite, a running service
 * or the overlay permission, and send the user to grant it. After the change they broadcast the
 * position action. onResume forces those two keys to false when the prerequisite is missing, then
 * reloads all five switches from storage.
 */
package com.ixledor.permission.feature.settings

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.ixledor.customview.SwitchButton
import com.ixledor.permission.R
import com.ixledor.permission.base.BaseFragment
import com.ixledor.permission.model.AppBundle
import com.ixledor.permission.util.AppUtil
import com.ixledor.permission.util.Constant

class SettingsFragment : BaseFragment() {

    override fun onViewCreated(view: View?) {

        this.view!!.findViewById<RelativeLayout>(R.id.aboutCon).setOnClickListener {
            // Navigation goes through the shared view model: an AppBundle carrying ABOUT_TAG and
            // no payload is posted to showFragmentEvent.
            getMainViewModel().showFragmentEvent.value = (AppBundle(Constant.ABOUT_TAG, null))
        }

        this.view!!.findViewById<RelativeLayout>(R.id.upgradeCon).setOnClickListener {
            getMainViewModel().upgradeEvent.call()
        }

        this.view!!.findViewById<RelativeLayout>(R.id.enableContainer).setOnClickListener {
            context?.run {
                // The dialog does not stop the toggle below it. With the service stopped, onResume
                // has stored false, so this click stores true and shows the switch on while the
                // dialog asks for activation; Cancel later turns it back off.
                if (!AppUtil.isServiceRunning(this)) {
                    askPermissionTracker()
                }
                val value = AppUtil.getBoolean(this, "permission_tracker", true)
                AppUtil.setBoolean(this, "permission_tracker", !value)
                this@SettingsFragment.view!!.findViewById<SwitchButton>(R.id.enableCheck).setChecked(!value)

                // Sent only after the stored value changes, so the broadcast follows the new
                // setting.
                AppUtil.sendBroadcast(this, "com.ixledor.permission.position.action")
            }
        }

        this.view!!.findViewById<RelativeLayout>(R.id.supportTouchContainer).setOnClickListener {
            context?.run {
                if (!AppUtil.canDrawOverlays(this)) {
                    getMainViewModel().showToastEvent.value = this@SettingsFragment.getString(R.string.allow_permission_toast)
                    // Settings opens one second after the toast is posted, so the toast appears
                    // first. It does not open if the fragment has left its activity by then.
                    Handler().postDelayed({
                        this@SettingsFragment.context?.let { this@SettingsFragment.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${it.packageName}"))) }
                    }, 1000)
                }
                // Default false, so a first click with nothing stored saves true. This also
                // happens while the overlay permission is still missing, until onResume clears it
                // again.
                val value = AppUtil.getBoolean(this, "support_touch", false)
                AppUtil.setBoolean(this, "support_touch", !value)
                this@SettingsFragment.view!!.findViewById<SwitchButton>(R.id.supportTouchCheck).setChecked(!value)

                AppUtil.sendBroadcast(this, "com.ixledor.permission.position.action")
            }
        }

        this.view!!.findViewById<RelativeLayout>(R.id.ignoreCon).setOnClickListener {
            context?.run {
                // This row and the two hide rows only store the flag and update the switch; no
                // broadcast is sent for them.
                val value = AppUtil.getBoolean(this, "ignore_system", false)
                AppUtil.setBoolean(this, "ignore_system", !value)
                this@SettingsFragment.view!!.findViewById<SwitchButton>(R.id.ignoreCheck).setChecked(!value)
            }
        }

        this.view!!.findViewById<RelativeLayout>(R.id.hidePermissionCon).setOnClickListener {
            context?.run {
                // The default true must match the one in onResume, or the first click would flip
                // from a different value than the switch displayed.
                val value = AppUtil.getBoolean(this, "hide_no_per", true)
                AppUtil.setBoolean(this, "hide_no_per", !value)
                this@SettingsFragment.view!!.findViewById<SwitchButton>(R.id.hidePermissionCheck).setChecked(!value)
            }
        }

        this.view!!.findViewById<RelativeLayout>(R.id.hideGrantedContainer).setOnClickListener {
            context?.run {
                val value = AppUtil.getBoolean(this, "hide_no_grant_per", false)
                AppUtil.setBoolean(this, "hide_no_grant_per", !value)
                this@SettingsFragment.view!!.findViewById<SwitchButton>(R.id.hideGrantedCheck).setChecked(!value)
            }
        }

        this.view!!.findViewById<RelativeLayout>(R.id.upgradeCon).setOnClickListener {
            context?.run {
                getMainViewModel().upgradeEvent.call()
            }
        }

    }

    /**
     * Explains why the tracker needs activation. OK opens the system accessibility settings and
     * posts a guide toast. Cancel undoes the pending toggle by storing false and unchecking the
     * switch.
     */
    private fun askPermissionTracker() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_request_tracker, null)
        val builder = AlertDialog.Builder(context).apply {
            setView(view)
            setTitle(getString(R.string.permission))
            setPositiveButton(getString(android.R.string.ok)) { dialog, which ->
                dialog.cancel()
                startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
                getMainViewModel().showToastEvent.value = getString(R.string.guide_activate)
            }
            setNegativeButton(getString(android.R.string.cancel)) { dialog, which ->
                AppUtil.setBoolean(this@SettingsFragment.context!!, "permission_tracker", false)
                this@SettingsFragment.view!!.findViewById<SwitchButton>(R.id.enableCheck).setChecked(false)
                dialog.cancel()
            }
        }

        val alert = builder.create()
        // Not cancelable, so the user must choose a button, and Cancel is the only way the stored
        // value is rolled back.
        alert?.setCancelable(false)
        alert?.window?.attributes?.windowAnimations = R.style.DialogTheme
        alert?.show()
    }

    override fun onResume() {
        super.onResume()

        // Correcting first means the switches below read back false whenever the service or
        // overlay permission is absent, even if the user had turned them on.
        context?.run {
            if (!AppUtil.isServiceRunning(this)) {
                AppUtil.setBoolean(this, "permission_tracker", false)
            }

            if (!AppUtil.canDrawOverlays(this)) {
                AppUtil.setBoolean(this, "support_touch", false)
            }

            // Defaults here repeat the ones in the click handlers, so a key that was never stored
            // shows the same state a click would flip from.
            view!!.findViewById<SwitchButton>(R.id.enableCheck).setChecked(AppUtil.getBoolean(this, "permission_tracker", true))
            view!!.findViewById<SwitchButton>(R.id.supportTouchCheck).setChecked(AppUtil.getBoolean(this, "support_touch", false))
            view!!.findViewById<SwitchButton>(R.id.ignoreCheck).setChecked(AppUtil.getBoolean(this, "ignore_system", false))
            view!!.findViewById<SwitchButton>(R.id.hidePermissionCheck).setChecked(AppUtil.getBoolean(this, "hide_no_per", true))
            view!!.findViewById<SwitchButton>(R.id.hideGrantedCheck).setChecked(AppUtil.getBoolean(this, "hide_no_grant_per", false))

        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_settings
    }
}
