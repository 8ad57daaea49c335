/*
 * Shows the main screen of a permission browser. It scans launcher apps off the main thread and
 * sorts each app's requested permissions into dangerous-permission groups, then publishes the
 * result through MainViewModel events that the tab fragments observe. Bottom-navigation clicks and
 * ViewModel events both go through showFragment. It keeps tab roots alive by hiding and showing
 * them, while detail screens replace the container and go on the back stack. A billing processor
 * decides premium mode and whether an interstitial ad is loaded, and the activity also runs
 * upgrade, accessibility and rating dialogs. configObserver must run before anything posts to
 * mainViewModel, because it creates both the ViewModel and the CompositeDisposable that
 * doQueryListApps needs.
 */
package com.ixledor.permission

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.ixledor.permission.feature.allapps.AllAppsFragment
import com.ixledor.permission.feature.allapps.AppDetailFragment
import com.ixledor.permission.feature.permissions.PermissionsFragment
import com.ixledor.permission.feature.settings.AboutFragment
import com.ixledor.permission.feature.settings.SettingsFragment
import com.ixledor.permission.feature.special.SpecialAccessFragment
import com.ixledor.permission.model.AllAppModel
import com.ixledor.permission.model.AppBundle
import com.ixledor.permission.model.AppDataModel
import com.ixledor.permission.model.AppModel
import com.ixledor.permission.util.AppUtil
import com.ixledor.permission.util.Constant
import com.ixledor.permission.util.PerUtil
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd
import com.google.android.material.bottomnavigation.BottomNavigationView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Implements the billing handler so that bp reports initialization, purchases and errors back to
 * this activity.
 */
class MainActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {

    /**
     * Assigned in configObserver, so reading it before onCreate has called configObserver throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainViewModel: MainViewModel
    /**
     * Built in onCreate, but loadAd is only called from onBillingInitialized when no product is
     * owned. For premium users isLoaded stays false and showFullAds does nothing.
     */
    private lateinit var mPublisherInterstitialAd: PublisherInterstitialAd
    /**
     * Created in configObserver and disposed in onStop. It holds the subscription of each app scan
     * so that leaving the screen cancels a pending result.
     */
    private var compositeDisposable: CompositeDisposable? = null

    /**
     * Ten lists, one per index of DANGEROUS_PERMISSIONS_GROUP. arrCheck and listPermission in
     * queryListApps have the same length.
     */
    val mAppDataModel = AppDataModel(
        listApps = ArrayList(),
        listPermissions = ArrayList(Constant.DANGEROUS_PERMISSIONS_GROUP.map { ArrayList<AppModel>() }),
        toPkg = ""
    )
    /**
     * Time in milliseconds of the last interstitial shown. Starting at 0 lets the first loaded ad
     * show at once, since the current time minus 0 is far above the 26-second gap.
     */
    private var timeShowAds: Long = 0L
    private val mListApps = ArrayList<AppModel>()
    private lateinit var bp: BillingProcessor
    /**
     * True only when onCreate found apps already loaded and revealed the content itself. Otherwise
     * the first successful scan calls showContent.
     */
    private var showContentNow = false

