/*
 * Shows a list of special-access entries taken from a string-array resource, each with a matching
 * icon, and opens the related setting when a row is tapped. Once the view exists, the fragment
 * sets up the RecyclerView. The adapter pairs each title with a drawable from a fixed list by the
 * same position, and sends that position to PerUtil.openSpecialAccess on click.
 */
package com.ixledor.permission.feature.special

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixledor.permission.R
import com.ixledor.permission.base.BaseFragment
import com.ixledor.permission.util.PerUtil

class SpecialAccessFragment : BaseFragment() {

    override fun onViewCreated(view: View?) {
        val rv = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        rv.layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        // The entries of protected_permissions must stay in the same order as listImages, because
        // binding reads both lists at the same index.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
            MyAdapter(ArrayList<String>(resources.getStringArray(R.array.protected_permissions).toList()))
    }

    override fun getLayoutId(): Int {
        return (R.layout.fragment_special_access)
    }


    class MyAdapter(private val list: ArrayList<String>) :
        RecyclerView.Adapter<MyAdapter.ViewHolder>() {

        /**
         * Set from the parent's context in onCreateViewHolder, so it is ready before any bind or
         * click uses it; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var mContext: Context


        /**
         * Six icons, indexed by row position, so the title array must hold at most six entries or
         * binding a seventh row throws IndexOutOfBoundsException.
         */
        private val listImages: ArrayList<Int> = arrayListOf(
            R.drawable.ic_display_on_top,
            R.drawable.ic_disturb,
            R.drawable.ic_change_system_settings,
            R.drawable.ic_notification_access,
            R.drawable.ic_battery_usage,
            R.drawable.ic_usage_data_access
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            mContext = parent.context
            val v = LayoutInflater.from(mContext).inflate(R.layout.row_special_access, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            holder.itemView.setOnClickListener {

                // Passes the row's bound position as the entry to open, e.g. 0 for the first row.
                PerUtil.openSpecialAccess(mContext, position)
            }
            holder.appName.text = this.list[position]
            holder.appIcon.setImageResource(this.listImages[position])
        }

        override fun getItemCount(): Int {
            return this.list.size
        }

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var appIcon: ImageView = v.findViewById(R.id.app_ic)
            var appName: TextView = v.findViewById(R.id.app_name)

        }
    }
}
