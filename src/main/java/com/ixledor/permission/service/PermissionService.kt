/*
 * Watches window-state changes as an accessibility service. When a user app's activity comes to
 * the front, it shows the permission groups that app holds as up to eight icons. The icons appear
 * either in a floating overlay window or in a custom toast, depending on the "support_touch"
 * setting. onAccessibilityEvent fills the icons from PermissionLabels and calls animateOverlay,
 * which attaches the overlay as the show animation starts, detaches it when the hide animation
 * ends, and has OverlayHandler hide it again after two seconds. When "open_detail_permission" is
 * set, the same event method also clicks through settings screens using findPermissionNode or
 * findExactPermissionNode, then posts a delayed back press.
 */
package com.ixledor.permission.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.Toast
import com.ixledor.permission.R
import com.ixledor.permission.util.AppUtil
import com.ixledor.permission.util.PermissionConstants
import com.ixledor.permission.util.PermissionLabels
import java.lang.ref.WeakReference

class PermissionService : AccessibilityService() {
    /**
     * Result slot for the recursive findClickableNode walk. Callers must reset it to null before a
     * fresh walk, because findClickableNode returns at once while it holds a node.
     */
    private var foundNode: AccessibilityNodeInfo? = null

    /**
     * Foreground package from the last event whose class resolved to a real activity. It stops the
     * icons being redrawn while the same app stays in front, and it is the app opened when the
     * overlay is clicked.
     */
    private var lastPackage = ""
    /**
     * Class of that last activity. The detail flow reads it before it is overwritten, to tell
     * whether the previous screen was a known permission activity.
     */
    private var lastClassName = ""

    private var notificationManager: NotificationManager? = null
    /**
     * Guards unregisterReceiver in onDestroy, so the receiver registered in onCreate is
     * unregistered at most once.
     */
    private var registered = false

    private var overlayView: View? = null
    private var toastView: View? = null
    /**
     * True while overlayView is added to windowManager. It makes attachOverlay pick
     * updateViewLayout over addView, and it makes detachOverlay skip removing a view that is not
     * attached.
     */
    private var overlayAdd = false
    private var windowManager: WindowManager? = null
    /**
     * Assigned in setupViews from onCreate; animateOverlay must not run in toast mode before that.
     */
    private lateinit var toast: Toast

    /**
     * Index i in this list and in toastIcons shows the i-th permission group of the front app, in
     * pg1 to pg8 order, so both lists must stay the same length.
     */
    private val overlayIcons = ArrayList<ImageView>()
    private val toastIcons = ArrayList<ImageView>()

    private val positionReceiver  = PositionReceiver()
    /**
     * Created during construction with no explicit looper, so it posts to the thread that builds
     * the service.
     */
    private val handler = OverlayHandler(this)

    // Message 1 presses back, message 2 hides the overlay
    private class OverlayHandler(service: PermissionService) : Handler() {
        // Holds the service weakly, so a queued delayed message does not keep a destroyed service
        // reachable; if the service is gone the message is dropped.
        private val serviceRef = WeakReference(service)

        override fun handleMessage(msg: Message) {
            val service = serviceRef.get() ?: return

            when (msg.what) {
                2 -> service.animateOverlay(false)
                1 -> service.performGlobalAction(GLOBAL_ACTION_BACK)
            }
        }
    }

