/*
 * Lists, for each dangerous permission group, the launchable apps that request it and whether it
 * is granted, with one ViewPager page and tab per group. The first delivery of the view model's
 * list event builds every page and its MyAdapter. Later deliveries, and the background
 * queryListApps run on each resume after the first, refill the same per-group lists in place and
 * notify the adapters. Each MyAdapter holds a reference to its bucket in listPermissions, so the
 * buckets are cleared and refilled, never replaced. Tapping a row either fires the view model's
 * permission-request event or records the group and opens the app's info screen; onResume clears
 * that record again.
 */
package com.ixledor.permission.feature.permissions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.ixledor.customview.SwitchButton
import com.ixledor.permission.R
import com.ixledor.permission.adapter.ViewPagerAdapter
import com.ixledor.permission.base.BaseFragment
import com.ixledor.permission.model.AppModel
import com.ixledor.permission.util.AppUtil
import com.ixledor.permission.util.Constant
import com.ixledor.permission.util.PerUtil
import com.google.android.material.tabs.TabLayout

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PermissionsFragment : BaseFragment(), ViewPagerAdapter.ViewPagerListener, PermissionListener {

    /**
     * Last page position reported by ViewPagerAdapter through onAddView.
     */
    private var mPosition: Int = 0
    /**
     * Inflated pages, index-aligned with listMyAdapter and listPermissions, filled once on the
     * first list delivery.
     */
    private val listViews: ArrayList<View> = ArrayList()
    private val listMyAdapter: ArrayList<MyAdapter> = ArrayList()
    /**
     * One bucket per dangerous permission group, matching the flag array in queryListApps; both
     * are sized by DANGEROUS_PERMISSIONS_GROUP.
     */
    private val listPermissions: ArrayList<ArrayList<AppModel>> = ArrayList(Constant.DANGEROUS_PERMISSIONS_GROUP.map { ArrayList<AppModel>() })
    /**
     * Lets the first onResume after creation skip the refresh; later resumes re-query.
     */
    private var isFirstAccess: Boolean = true

    override fun onAddView(position: Int) {
        mPosition = position
    }

    /**
     * Adds one tab per dangerous_permissions string; tab indices must line up with the group
     * indices used for pages and buckets.
     */
    override fun onViewCreated(view: View?) {
        for (s in resources.getStringArray(R.array.dangerous_permissions)) {
            requireView().findViewById<TabLayout>(R.id.tabs).addTab(requireView().findViewById<TabLayout>(R.id.tabs).newTab().setText(s))
        }

        // Swiping the pager moves the selected tab; the listener added below moves the pager when
        // a tab is tapped.
        requireView().findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(requireView().findViewById(R.id.tabs)))

        requireView().findViewById<ViewPager>(R.id.pager).currentItem = 0

        requireView().findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                requireView().findViewById<ViewPager>(R.id.pager).currentItem = tab.position
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })

        // Results arrive here as one list per group, in the order of DANGEROUS_PERMISSIONS_GROUP.
        mainViewModel.getListPermissionsEvent.observe(this,
                Observer<ArrayList<ArrayList<AppModel>>> { list ->
                    if (context != null) {
                        // Build one page per permission group on the first delivery, then only refresh
                        if (listViews.isEmpty()) {
                            for (index in list.indices) {
                                val inflater: View = LayoutInflater.from(context).inflate(R.layout.view_all_apps, null)
                                val listPer = inflater.findViewById<RecyclerView>(R.id.recyclerView)
                                listPer.layoutManager = LinearLayoutManager(context)
                                listPer.setHasFixedSize(true)
                                // Copied into the shared bucket so the adapter built next keeps
                                // pointing at a list that later refreshes update.
                                listPermissions[index].clear()
                                for (model in list[index]) {
                                    listPermissions[index].add(model)
                                }
                                listPermissions[index].sortBy { it.name }
                                listMyAdapter.add(MyAdapter(listPermissions[index], this@PermissionsFragment))
                                listPer.adapter = listMyAdapter[index]
                                listViews.add(inflater)
                            }
                            // Set only after every page exists, because ViewPagerAdapter receives
                            // the complete list of views.
                            requireView().findViewById<ViewPager>(R.id.pager).adapter = ViewPagerAdapter(listViews, this@PermissionsFragment)
                        } else {
                            // Reuses the adapters from the first delivery, so each later list must
                            // have no more groups than that one.
                            for (index in list.indices) {
                                listPermissions[index].clear()
                                for (model in list[index]) {
                                    listPermissions[index].add(model)
                                }
                                listPermissions[index].sortBy { it.name }
                                listMyAdapter[index].notifyDataSetChanged()
                            }
                        }
                    }
                })
    }

    /**
     * Runs the package scan on an IO thread and applies its result on the main thread; on error
     * the message is logged and the lists keep their previous contents.
     */
    fun doQueryListApps() {
        compositeDisposable.add(Observable.fromCallable { queryListApps() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { list ->
                            for (index in list.indices) {
                                // Assumes the pages and adapters already exist, since it indexes
                                // listMyAdapter directly.
                                listPermissions[index].clear()
                                for (model in list[index]) {
                                    listPermissions[index].add(model)
                                }
                                listPermissions[index].sortBy { it.name }
                                listMyAdapter[index].notifyDataSetChanged()
                            }
                        },
                        { e: Throwable ->
                            AppUtil.log(e.message.toString())
                        }
                ))
    }

    /**
     * Clears the marker a row tap sets before opening app info, so a return to this screen resets
     * it.
     */
    override fun onResume() {
        super.onResume()
        val appContext = context
        if (appContext != null) {
            AppUtil.setBoolean(appContext, "open_detail_permission", false)
            AppUtil.setInt(appContext, "pass_pg", -1)
        }

        // The first resume after creation skips this, while a return from the app info screen
        // re-queries so that changed grants show.
        if (!isFirstAccess) {
            doQueryListApps()
        }
        isFirstAccess = false
    }

    override fun askGrantPermission() {
        mainViewModel.askPermisisonEvent.call()
    }

    /**
     * Scans launchable packages and files each one under every dangerous group it requests, at
     * most once per group.
     */
    private fun queryListApps(): ArrayList<ArrayList<AppModel>> {
        val listPermission: ArrayList<ArrayList<AppModel>> = ArrayList(Constant.DANGEROUS_PERMISSIONS_GROUP.map { ArrayList<AppModel>() })
        val appContext = context
        if (appContext != null) {
            // With no context or package manager the result is ten empty lists.
            val packageManager = appContext.packageManager ?: return listPermission

            // query apps
            val appIntent = Intent(Intent.ACTION_MAIN)
            // Only apps with a launcher activity are considered.
            appIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            // A package with several launcher activities is processed only for the first one.
            val listPackage = HashMap<String, Boolean>()

            for (info in packageManager.queryIntentActivities(appIntent, PackageManager.GET_META_DATA)) {
                val packageId = info.activityInfo.packageName
                // This app and the settings package never appear in the lists.
                if (packageId != appContext.packageName && packageId != "com.android.settings" && listPackage[packageId] == null) {

                    val name = info.loadLabel(packageManager).toString()
                    val icon = info.loadIcon(packageManager)

                    listPackage[packageId] = true
                    val isSysApp = AppUtil.isSystemPackage(info.activityInfo)
                    // A package removed since the query is skipped.
                    val packageInfo = try {
                        packageManager.getPackageInfo(packageId, PackageManager.GET_PERMISSIONS)
                    } catch (e: PackageManager.NameNotFoundException) {
                        continue
                    }
                    // Tracks which groups this app has already been added to, so several
                    // permissions in one group give a single row.
                    val arrayBool = BooleanArray(Constant.DANGEROUS_PERMISSIONS_GROUP.size)
                    // An app that requests no permissions is left out of every group.
                    if (packageInfo.requestedPermissions == null) {
                        continue
                    }
                    for (index in packageInfo.requestedPermissions.indices) {

                        val permissionGroup = PerUtil.getGroupPermissionName(appContext, packageInfo.requestedPermissions[index])
                        // Yields -1 for a permission outside the dangerous groups, and such a
                        // permission is ignored.
                        val indexOf = Constant.DANGEROUS_PERMISSIONS_GROUP.indexOf(permissionGroup)
                        if (indexOf >= 0 && !arrayBool[indexOf]) {
                            arrayBool[indexOf] = true
                            // The grant bit comes from the flags entry at the same index as the
                            // permission. If an app requests two permissions of one group, only
                            // the first in requestedPermissions sets isGranted, even when the
                            // second differs.
                            val isGranted: Boolean = packageInfo.requestedPermissionsFlags[index] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0
                            val model = AppModel(packageId, name, icon, isSysApp, indexOf, isGranted)
                            listPermission[indexOf].add(model)
                        }
                    }
                }
            }
        }

        return listPermission
    }

    override fun getLayoutId() = R.layout.fragment_permissions

    /**
     * Binds one group's apps to rows and reports taps to the listener; the list is the fragment's
     * own bucket, so its contents change underneath the adapter before notifyDataSetChanged.
     */
    class MyAdapter(private val list: ArrayList<AppModel>, private val listener: PermissionListener) : RecyclerView.Adapter<MyAdapter.ViewHolder>() {

        /**
         * Captured from the parent in onCreateViewHolder; it stays null until the first holder is
         * created, and clicks do nothing while it is null.
         */
        var mContext: Context? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            mContext = parent.context
            val view = LayoutInflater.from(mContext).inflate(R.layout.row_permission, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val app = list[position]
            holder.itemView.setOnClickListener {
                val context = mContext
                if (context != null) {
                    // Until AppUtil.isServiceRunning reports true, a tap only asks the host for
                    // permission and opens nothing.
                    if (!AppUtil.isServiceRunning(context)) {
                        listener.askGrantPermission()
                    } else {
                        // Flips the switch only on screen; the real state is reloaded by the
                        // resume refresh after returning from app info.
                        holder.status.isChecked = !holder.status.isChecked

                        AppUtil.setBoolean(context, "open_detail_permission", true)
                        // Stores this row's group index, which onResume later resets to -1.
                        AppUtil.setInt(context, "pass_pg", app.group)
                        AppUtil.openAppInfo(context, app.packageId)
                    }
                }
            }
            holder.appName.text = app.name
            holder.appIcon.setImageDrawable(app.icon)
            // Rebinding always restores the switch to the stored grant state, overriding any
            // on-screen flip.
            holder.status.isChecked = app.per_granted
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * Looks up the row's views once per holder so binding does no further view searches.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var appIcon: ImageView = view.findViewById(R.id.app_ic)
            var appName: TextView = view.findViewById(R.id.app_name)
            var status: SwitchButton = view.findViewById(R.id.status)
        }
    }
}
