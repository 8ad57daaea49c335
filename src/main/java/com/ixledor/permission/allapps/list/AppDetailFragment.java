/*
 * Shows the permission groups that one installed package requests, each row with a label, icon,
 * description and grant switch, and links out to system settings for that package. onCreate reads
 * the package name from the arguments and builds the adapter over appList. When onResume has a
 * context, loadApps runs collectGroupPermissions through queryApps, and applyApps refills appList
 * in place, refreshes the adapter and sets which of the empty tip, list and spinner are visible.
 * Tapping a row stores the group index under "pass_pg" and opens permission settings, and onResume
 * writes -1 back there. The app-info menu item is shown on resume and hidden on pause.
 */
package com.ixledor.permission.allapps.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixledor.customview.SwitchButton;
import com.ixledor.permission.R;
import com.ixledor.permission.ViewIds;
import com.ixledor.permission.base.BaseFragment;
import com.ixledor.permission.models.PermissionGroupInfoModel;
import com.ixledor.permission.models.PermissionGroupModel;
import com.ixledor.permission.util.AppUtils;
import com.ixledor.permission.util.PermissionConstants;
import com.ixledor.permission.util.PermissionLabels;
import com.github.ybq.android.spinkit.SpinKitView;

import d.a.b_2;

import f.j.c.h;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements DetailListener so that onCreate can pass the fragment itself to AppDetailAdapter.
 */
public final class AppDetailFragment extends BaseFragment implements DetailListener {
    /**
     * Defaults to empty so a missing "package" argument still leaves a non-null value;
     * onOptionsItemSelected checks its length before opening app info.
     */
    private String packageName = "";
    /**
     * The adapter holds this same list object, so applyApps refills it in place rather than
     * assigning a new list.
     */
    private final ArrayList<PermissionGroupModel> appList = new ArrayList<>();
    private AppDetailAdapter adapter;
    private MenuItem appInfoItem;

    @SuppressLint("NotifyDataSetChanged")
    private void loadApps() {
        // queryApps builds the list; the last call in the chain is given applyApps for the built
        // list and logError for a failure.
        getCompositeDisposable().d(
                b_2.e(() -> queryApps(this))
                        .k(d.a.m.a_2.b())
                        .f(d.a.f.b.a_2.a())
                        .h(list -> applyApps(this, list), AppDetailFragment::logError)
        );
    }

    /**
     * Uses the fragment's current packageName, so it needs the fragment to still have a context
     * when it runs.
     */
    private static ArrayList queryApps(AppDetailFragment fragment) {
        Context context = fragment.getContext();
        h.c(context);
        h.d(context, "context!!");
        return fragment.collectGroupPermissions(context, fragment.packageName);
    }