    /**
     * Acts on the position broadcast only in overlay mode. Re-attaching an attached overlay
     * reapplies createLayoutParams with a freshly read "position", and a disabled tracker removes
     * the overlay.
     */
    private inner class PositionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null || intent == null || intent.action == null) {
                return
            }

            if (intent.action != "com.ixledor.permission.position.action") {
                return
            }

            if (AppUtil.getBoolean(context, "support_touch", false)) {
                if (AppUtil.getBoolean(context, "permission_tracker", true)) {
                    attachOverlay()
                } else {
                    detachOverlay()
                }
            }
        }
    }

    /**
     * Registration here is paired with unregistration in onDestroy. setupViews must run before
     * attachOverlay, which returns early while overlayView is null.
     */
    override fun onCreate() {
        super.onCreate()
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val intentFilter = IntentFilter("com.ixledor.permission.position.action")
        registerReceiver(positionReceiver, intentFilter)
        registered = true

        setupViews()

        if (AppUtil.getBoolean(this@PermissionService, "support_touch", false)) {
            attachOverlay()
        }
    }

    /**
     * Builds a wrap-content window that never takes focus, so key input keeps going to the app
     * beneath. Its window type depends on AppUtil.isAboveOreo, because TYPE_APPLICATION_OVERLAY
     * replaced TYPE_SYSTEM_ALERT for app overlays from Android O.
     */
    private fun createLayoutParams(): WindowManager.LayoutParams {
        val layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (AppUtil.isAboveOreo()) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        )

        // y is measured from the edge named by gravity, so the same padding moves a top overlay
        // down and a bottom overlay up. Position 0 gives top; any other value, such as 1, gives
        // bottom.
        if (AppUtil.getInt(this@PermissionService, "position", 0) == 0) {
            layoutParams.y = resources.getDimensionPixelSize(R.dimen.permission_overlay_padding)
            layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        } else {
            layoutParams.y = resources.getDimensionPixelSize(R.dimen.permission_overlay_padding)
            layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
        return layoutParams
    }

    /**
     * Returns without change when overlay drawing is not allowed or the views are not built.
     * Otherwise it adds the overlay, or reapplies its layout when it is already added, so a
     * changed position takes effect.
     */
    private fun attachOverlay() {
        if (overlayView == null || windowManager == null || !AppUtil.canDrawOverlays(this@PermissionService)) {
            return
        }

        if (overlayAdd) {
            windowManager!!.updateViewLayout(overlayView, createLayoutParams())
        } else {
            AppUtil.log("addViewaddView ")
            windowManager!!.addView(overlayView, createLayoutParams())
        }
        overlayAdd = true
    }

    /**
     * Inflates the same layout twice, one copy for the overlay window and one for the toast,
     * because one view cannot be attached to two windows at once.
     */
    private fun setupViews() {
        val contextThemeWrapper = ContextThemeWrapper(this@PermissionService, R.style.AppTheme)
        val layoutInflater = (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater).cloneInContext(contextThemeWrapper)
        overlayView = layoutInflater.inflate(R.layout.permission_overlay, null)
        toastView = layoutInflater.inflate(R.layout.permission_overlay, null)

        overlayIcons.clear()
        overlayIcons.add(overlayView!!.findViewById(R.id.pg1))
        overlayIcons.add(overlayView!!.findViewById(R.id.pg2))
        overlayIcons.add(overlayView!!.findViewById(R.id.pg3))
        overlayIcons.add(overlayView!!.findViewById(R.id.pg4))
        overlayIcons.add(overlayView!!.findViewById(R.id.pg5))
        overlayIcons.add(overlayView!!.findViewById(R.id.pg6))
        overlayIcons.add(overlayView!!.findViewById(R.id.pg7))
        overlayIcons.add(overlayView!!.findViewById(R.id.pg8))

        toastIcons.clear()
        toastIcons.add(toastView!!.findViewById(R.id.pg1))
        toastIcons.add(toastView!!.findViewById(R.id.pg2))
        toastIcons.add(toastView!!.findViewById(R.id.pg3))
        toastIcons.add(toastView!!.findViewById(R.id.pg4))
        toastIcons.add(toastView!!.findViewById(R.id.pg5))
        toastIcons.add(toastView!!.findViewById(R.id.pg6))
        toastIcons.add(toastView!!.findViewById(R.id.pg7))
        toastIcons.add(toastView!!.findViewById(R.id.pg8))

        // Opens the details screen of lastPackage, the app whose icons are currently shown.
        overlayView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                AppUtil.openAppDetail(this@PermissionService, lastPackage)
            }
        })

        toast = Toast(this@PermissionService)
        toast.duration = Toast.LENGTH_SHORT
        // Custom toast view, pinned near the top with 40 and 80 pixel offsets; animateOverlay
        // shows and cancels it in non-touch mode.
        toast.setGravity(Gravity.TOP, 40, 80)
        toast.view = toastView
    }

    /**
     * Subscribes only to window-state changes, which fire when activities and dialogs switch.
     * FLAG_REPORT_VIEW_IDS lets findAccessibilityNodeInfosByViewId match ids such as
     * android:id/button1, and a timeout of 0 delivers events without batching them.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        var accessibilityServiceInfo = AccessibilityServiceInfo()
        accessibilityServiceInfo.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        accessibilityServiceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
        accessibilityServiceInfo.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
        accessibilityServiceInfo.notificationTimeout = 0L
        serviceInfo = accessibilityServiceInfo
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Every node search below needs the active window's root, so events without one are
        // ignored entirely.
        if (event == null || event.className == null || rootInActiveWindow == null) {
            return
        }

        // Three cases. On an app-detail screen not reached from a permission screen, it clicks
        // into the permissions entry. On an app-detail screen reached back from a permission
        // screen, the flow ends and back is pressed. In a listed package, it confirms a dialog
        // through its positive button or, failing that, clicks the group stored in "pass_pg".
        if (AppUtil.getBoolean(this@PermissionService, "open_detail_permission", false)) {
            // Set once a step is done, so that the service presses back shortly after
            var goBack = false
            if (PermissionConstants.appDetailActivities.contains(event.className)) {
                // lastClassName still names the previous screen here, because it is updated only
                // at the end of this method.
                if (!isKnownPermissionClass(lastClassName)) {
                    val detail = findPermissionNode(PermissionLabels.INSTANCE.getLocalizedTitle())
                    // Turning the flag off stops the flow from retrying, and toasting again, on
                    // every later event.
                    if (detail == null || detail.parent == null) {
                        showToast(getString(R.string.cannot_support_auto))
                        AppUtil.setBoolean(
                            this@PermissionService,
                            "open_detail_permission",
                            false
                        )
                    } else {
                        // The match is the text node; its clickable container is the parent, which
                        // findPermissionNode prefers when choosing among matches.
                        detail.parent.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                    }
                } else {
                    AppUtil.setBoolean(
                        this@PermissionService,
                        "open_detail_permission",
                        false
                    )
                    goBack = true
                }
            } else if (isAutoConfirmPackage(event.packageName.toString())) {
                // android:id/button1 is the framework id of an alert dialog's positive button.
                val nodeInfoList: MutableList<AccessibilityNodeInfo> =
                    rootInActiveWindow.findAccessibilityNodeInfosByViewId("android:id/button1")
                if (!nodeInfoList.isEmpty()) {
                    nodeInfoList[0].performAction(AccessibilityNodeInfo.ACTION_CLICK)
                    goBack = true
                } else {
                    val passPg = AppUtil.getInt(
                        this@PermissionService,
                        "pass_pg",
                        -1
                    )
                    // -1 means no group is pending. A value such as 2 looks up permissionGroups[2]
                    // and clicks the row whose text equals that group's localized label.
                    if (passPg >= 0) {
                            val groupName = PermissionConstants.permissionGroups[passPg]
                            val node = findExactPermissionNode(
                                PermissionLabels.INSTANCE.getPermissionGroupLabel(
                                    this@PermissionService,
                                    groupName
                                )
                            )
                            if (node == null) {
                                showToast(getString(R.string.cannot_support_auto))
                                AppUtil.setBoolean(
                                    this@PermissionService,
                                    "open_detail_permission",
                                    false
                                )
                            } else {
                                // Even with no parent to click, the pending group is cleared and
                                // back is pressed, so the same group is never tried twice.
                                val parent = node.parent
                                if (parent != null) {
                                    parent.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                                }
                                AppUtil.setInt(
                                    this@PermissionService,
                                    "pass_pg",
                                    -1
                                )
                                goBack = true
                            }
                        }
                    }
            }
            // Removing the pending message first means several qualifying events within 200 ms
            // produce one back press, 200 ms after the last of them.
            if (goBack) {
                handler.removeMessages(1)
                handler.sendEmptyMessageDelayed(1, 200)
            }
        }

        // Skips events from dialogs, popups and other windows whose class is not a registered
        // activity, so lastPackage and lastClassName only ever name activities.
        if (isActivityExists(event.packageName.toString(), event.className.toString())) {
                // Icons change only when the front package changes and the tracker is on; moving
                // between activities of the same app leaves the current display alone.
                if (lastPackage != event.packageName.toString() && AppUtil.getBoolean(
                        this@PermissionService,
                        "permission_tracker",
                        true
                    )
                ) {

                    val ignoredSystem = AppUtil.getBoolean(
                        this@PermissionService,
                        "ignore_system",
                        false
                    )
                    // System apps are skipped only when "ignore_system" is on; otherwise the
                    // isUserApp check below still decides.
                    if (!ignoredSystem || !AppUtil.isSystemApp(this@PermissionService, event.packageName.toString())) {
                        if (AppUtil.isUserApp(
                                packageManager,
                            event.packageName.toString()
                        )
                    ) {
                            val permissionInfos = PermissionLabels.INSTANCE.getPermissionsOfPackage(
                                this@PermissionService,
                                event.packageName.toString(),
                                false
                            )
                            // Hides the display for apps with no permissions, for ignored
                            // activities, and for the settings app itself, where the detail flow
                            // clicks around.
                            if (permissionInfos.isEmpty() ||
                                AppUtil.isIgnoredActivity(this@PermissionService, ComponentName(event.packageName.toString(), event.className.toString())) ||
                                "com.android.settings" == event.packageName.toString()
                            ) {
                                animateOverlay(false)
                            } else {
                                var labelList = ""
                                // Icons past the permission count are hidden, and permissions past
                                // the eighth are not shown. With 3 permissions, icons 0 to 2 show
                                // and 3 to 7 are GONE; with 10, all eight show and the last two
                                // are dropped.
                                for (i in overlayIcons.indices) {
                                    if (i < permissionInfos.size) {
                                        // index picks the group's white icon from groupIconsWhite,
                                        // for both the overlay and the toast copy.
                                        val group = permissionInfos[i].index

                                        overlayIcons[i].setImageResource(PermissionConstants.groupIconsWhite[group])
                                        toastIcons[i].setImageResource(PermissionConstants.groupIconsWhite[group])

                                        labelList += if (labelList.isEmpty()) permissionInfos[i].label
                                                     else ", ${permissionInfos[i].label}"

                                        overlayIcons[i].visibility = View.VISIBLE
                                        toastIcons[i].visibility = View.VISIBLE
                                    } else {
                                        overlayIcons[i].visibility = View.GONE
                                        toastIcons[i].visibility = View.GONE
                                    }
                                }
                                animateOverlay(true)
                            }
                        } else {
                            animateOverlay(false)
                        }
                    } else {
                        animateOverlay(false)
                    }
                }
                // Updated for every activity event, even when nothing was redrawn, so the next
                // event compares against the screen that is really in front.
                lastPackage = event.packageName.toString()
                lastClassName = event.className.toString()
            }
    }

    /**
     * Tries, in order: a text match whose parent is clickable, then a depth-first walk, then one
     * forward scroll of the settings list followed by those same two searches. The text search
     * matches by containment, so longer texts that include the label also qualify. It returns null
     * when nothing matches or no settings list exists to scroll. The 100 ms sleep blocks the
     * calling thread to give the scrolled list time to update its nodes.
     */
    private fun findPermissionNode(label: String): AccessibilityNodeInfo? {
        if (rootInActiveWindow == null) {
            return null
        }

        var nodeList = rootInActiveWindow.findAccessibilityNodeInfosByText(label)

        if (nodeList.isNotEmpty()) {
            for (nodeInfo in nodeList) {
                if (nodeInfo.parent != null && nodeInfo.parent.isClickable) {
                    return nodeInfo
                }
            }
        }
        // Reset first, because findClickableNode does nothing while foundNode already holds a
        // node.
        foundNode = null
        findClickableNode(rootInActiveWindow, label)
        if (foundNode != null) {
            return foundNode
        }

        nodeList = rootInActiveWindow.findAccessibilityNodeInfosByViewId("com.android.settings:id/list")
        if (nodeList.isEmpty()) {
            return null
        }

        // Scroll the settings list forward and search again
        nodeList[0].performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)
        SystemClock.sleep(100L)
        nodeList = rootInActiveWindow.findAccessibilityNodeInfosByText(label)
        if (nodeList.isEmpty()) {
            // foundNode is still null here, since the earlier walk found nothing or the method
            // would already have returned.
            findClickableNode(rootInActiveWindow, label)
            return if (foundNode != null) {
                foundNode
            } else {
                null
            }
        }
        nodeList.forEach { nodeInfo ->
            if (nodeInfo.parent != null && nodeInfo.parent.isClickable) {
                return nodeInfo
            }
        }

        foundNode = null
        findClickableNode(rootInActiveWindow, label)
        return if (foundNode != null) {
            foundNode
        } else {
            null
        }
    }

    /**
     * Like the first search of findPermissionNode, but the node's text must equal the label rather
     * than merely contain it, and there is no walk and no scrolling.
     */
    private fun findExactPermissionNode(label: String): AccessibilityNodeInfo? {
        if (rootInActiveWindow == null) {
            return null
        }

        val nodeList = rootInActiveWindow.findAccessibilityNodeInfosByText(label)
        if (nodeList.isNotEmpty()) {
            for (nodeInfo in nodeList) {
                if (nodeInfo.text == label) {
                    if (nodeInfo.parent != null && nodeInfo.parent.isClickable) {
                        return nodeInfo
                    }
                }
            }
        }
        return null
    }

    /**
     * Depth-first and pre-order; results go to foundNode instead of a return value. A child whose
     * text contains the label and whose parent is clickable is stored and not descended into; any
     * other child is searched recursively. Once foundNode is set, every remaining call returns at
     * once.
     */
    private fun findClickableNode(node: AccessibilityNodeInfo, label: String) {
        if (foundNode != null) {
            return
        }

        val size = node.childCount
        for (i in 0 until  size) {
            val childInfo = node.getChild(i)
            if (childInfo != null) {
                val childText = childInfo.text
                if (childText == null || !childText.contains(label) || childInfo.parent == null || !childInfo.parent.isClickable) {
                    findClickableNode(childInfo, label)
                } else if (foundNode == null) {
                    foundNode = childInfo
                }
            }
        }
    }

    /**
     * True only when the package manager resolves the pair as an activity of that package. An
     * unknown component throws from getActivityInfo and yields false.
     */
    private fun isActivityExists(
        packageName: String,
        className: String
    ): Boolean {
        try {
            val componentName = ComponentName(packageName, className)
            if (packageManager.getActivityInfo(componentName, 0) != null) {
                return true
            }
        } catch (e: Exception) {
            return false
        }
        return false
    }

    private fun isKnownPermissionClass(className: String): Boolean {
        return PermissionConstants.permissionActivities.contains(className)
    }

    private fun isAutoConfirmPackage(packageName: String): Boolean {
        return PermissionConstants.packageWhitelist.contains(packageName)
    }

    private fun showToast(message: String) {
        Toast.makeText(this@PermissionService, message, Toast.LENGTH_LONG).show()
    }

    override fun onInterrupt() {}

    /**
     * Removes the overlay window and the receiver before the service context is torn down.
     */
    override fun onDestroy() {
        detachOverlay()
        if (registered) {
            unregisterReceiver(positionReceiver)
            registered = false
        }
        super.onDestroy()
    }

    /**
     * Does nothing unless the overlay is currently added, so hide animations and broadcasts can
     * call it at any time.
     */
    private fun detachOverlay() {
        if (!(overlayAdd && overlayView != null && windowManager != null)) {
            return
        }
        windowManager!!.removeView(overlayView)
        overlayAdd = false
    }


    /**
     * Toast mode cancels a visible toast before showing, so new icons restart the display; hiding
     * cancels it. Overlay mode runs a 200 ms scale and fade, attaching as the show starts and
     * detaching when the hide ends. Clearing message 2 first stops an older timer cutting a new
     * display short: a show at 0 ms and another at 1500 ms hide at 3500 ms.
     */
    @SuppressLint("ObjectAnimatorBinding")
    private fun animateOverlay(show: Boolean) {
        handler.removeMessages(2)

        if (!AppUtil.getBoolean(this@PermissionService, "support_touch", false)) {
            if (show) {
                if (toast.view != null && toast.view!!.isShown) {
                    toast.cancel()
                }
                AppUtil.log("show $show")
                toast.show()
            } else {
                toast.cancel()
            }
        } else {
            if (overlayView == null) {
                return
            }

            val animatorSet = AnimatorSet()
            if (show) {
                // Hiding leaves scale and alpha at 0, so every show animates them back up from 0
                // to 1.
                val scaleX = ObjectAnimator.ofFloat(overlayView, "scaleX", 0.0f, 1.0f)
                val scaleY = ObjectAnimator.ofFloat(overlayView, "scaleY", 0.0f, 1.0f)
                val alpha = ObjectAnimator.ofFloat(overlayView, "alpha", 0.0f, 1.0f)

                animatorSet.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        attachOverlay()
                    }

                    override fun onAnimationEnd(animation: Animator) {}

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                })
                animatorSet.play(scaleX).with(scaleY).with(alpha)
                animatorSet.duration = 200L
                animatorSet.start()
                handler.sendEmptyMessageDelayed(2, 2000)
            } else {
                // If the overlay is not attached, this animation still runs and detachOverlay at
                // its end does nothing.
                if (overlayView!!.visibility == View.VISIBLE) {
                    val scaleX = ObjectAnimator.ofFloat(overlayView, "scaleX", 1.0f, 0.0f)
                    val scaleY = ObjectAnimator.ofFloat(overlayView, "scaleY", 1.0f, 0.0f)
                    val alpha = ObjectAnimator.ofFloat(overlayView, "alpha", 1.0f, 0.0f)

                    animatorSet.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}

                        override fun onAnimationEnd(animation: Animator) {
                            detachOverlay()
                        }

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    animatorSet.play(scaleX).with(scaleY).with(alpha)
                    animatorSet.duration = 200L
                    animatorSet.start()
                }
            }
        }
    }
}