    /**
     * Maps each bottom tab to its root fragment tag. Returning true lets the view mark the item
     * selected, and an unknown id returns false so the selection stays unchanged.
     */
    private val mOnNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.menu_all_apps -> {
                    showFragment(AppBundle(Constant.ALL_APPS_TAG, null))
                    return@OnNavigationItemSelectedListener true
                }
                R.id.menu_group_permission -> {
                    showFragment(AppBundle(Constant.PERMISSIONS_TAG, null))
                    return@OnNavigationItemSelectedListener true
                }
                R.id.menu_protected_permission -> {
                    showFragment(AppBundle(Constant.SPECIAL_ACCESS_TAG, null))
                    return@OnNavigationItemSelectedListener true
                }
                R.id.menu_settings -> {
                    showFragment(AppBundle(Constant.SETTINGS_TAG, null))
                    return@OnNavigationItemSelectedListener true
                }
            }
            false
        }

    /**
     * Throttles interstitials to at most one per 26 seconds. With an ad shown at 100000 ms, a call
     * at 120000 gives a gap of 20000, which is skipped, and a call at 127000 gives 27000, which is
     * shown.
     */
    private fun showFullAds() {
        if (mPublisherInterstitialAd.isLoaded) {
            val curTime = System.currentTimeMillis()
            if (curTime - timeShowAds > 26 * 1000) {
                mPublisherInterstitialAd.show()
                timeShowAds = curTime
            }
        }
    }

    /**
     * Owning any one of the three product ids that callUpgrade offers turns on premium. Only the
     * non-premium branch requests an ad.
     */
    override fun onBillingInitialized() {
        if (bp.isPurchased("com.ixledor.permission") || bp.isPurchased("com.ixledor.permission.1") || bp.isPurchased(
                "com.ixledor.permission.2"
            )
        ) {
            AppUtil.setPremium(true)
        } else {
            mPublisherInterstitialAd.loadAd(PublisherAdRequest.Builder().build())
            AppUtil.setPremium(false)
        }
    }

    /**
     * Reached after handleActivityResult has passed the store result to the billing library.
     * restartEvent lets observers rebuild their screens in premium mode.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        AppUtil.setPremium(true)
        showToast(getString(R.string.thank_you_very_much))
        mainViewModel.restartEvent.call()
    }

    override fun onPurchaseHistoryRestored() {

    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
    }

    /**
     * Three rows act as one choice. Each row's click checks its own button, unchecks the other two
     * and stores its index in which, which the OK lambda reads later. The default 0 matches the
     * pre-checked premium button.
     */
    private fun callUpgrade() {
        var which = 0
        val dialogLayout = LayoutInflater.from(this).inflate(
            R.layout.dialog_donate, null
        )
        val dialogBuilder = AlertDialog.Builder(this).apply {
            this.setView(dialogLayout)
            this.setTitle(resources.getString(R.string.upgrade))
        }


        val bxBuyPremium = dialogLayout.findViewById<RadioButton>(R.id.buy_premium_check)
        val bxBuyCoffee = dialogLayout.findViewById<RadioButton>(R.id.buy_a_coffee_check)
        val bxSupport = dialogLayout.findViewById<RadioButton>(R.id.support_team_check)
        val btnPremium = dialogLayout.findViewById<LinearLayout>(R.id.buy_premium)
        val btnBuyCoffee = dialogLayout.findViewById<LinearLayout>(R.id.buy_a_coffee)
        val btnSupport = dialogLayout.findViewById<LinearLayout>(R.id.support_team)

        bxBuyPremium.isChecked = true

        dialogBuilder.setPositiveButton(
            getString(android.R.string.ok)
        ) { dialog: DialogInterface, _: Int ->
            dialog.cancel()
            // Indexes 0 and 1 pick the first two products, and 2, or any other value, picks the
            // third.
            val productId = when (which) {
                0 -> "com.ixledor.permission"
                1 -> "com.ixledor.permission.1"
                else -> "com.ixledor.permission.2"
            }
            // Starts the store purchase flow. Its result comes back through onActivityResult.
            bp.purchase(this, productId)
        }

        btnPremium.setOnClickListener {
            bxBuyPremium.isChecked = true
            bxBuyCoffee.isChecked = false
            bxSupport.isChecked = false
            which = 0
        }

        btnBuyCoffee.setOnClickListener {
            bxBuyPremium.isChecked = false
            bxBuyCoffee.isChecked = true
            bxSupport.isChecked = false
            which = 1
        }

        btnSupport.setOnClickListener {
            bxBuyPremium.isChecked = false
            bxBuyCoffee.isChecked = false
            bxSupport.isChecked = true
            which = 2
        }

        val dialog = dialogBuilder.create()
        dialog.window?.attributes?.windowAnimations = R.style.DialogTheme
        dialog.show()
    }

    /**
     * Asks the user to turn on the accessibility service. Back and outside taps are disabled, so
     * the dialog closes only through OK or Cancel.
     */
    private fun askPermission() {
        val dialogLayout = LayoutInflater.from(this).inflate(
            R.layout.dialog_request_accessibility, null
        )
        val dialogBuilder = AlertDialog.Builder(this).apply {
            this.setView(dialogLayout)
            this.setTitle(getString(R.string.permission))
        }
        dialogBuilder.setPositiveButton(
            getString(android.R.string.ok)
        ) { dialog: DialogInterface, _: Int ->
            dialog.cancel()
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            // The toast observer set up in configObserver shows this guide text over the settings
            // screen that was just launched.
            mainViewModel.showToastEvent.value = getString(R.string.guide_activate)
        }
        dialogBuilder.setNegativeButton(
            getString(android.R.string.cancel)
        ) { dialog: DialogInterface, _: Int -> dialog.cancel() }

        val dialog = dialogBuilder.create()
        dialog.setCancelable(false)
        dialog.window?.attributes?.windowAnimations = R.style.DialogTheme
        dialog.show()
    }


    /**
     * fromCallable runs the scan on an io thread when subscribed. delay then holds the finished
     * result for at least one second before it is handed to the main thread. Errors are only
     * logged, so if the first scan fails the loading spinner stays and the content is never
     * revealed.
     */
    fun doQueryListApps() {
        compositeDisposable?.add(
            Observable.fromCallable {
                queryListApps()
            }
                .delay(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        AppUtil.log("mAppDataModel = " + mAppDataModel.toPkg)
                        // Both events carry the same mAppDataModel instance that queryListApps has
                        // just filled. The permission lists are published on their own for
                        // observers that only need groups.
                        mainViewModel.getListAppsEvent.value = mAppDataModel
                        mainViewModel.getListPermissionsEvent.value = mAppDataModel.listPermissions
                        if (!showContentNow) {
                            showContent()
                        }
                    },
                    { t ->
                        AppUtil.log("doQueryListApps error ${t.message}")
                    }
                )
        )
    }

    /**
     * Builds two views of the installed apps: one list per dangerous permission group and one
     * sorted list of apps. Only packages with a launcher activity are seen. It writes the results
     * into mAppDataModel from the background thread and returns that same object.
     */
    private fun queryListApps(): AppDataModel {
        val listPermission = ArrayList(Constant.DANGEROUS_PERMISSIONS_GROUP.map { ArrayList<AppModel>() })
        val listApps = ArrayList<AllAppModel>()
        val packageManager = packageManager
        if (packageManager != null) {
            var packageInfo: PackageInfo?
            var icon: Drawable
            var isSystemApp: Boolean
            var groupPermission: String
            var groupIndex: Int
            var isGranted: Boolean
            var hasGranted: Boolean
            var isHasDanger: Boolean

            val list = packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(
                    Intent.CATEGORY_LAUNCHER
                ), PackageManager.GET_META_DATA
            );
            // A package with several launcher activities appears once per activity in the query,
            // so this map lets only its first entry through.
            val query = HashMap<String, Boolean>()
            val context = this

            // The hide_no_per preference defaults to true and hide_no_grant_per to false.
            var hideNoPer = AppUtil.getBoolean(context, "hide_no_per", true)
            var hideNoGrant =
                AppUtil.getBoolean(context, "hide_no_grant_per", false)
            for (info in list!!) {
                val pkg = info.activityInfo.packageName
                // Skips this app itself, the system settings app and packages that were already
                // handled.
                if (pkg != this.packageName && pkg != "com.android.settings" && query[pkg] == null) {
                    query[pkg] = true
                    icon = info.loadIcon(packageManager)
                    val label = info.loadLabel(packageManager).toString()
                    isSystemApp = AppUtil.isSystemPackage(info.activityInfo)
                    // A package that vanished after the launcher query is skipped.
                    packageInfo = try {
                        packageManager.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)
                    } catch (e: PackageManager.NameNotFoundException) {
                        null
                    }
                    isHasDanger = false
                    hasGranted = false
                    packageInfo?.let { p ->
                        if (p.requestedPermissions != null) {
                            // One flag per group, so an app enters a group list at most once even
                            // when it requests several permissions of that group. The grant state
                            // recorded is that of the first such permission. For example, if
                            // requested permissions 0 and 3 both map to group 2, index 0 adds the
                            // entry and index 3 is ignored.
                            val arrCheck = BooleanArray(Constant.DANGEROUS_PERMISSIONS_GROUP.size)
                            for (index in p.requestedPermissions.indices) {
                                groupPermission = PerUtil.getGroupPermissionName(context, p.requestedPermissions[index])
                                // indexOf returns -1 for a group name that is not in the dangerous
                                // list, and the check below then ignores that permission.
                                groupIndex = Constant.DANGEROUS_PERMISSIONS_GROUP.indexOf(groupPermission)
                                if (groupIndex >= 0 && !arrCheck[groupIndex]) {
                                    // requestedPermissionsFlags runs parallel to
                                    // requestedPermissions, so the same index gives this
                                    // permission's grant bit.
                                    isGranted =
                                        (p.requestedPermissionsFlags[index] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
                                    if (isGranted) {
                                        hasGranted = true
                                    }
                                    arrCheck[groupIndex] = true
                                    listPermission[groupIndex].add(
                                        AppModel(
                                            pkg, label, icon, isSystemApp, groupIndex,
                                            isGranted
                                        )
                                    )
                                    isHasDanger = true
                                }
                            }
                            // With the defaults (hideNoPer true, hideNoGrant false), an app with
                            // no dangerous group is dropped, and an app with dangerous groups but
                            // none granted is kept. Group lists are filled whatever this filter
                            // decides, and an app whose requestedPermissions is null never reaches
                            // listApps.
                            if ((!hideNoPer || isHasDanger) && (!hideNoGrant || hasGranted)) {
                                listApps.add(
                                    AllAppModel(
                                        pkg, label, icon,
                                        isSystemApp, isHasDanger, hasGranted
                                    )
                                )
                            }
                        }

                    }
                }
            }
            // String.compareTo is case-sensitive, so "Zoom" sorts before "apple".
            listApps.sortWith(Comparator { t0, t1 ->
                t0.name.compareTo(t1.name)
            })
        }
        // Swaps in new lists rather than clearing the old ones, so an observer still holding the
        // previous lists is not changed under it.
        mAppDataModel.listApps = listApps
        mAppDataModel.listPermissions = listPermission
        return mAppDataModel
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * The home arrow, enabled through showBackButtonEvent, behaves like the back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Setting selectedItemId fires the navigation listener, which opens the all-apps root. The
     * rest reveals the views and the action bar that stay hidden while loading.
     */
    private fun showContent() {
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_all_apps
        findViewById<SpinKitView>(R.id.loading).visibility = View.GONE
        findViewById<BottomNavigationView>(R.id.navigation).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.container).visibility = View.VISIBLE
        supportActionBar?.show()
    }

    /**
     * Keeps the action bar hidden with a custom title view until showContent reveals it. The title
     * text is set later through showTitleEvent.
     */
    private fun configBar() {
        supportActionBar?.hide()
        supportActionBar?.elevation = 0f
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setCustomView(R.layout.action_bar)
    }

    /**
     * Flushing pending transactions first lets findFragmentByTag see fragments from earlier
     * commits, so an existing fragment is reused instead of duplicated. An unknown tag creates an
     * AllAppsFragment but registers it under that unknown tag.
     */
    private fun showFragment(appBundle: AppBundle) {
        supportFragmentManager.executePendingTransactions()
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = supportFragmentManager.findFragmentByTag(appBundle.tag)
            ?: when (appBundle.tag) {
                Constant.ALL_APPS_TAG -> AllAppsFragment()
                Constant.PERMISSIONS_TAG -> PermissionsFragment()
                Constant.SETTINGS_TAG -> SettingsFragment()
                Constant.SPECIAL_ACCESS_TAG -> SpecialAccessFragment()
                Constant.APP_DETAIL_TAG -> AppDetailFragment()
                Constant.ABOUT_TAG -> AboutFragment()
                else -> AllAppsFragment()
            }

        // Tags without "ROOT" are detail screens. They replace the container and go on the back
        // stack, and the last two animations play when they are popped.
        if (!appBundle.tag.contains("ROOT")) {
            // add to back stack
            transaction.addToBackStack(null)

            transaction.setCustomAnimations(
                R.anim.enter_from_left, R.anim.exit_to_right,
                R.anim.enter_from_right, R.anim.exit_to_left
            )

            // replace container with new fragment
            transaction.replace(R.id.container, fragment, appBundle.tag)
        } else {
            // Clears the whole back stack, so back from a tab does not return to detail screens
            // opened under another tab. It runs first, so the tab it brings back is hidden below.
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            for (childFragment in supportFragmentManager.fragments) {
                if (childFragment != null && childFragment.isVisible) {
                    transaction.hide(childFragment)
                }
            }
            // The first visit to a root adds it, and later visits only show the kept instance,
            // which preserves its state and scroll position.
            if (!fragment.isAdded) {
                transaction.add(R.id.container, fragment, appBundle.tag)
            } else {
                transaction.show(fragment)
            }
        }
        // Arguments are overwritten on every call, including for a reused fragment. Root tabs pass
        // a null bundle.
        fragment.arguments = appBundle.bundle
        // Allows a commit after the state has been saved, such as one from an observer late in the
        // lifecycle. The cost is that such a transaction may be lost if the activity is restored.
        transaction.commitAllowingStateLoss()
    }

    /**
     * The target package from the "packageFromService" extra is stored before any scan, so the
     * first published model carries it. configObserver must come before the showContentNow branch,
     * because that branch posts to mainViewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (intent != null) {
            intent.getStringExtra("packageFromService")?.let {
                mAppDataModel.toPkg = it
            }
        }
        configObserver()
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        configBar()

        showContentNow = mAppDataModel.listApps.isNotEmpty()
        if (showContentNow) {
            mainViewModel.getListAppsEvent.value = mAppDataModel
            mainViewModel.getListPermissionsEvent.value = mAppDataModel.listPermissions
            showContent()
        }

        val app = this
        MobileAds.initialize(app, "YOUR_ADMOB_APP_ID")
        mPublisherInterstitialAd = PublisherInterstitialAd(app)
        mPublisherInterstitialAd.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        mPublisherInterstitialAd.adListener = object : AdListener() {
            // Shows the ad on load only while the loading spinner is still visible, that is,
            // during the first scan. Later ads wait for showInAdsEvent.
            override fun onAdLoaded() {
                super.onAdLoaded()
                findViewById<SpinKitView>(R.id.loading)?.let {
                    if (it.visibility == View.VISIBLE) {
                        showFullAds()
                    }
                }
            }

            // Offers the upgrade dialog after an ad closes at most once per day: 60 * 1000 * 24 *
            // 60 = 86,400,000 ms since AppUtil.timeShowAskUpgrade.
            override fun onAdClosed() {
                super.onAdClosed()
                val time = System.currentTimeMillis()
                val sinceAskUpgrade = time - AppUtil.timeShowAskUpgrade
                if (sinceAskUpgrade > 60 * 1000 * 24 * 60) {
                    AppUtil.timeShowAskUpgrade = time
                    callUpgrade()
                }
            }
        }
        val skey =
            "YOUR_LICENSE_KEY"
        // After initialize, the library calls onBillingInitialized on this activity, which sets
        // premium mode and may load the ad.
        bp = BillingProcessor.newBillingProcessor(this, skey, this)
        bp.initialize()

        doQueryListApps()

        // The stored counter cycles from 0 to 6: a value c becomes c+1 while c <= 5, and 6 becomes
        // 0. The value read is 4 on the fifth launch and then on every seventh launch, and a
        // review is asked at those points until ASK_REVIEW is cleared.
        val count = AppUtil.getInt(app, "COUNT_OPEN", 0)
        AppUtil.setInt(app, "COUNT_OPEN", if (count <= 5) count + 1 else 0)
        if (AppUtil.getBoolean(app, "ASK_REVIEW", true) && count == 4) {
            askReview()
        }
    }

    /**
     * Clears the package passed in by the service, so scans after the activity has been paused no
     * longer point at it.
     */
    override fun onPause() {
        super.onPause()
        mAppDataModel.toPkg = ""
    }

    /**
     * A full five-star rating opens the store page and turns off future prompts. A lower rating
     * swaps the dialog to a feedback form.
     */
    private fun askReview() {
        val app = this
        val dialogLayout = LayoutInflater.from(app).inflate(
            R.layout.dialog_rating, null
        )
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(app).apply {
            this.setView(dialogLayout)
        }
        val dialogRatingTitle =
            dialogLayout.findViewById<TextView>(R.id.dialog_rating_title)
        val dialogRatingButtonPositive =
            dialogLayout.findViewById<TextView>(R.id.dialog_rating_button_positive)
        val dialogRatingFeedbackTitle =
            dialogLayout.findViewById<TextView>(R.id.dialog_rating_feedback_title)
        val dialogRatingButtonFeedbackSubmit =
            dialogLayout.findViewById<TextView>(
                R.id.dialog_rating_button_feedback_submit
            )
        val dialogRatingButtonFeedbackCancel =
            dialogLayout.findViewById<TextView>(
                R.id.dialog_rating_button_feedback_cancel
            )
        val dialogRatingRatingBar =
            dialogLayout.findViewById<RatingBar>(R.id.dialog_rating_rating_bar)
        val dialogRatingIcon = dialogLayout.findViewById<TextView>(
            R.id.dialog_rating_icon
        )
        val dialogRatingFeedback =
            dialogLayout.findViewById<EditText>(R.id.dialog_rating_feedback)
        val dialogRatingButtons = dialogLayout.findViewById<LinearLayout>(
            R.id.dialog_rating_buttons
        )
        val dialogRatingFeedbackButtons =
            dialogLayout.findViewById<LinearLayout>(
                R.id.dialog_rating_feedback_buttons
            )
        val alert = dialogBuilder.create()
        dialogRatingRatingBar.onRatingBarChangeListener =
            object : RatingBar.OnRatingBarChangeListener {
                override fun onRatingChanged(
                    ratingBar: RatingBar,
                    rating: Float,
                    fromUser: Boolean
                ) {
                    // If no app can open market links, the exception is ignored, and the prompt is
                    // still turned off and dismissed.
                    if (rating >= 5) {
                        val uri = Uri.parse("market://details?id=" + packageName)
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } catch (e: ActivityNotFoundException) {
                        }
                        AppUtil.setBoolean(app, "ASK_REVIEW", false)
                        alert.dismiss()
                    } else {
                        dialogRatingFeedbackTitle.visibility = View.VISIBLE;
                        dialogRatingFeedback.visibility = View.VISIBLE;
                        dialogRatingFeedbackButtons.visibility = View.VISIBLE;
                        dialogRatingButtons.visibility = View.GONE;
                        dialogRatingIcon.visibility = View.GONE;
                        dialogRatingTitle.visibility = View.GONE;
                        ratingBar.visibility = View.GONE;
                    }
                }
            }

        dialogRatingButtonPositive?.setOnClickListener {
            alert.dismiss()
        }
        dialogRatingButtonFeedbackSubmit?.setOnClickListener {
            val feedBack = dialogRatingFeedback.text.toString().trim()
            // A feedback text that is blank after trimming shakes the field and keeps the dialog
            // open. Any other text is only checked before the thanks toast.
            if (TextUtils.isEmpty(feedBack)) {
                val shake = AnimationUtils.loadAnimation(
                    this,
                    R.anim.rate_shake
                )
                dialogRatingFeedback.startAnimation(shake)
            } else {
                showToast(getString(R.string.thank_you_very_much))
                alert.dismiss()
            }
        }
        dialogRatingButtonFeedbackCancel?.setOnClickListener {
            alert.dismiss()
        }
        alert.show()
    }

    private fun showToast(content: String) {
        Toast.makeText(this, content, Toast.LENGTH_LONG).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The store's purchase screen answers here; the billing library passes it to
        // onProductPurchased.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Releases the billing service connection before the activity is torn down.
     */
    override fun onDestroy() {
        bp.release()
        super.onDestroy()
    }

    /**
     * Each observer is tied to this activity's lifecycle, so events are delivered only while it is
     * at least started, and observers are removed on destroy.
     */
    private fun configObserver() {
        compositeDisposable = CompositeDisposable()
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        mainViewModel.showToastEvent.observe(this, Observer {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        })
        mainViewModel.showFragmentEvent.observe(this, Observer {
            showFragment(it)
        })
        mainViewModel.showTitleEvent.observe(this, Observer {
            findViewById<AppCompatTextView>(R.id.cusTitle).text = it
        })
        mainViewModel.showNavigationBottomEvent.observe(this, Observer {
            findViewById<BottomNavigationView>(R.id.navigation).visibility = if (it) View.VISIBLE else View.GONE
        })
        mainViewModel.askPermisisonEvent.observe(this, Observer {
            askPermission()
        })
        mainViewModel.showBackButtonEvent.observe(this, Observer {
            supportActionBar?.setDisplayHomeAsUpEnabled(it)
        })
        mainViewModel.upgradeEvent.observe(this, Observer {
            callUpgrade()
        })
        mainViewModel.reviewEvent.observe(this, Observer {
            askReview()
        })
        mainViewModel.showInAdsEvent.observe(this, Observer {
            showFullAds()
        })
    }

    /**
     * Disposing cancels a scan still in flight or waiting out its delay. If no apps have been
     * loaded yet, the activity finishes rather than staying on an empty screen.
     */
    override fun onStop() {
        super.onStop()
        compositeDisposable?.dispose()
        if (mAppDataModel.listApps.isEmpty()) {
            finish()
        }
    }

}