    /**
     * Each view lookup can return null once the layout is gone, so every visibility change is
     * null-checked; the spinner is hidden on both branches.
     */
    private static void applyApps(AppDetailFragment fragment, ArrayList list) {
        fragment.appList.clear();
        fragment.appList.addAll(list);
        f.h.h.h(fragment.appList, AppDetailFragment::compareByLabel);
        RecyclerView.Adapter adapter = fragment.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // With no groups, for example a package whose permissions map to no group, only the tip is
        // visible.
        if (fragment.appList.isEmpty()) {
            TextView view = (TextView) fragment.findViewCached(ViewIds.EMPTY_TIP);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            ViewGroup group = (RecyclerView) fragment.findViewCached(ViewIds.APP_LIST);
            if (group != null) {
                group.setVisibility(View.GONE);
            }
        } else {
            TextView view = (TextView) fragment.findViewCached(ViewIds.EMPTY_TIP);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            ViewGroup group = (RecyclerView) fragment.findViewCached(ViewIds.APP_LIST);
            if (group != null) {
                group.setVisibility(View.VISIBLE);
            }
        }

        ProgressBar progress = (SpinKitView) fragment.findViewCached(ViewIds.PROGRESS);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Uses String.compareTo, which is case-sensitive by character code: "Phone" comes before
     * "camera" because 'P' (80) is less than 'c' (99).
     */
    private static int compareByLabel(PermissionGroupModel first, PermissionGroupModel second) {
        return first.getLabel().compareTo(second.getLabel());
    }

    /**
     * String.valueOf turns a null message into the text "null" instead of passing null on.
     */
    private static void logError(Throwable ex) {
        AppUtils.INSTANCE.logError(String.valueOf(ex.getMessage()));
    }
    @SuppressWarnings("deprecation")
    private ArrayList<PermissionGroupModel> collectGroupPermissions(Context context, String packageName) {
        boolean[] pgCheckList;

        Log.i("TAG", "getGroupPermissionByPackageName: ");


        ArrayList<PermissionGroupModel> pgList = new ArrayList<>();


        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            int countPermission = packageInfo.requestedPermissions.length;
            // one entry per permission group
            pgCheckList = new boolean[10];
            for (int pi = 0; pi < countPermission; pi++) {
                PermissionLabels pg = PermissionLabels.INSTANCE;
                PermissionGroupInfoModel permissionGroupInfo = pg.getGroupInfo(context, packageInfo.requestedPermissions[pi]);
                if (permissionGroupInfo != null) {
                    int index = permissionGroupInfo.getIndex();

                    // Skips permissions with a negative group index, and any later permission of a
                    // group already added: if A then B both map to index 3, only A creates an
                    // entry, and A's grant flag is the one used.
                    if (index >= 0 && !pgCheckList[index]) {

                        pgList.add(new PermissionGroupModel(packageName,
                            index,
                            permissionGroupInfo.getLabel(),
                            permissionGroupInfo.getGroupName(),
                            permissionGroupInfo.getDescription(),
                            (packageInfo.requestedPermissionsFlags[pi] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
                        ));
                        pgCheckList[index] = true;
                    }

                }

            }


        } catch (Exception e) {
            // Any failure, such as an unknown package name, ends the loop early; the method still
            // returns the groups added before the failure.
            Log.i("TAG", "getGroupPermissionByPackageName: " + e);
            e.printStackTrace();

        }
        return pgList;
    }

    /**
     * Attaches the adapter built in onCreate, so onCreate must have run first.
     */
    @Override
    public void initView(View view) {
        ((RecyclerView) this.findViewCached(ViewIds.APP_LIST)).setLayoutManager(new LinearLayoutManager(getContext()));
        ((RecyclerView) this.findViewCached(ViewIds.APP_LIST)).setHasFixedSize(true);
        ((RecyclerView) this.findViewCached(ViewIds.APP_LIST)).setAdapter(this.adapter);
            getMainViewModel().getGroupsLiveData().call();
            getMainViewModel().getAppsLiveData().call();
    }

    @Override
    public void onResume() {
        super.onResume();
        final AppDetailFragment fragment = this;
        Context context = fragment.getContext();
        if (context != null) {
            // Publishes the package's label through the view model's label event on each resume.
            getMainViewModel().getLabelEvent().setValue(
                AppUtils.INSTANCE.getAppLabel(context.getPackageManager(), fragment.packageName));

            AppUtils appUtils = AppUtils.INSTANCE;
            // Clears the group index that handleItemClick wrote before opening settings.
            appUtils.putInt(context, "pass_pg", -1);
            final MenuItem menuItem = this.appInfoItem;
            if (menuItem != null) {
                menuItem.setVisible(true);
            }
            // Reloads on every resume, so the switches show the grant state as it stands after the
            // user returns from the settings screen.
            fragment.loadApps();
        }
    }


    /**
     * Caches each found view by id in viewCache3. It returns null when there is no view yet or the
     * id is absent, and does not cache such misses, so a later call tries again.
     */
    public View findViewCached(int i) {
        View view = viewCache3.get(i);
        if (view == null) {
            View view2 = getView();
            if (view2 == null) return null;

            view = view2.findViewById(i);
            if (view != null) {
                viewCache3.put(i, view);
                return view;
            }
            return null;
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppDetailFragment fragment = this;
        fragment.setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            // A missing key yields the empty default.
            String packageName = args.getString("package", "");
            h.d(packageName, "it.getString(\"package\", \"\")");
            fragment.packageName = packageName;
        }
        // Created here around appList, which stays empty until applyApps fills it.
        adapter = new AppDetailAdapter(appList, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        h.e(menu, "menu");
        h.e(inflater, "inflater");

        // Kept so that onResume and onPause can change its visibility later.
        this.appInfoItem = menu.findItem(R.id.app_info);

        final MenuItem menuItem = this.appInfoItem;
        if (menuItem != null) {
            menuItem.setVisible(true);
        }


        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the cache so findViewCached looks views up again in the next layout instead of
        // returning ones from the destroyed layout.
        this.releaseViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        h.e(item, "item");
        if (item.getItemId() == R.id.app_info) {
            if (this.packageName.length() > 0) {
                showAppInfo(this, this.packageName);
            }
            // The click is consumed even when no package name was given.
            return true;
        }
        return super.onOptionsItemSelected(item);

    }



    @Override
    public void releaseViews() {
        viewCache3.clear();
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_app_detail;
    }

    @Override
    public void onPause() {
        super.onPause();
        final MenuItem menuItem = this.appInfoItem;
        // Hidden while paused; onResume shows it again.
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    /**
     * Maps view ids to views found under getView(); releaseViews empties it.
     */
    public Map<Integer, View> viewCache3 = new LinkedHashMap();


    /**
     * Shows one row per group in the list it was given, which is the same object the fragment
     * refills, so notifyDataSetChanged is enough after a reload.
     */
    public static final class AppDetailAdapter extends RecyclerView.Adapter<AppDetailAdapter.ViewHolder> {
        private final ArrayList<PermissionGroupModel> apps;
        private final DetailListener listener;
        /**
         * Taken from the parent in onCreateViewHolder; while it is null, binding fills no row
         * content and clicks do nothing.
         */
        private Context context;

        public AppDetailAdapter(ArrayList<PermissionGroupModel> list, DetailListener listener) {
            h.e(list, "list");
            h.e(listener, "listener");
            this.apps = list;
            this.listener = listener;

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            h.e(parent, "parent");
            context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View itemView = inflater.inflate(R.layout.row_permission_detail, parent, false);
            h.d(itemView, "itemView");

            return new ViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return this.apps.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            h.e(holder, "holder");
            PermissionGroupModel app = this.apps.get(position);
            h.d(app, "list[position]");
            PermissionGroupModel app1 = app;
            // A new listener on each bind captures this row's model, so a recycled holder acts on
            // its current item.
            holder.itemView.setOnClickListener(view -> handleItemClick(AppDetailAdapter.this, holder, app1, view));
            if (context != null) {
                holder.getName().setText(app1.getLabel());
                ImageView icon = holder.getIcon();

                // The icon is looked up by group index, so every index that PermissionLabels
                // produces needs an entry in getGroupIcons().
                Object obj = PermissionConstants.INSTANCE.getGroupIcons().get(app1.getIndex());
                h.d(obj, "Constant.DANGEROUS_PERMISSIONS_GROUP_ICON[app.id]");
                icon.setImageResource(((Number) obj).intValue());
                // Shows the grant state as it was read when the list was built.
                holder.getStatusSwitch().setChecked(app1.isGranted());
                holder.getDescription().setText(app1.getDescription());
            }
        }


        /**
         * Looks up the four row views once, when the holder is created, so binding needs no
         * lookups.
         */
        public final class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView nameView;
            private TextView descriptionView;
            private SwitchButton statusSwitch;

            public ViewHolder(View view) {
                super(view);
                h.e(view, "view");
                View findViewById = view.findViewById(R.id.app_ic);
                h.d(findViewById, "view.findViewById(R.id.app_ic)");
                this.icon = (ImageView) findViewById;
                View findViewById2 = view.findViewById(R.id.app_name);
                h.d(findViewById2, "view.findViewById(R.id.app_name)");
                this.nameView = (TextView) findViewById2;
                View findViewById3 = view.findViewById(R.id.description);
                h.d(findViewById3, "view.findViewById(R.id.description)");
                this.descriptionView = (TextView) findViewById3;
                View findViewById4 = view.findViewById(R.id.status);
                h.d(findViewById4, "view.findViewById(R.id.status)");
                this.statusSwitch = (SwitchButton) findViewById4;
            }

            public ImageView getIcon() {
                return this.icon;
            }

            public TextView getName() {
                return this.nameView;
            }

            public TextView getDescription() {
                return this.descriptionView;
            }

            public SwitchButton getStatusSwitch() {
                return this.statusSwitch;
            }
        }

        /**
         * Stores a flag and the group index through AppUtils, opens the package's permission
         * settings, and shows a toast: the disable text when the switch is on, the enable text
         * otherwise.
         */
        private static void handleItemClick(AppDetailAdapter adapter, ViewHolder viewHolder, PermissionGroupModel app, View view) {
            h.e(adapter, "this$0");
            h.e(viewHolder, "$holder");
            h.e(app, "$app");
            Context context = adapter.context;
            if (context != null) {
                // The switch state is read before settings opens, so the hint matches what the row
                // displayed.
                boolean isActive = viewHolder.getStatusSwitch().isChecked();

                AppUtils appUtils = AppUtils.INSTANCE;
                appUtils.putBoolean(context, "open_detail_permission", true);
                appUtils.putInt(context, "pass_pg", app.getIndex());
                appUtils.openPermissionSettings(context, app.getPkg());
                Toast.makeText(adapter.context, isActive ? adapter.context.getResources().getString(R.string.click_disable_permission, app.getLabel()) : adapter.context.getResources().getString(R.string.click_enable_permission, app.getLabel()), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Needs an attached context. Its one call site runs it only after checking that the package
     * name is non-empty.
     */
    private static void showAppInfo(AppDetailFragment fragment, String str) {
        h.e(fragment, "this$0");
        AppUtils appUtils = AppUtils.INSTANCE;
        Context context = fragment.getContext();
        h.c(context);
        h.d(context, "context!!");
        appUtils.openAppInfo(context, str);
    }


}
