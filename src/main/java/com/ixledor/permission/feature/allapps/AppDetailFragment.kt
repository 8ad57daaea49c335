/*
 * Shows, for one installed package, the dangerous permission groups it requests and whether each
 * is granted. The package name comes from the "package" argument. On every resume, doQueryListApps
 * runs getGroupPermissionByPackageName on an io thread, then on the main thread refills
 * listPermission, sorts it and refreshes MyAdapter, which holds that same list. Tapping a row
 * either flips its switch, stores preference values and calls AppUtil.openAppInfo, or, when
 * AppUtil.isServiceRunning is false, reaches askGrantPermission through AppDetailListener. The
 * app_info menu item is made visible on resume and hidden on pause.
 */
package com.ixledor.permission.feature.allapps

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionGroupInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixledor.customview.SwitchButton
import com.ixledor.permission.R
import com.ixledor.permission.base.BaseFragment
import com.ixledor.permission.model.PermissionGroupModel
import com.ixledor.permission.util.AppUtil
import com.ixledor.permission.util.Constant
import com.ixledor.permission.util.PerUtil
import com.github.ybq.android.spinkit.SpinKitView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

class AppDetailFragment : BaseFragment(), AppDetailListener {
    override fun getLayoutId() = R.layout.fragment_app_detail

    /**
     * Stays empty when no "package" argument is given, and an empty name blocks the app_info
     * action.
     */
    private var pkName = ""
    private var mMenuItem: MenuItem? = null
    private var adapter: MyAdapter? = null
    /**
     * MyAdapter keeps this same instance, so updates must change it in place rather than replace
     * it.
     */
    private val listPermission = arrayListOf<PermissionGroupModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        arguments?.let {
            pkName = it.getString("package", "")
        }
        // The adapter is built before the view exists and is attached in onViewCreated.
        adapter = MyAdapter(listPermission, this)

    }

    override fun onViewCreated(view: View?) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(this@AppDetailFragment.context)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = this@AppDetailFragment.adapter
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Kept so onResume and onPause can toggle the item's visibility later.
        mMenuItem = menu?.findItem(R.id.app_info)
        mMenuItem?.isVisible = true
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.app_info -> {
                if (pkName.isNotEmpty()) {
                    AppUtil.openAppInfo(context!!, pkName)
                }
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        // Returning true marks the app_info selection as handled.
        return true
    }

    fun doQueryListApps() {
        compositeDisposable.add(
                Observable.fromCallable {
                    // Runs on the io scheduler. Failures inside the call are caught there, so a
                    // partial or empty list arrives here instead of an error.
                    getGroupPermissionByPackageName(context!!, pkName)
                }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ it ->
                            listPermission.clear()
                            listPermission.addAll(it)
                            // String compareTo is character order, so "Camera" sorts before
                            // "Location" but any lowercase label would follow all uppercase ones.
                            listPermission.sortWith { lhs, rhs -> lhs.label.compareTo(rhs.label) }
                            adapter?.notifyDataSetChanged()
                            // An empty result swaps the list for the permissionStatus text. A
                            // non-empty one shows the list again.
                            if (listPermission.isEmpty()) {
                                requireView().findViewById<TextView>(R.id.permissionStatus)?.visibility =
                                    View.VISIBLE
                                requireView().findViewById<RecyclerView>(R.id.recyclerView)?.visibility =
                                    View.GONE
                            } else {
                                requireView().findViewById<TextView>(R.id.permissionStatus)?.visibility =
                                    View.GONE
                                requireView().findViewById<RecyclerView>(R.id.recyclerView)?.visibility =
                                    View.VISIBLE
                            }
                            requireView().findViewById<SpinKitView>(R.id.loading)?.visibility =
                                View.GONE
                        }, { error ->
                            AppUtil.log(error.message.toString())
                        })
        )
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            mainViewModel.showTitleEvent.value = AppUtil.getAppLabel(it.packageManager, pkName)
            // Clears the group id that a row tap stores under "pass_pg", so a stale id does not
            // outlive the screen.
            AppUtil.setInt(it, "pass_pg", -1)
            mMenuItem?.isVisible = true
            // Querying again on every resume means that returning from the app info screen reloads
            // the granted states.
            doQueryListApps()
        }
    }

    override fun onPause() {
        super.onPause()
        mMenuItem?.isVisible = false
    }

    class MyAdapter(private val list: ArrayList<PermissionGroupModel>,
                    private val listener: AppDetailListener) :
            RecyclerView.Adapter<MyAdapter.ViewHolder>() {

        var mContext: Context? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Captured here because onBindViewHolder reads this context to bind rows and handle
            // clicks.
            mContext = parent.context
            val itemView = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_permission_detail, parent, false)
            return ViewHolder(itemView)
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The !! throws at construction if row_permission_detail lacks any of these ids.
             */
            var appIcon = view.findViewById<ImageView>(R.id.app_ic)!!
            var appName = view.findViewById<TextView>(R.id.app_name)!!
            var description = view.findViewById<TextView>(R.id.description)!!
            var status = view.findViewById<SwitchButton>(R.id.status)!!
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val app = list[position]

            holder.itemView.setOnClickListener {
                mContext?.let {
                    if (AppUtil.isServiceRunning(it)) {
                        val checked = holder.status.isChecked
                        // Only the displayed switch is flipped here. The real state is read again
                        // by doQueryListApps on the next resume.
                        holder.status.isChecked = !checked
                        AppUtil.setBoolean(it, "open_detail_permission", true)
                        // app.id is the group's index in DANGEROUS_PERMISSIONS_GROUP.
                        AppUtil.setInt(it, "pass_pg", app.id)
                        AppUtil.openAppInfo(it, app.pkg)
                    } else {
                        listener.askGrantPermission()
                    }
                }
            }

            mContext?.let {
                holder.appName.text = app.label
                holder.appIcon.setImageResource(
                        Constant.DANGEROUS_PERMISSIONS_GROUP_ICON[app.id])
                holder.status.isChecked = app.granted
                holder.description.text = app.description
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }

    fun getGroupPermissionByPackageName(context: Context,
                                        packageName: String): ArrayList<PermissionGroupModel> {
        val group = arrayListOf<PermissionGroupModel>()
        try {
            val packageInfo: PackageInfo = context.packageManager.getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS)
            // One flag per known group, so a group requested through several permissions yields a
            // single row.
            val isPermissionExisting = BooleanArray(Constant.DANGEROUS_PERMISSIONS_GROUP.size)
            // requestedPermissions is null for a package that requests nothing, and the resulting
            // exception is caught below, giving an empty list.
            for (i in packageInfo.requestedPermissions.indices) {
                val permission: String = packageInfo.requestedPermissions[i]
                val permissionGroupInfo: PermissionGroupInfo =
                        PerUtil.getGroupPermission(context, permission) ?: continue
                val index = Constant.DANGEROUS_PERMISSIONS_GROUP.indexOf(permissionGroupInfo.name)
                // Groups missing from DANGEROUS_PERMISSIONS_GROUP give -1 and are skipped.
                if (index < 0)
                    continue
                if (isPermissionExisting[index])
                    continue
                val description = permissionGroupInfo.loadDescription(context.packageManager)
                val label = permissionGroupInfo.loadLabel(context.packageManager).toString()
                val icon: Drawable = permissionGroupInfo.loadIcon(context.packageManager)
                // Upper-cases only the first character, for example "access your camera" becomes
                // "Access your camera".
                val capitalizedDescription = description[0].toUpperCase().toString() +
                        description.subSequence(1, description.length).toString()
                // The granted state comes from the permission at index i, the first one seen for
                // this group. Later permissions of the same group are skipped by the check above.
                val granted =
                        packageInfo.requestedPermissionsFlags[i] and PackageInfo
                                .REQUESTED_PERMISSION_GRANTED != 0
                group.add(PermissionGroupModel(packageName, index, label, icon, capitalizedDescription, granted))
                isPermissionExisting[index] = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return group
    }

    override fun askGrantPermission() {
        // Row taps reach this method through AppDetailListener, and it forwards the request to the
        // shared view model event.
        mainViewModel.askPermisisonEvent.call()
    }
}
