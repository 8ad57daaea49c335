/*
 * Lists launcher apps by the dangerous permission groups they request, with one swipeable page per
 * group. Each page shows an app's icon, name and a toggle for whether the permission was granted.
 * initView adds the tabs, asks the view model's repository to load apps and observes the grouped
 * result; updateViewPager builds the pages and adapters on the first emission and refills them
 * after that. On later D0 calls the fragment queries the package manager itself through
 * queryPermissionGroups and applyAppLists. listPermissions holds the same list objects the
 * adapters display, so refilling those lists in place and notifying redraws the pages without new
 * adapters.
 */
package com.ixledor.permission.apps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixledor.customview.SwitchButton;
import com.ixledor.permission.R;
import com.ixledor.permission.ViewIds;
import com.ixledor.permission.base.BaseFragment;
import com.ixledor.permission.models.AppModel;
import com.ixledor.permission.pager.ViewPagerAdapter;
import com.ixledor.permission.util.AppUtils;
import com.ixledor.permission.util.PermissionConstants;
import com.ixledor.permission.util.PermissionLabels;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import d.a.b_2;

import f.h.h;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes itself to each AppListAdapter as the Marker listener and to ViewPagerAdapter as the page
 * listener.
 */
public final class PermissionsFragment extends BaseFragment implements ViewPagerAdapter.PageListener, Marker
{
    /**
     * Position of the page last reported through onPageSelected.
     */
    private int tabIndex;
    /**
     * Views looked up by resource id, filled lazily by findCachedView and emptied by releaseViews.
     */
    public Map<Integer, View> viewCache4 = new LinkedHashMap<>();
    private boolean firstLoad = true;
    private final ArrayList<View> pageViews = new ArrayList<>();
    private final ArrayList<AppListAdapter> adapters = new ArrayList<>();
    /**
     * Ten per-group lists whose positions match the indexes of
     * PermissionConstants.getPermissionGroups(); these exact objects are given to the adapters, so
     * they must be cleared and refilled rather than replaced.
     */
    private final ArrayList<ArrayList<AppModel>> listPermissions = h.c(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
            new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

    @SuppressLint("NotifyDataSetChanged")
    private void loadAppsAsync() {
        // Runs queryAppsInBackground, sends a successful result to applyAppLists and any error to
        // logError.
        getCompositeDisposable().d(b_2.e(() -> queryAppsInBackground(this))
                .k(d.a.m.a_2.b())
                .f(d.a.f.b.a_2.a())
                .h(list -> applyAppLists(this, list), error -> logError(error)));
    }

    /**
     * Static bridge so the lambda can reach queryPermissionGroups; lookup failures for single
     * packages are caught inside that method.
     */
    private static ArrayList queryAppsInBackground(PermissionsFragment fragment) throws PackageManager.NameNotFoundException {
        f.j.c.h.e(fragment, "this$0");
        return fragment.queryPermissionGroups();
    }

    /**
     * Needs updateViewPager to have built one adapter per group index first, because every group
     * position here is read back through adapters.get(index).
     */
    private static void applyAppLists(PermissionsFragment fragment, ArrayList groups) {
        f.j.c.h.e(fragment, "this$0");

        int count = groups.size();
        for (int index = 0; index < count; ++index) {
            fragment.listPermissions.get(index).clear();
            for (Object app : (ArrayList) groups.get(index)) {
                fragment.listPermissions.get(index).add((AppModel) app);
            }
            // String.compareTo is case-sensitive, so an app named "Zoom" sorts before one named
            // "apple", since uppercase letters come before lowercase.
            Collections.sort(fragment.listPermissions.get(index), (app1, app2) -> app1.getName().compareTo(app2.getName()));
            fragment.adapters.get(index).notifyDataSetChanged();
        }
    }

    private static void logError(Throwable error) {
        // String.valueOf keeps a null message from failing and logs it as "null".
        AppUtils.instance.log(String.valueOf(error.getMessage()));
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void initView(View view) {
        // Each entry becomes one tab in array order, so tab position N must name the group at
        // index N of the grouped lists.
        String[] tabs = E().getStringArray(R.array.dangerous_permissions);
        f.j.c.h.d(tabs, "resources.getStringArray\u2026ay.dangerous_permissions)");
        int i = 0;
        int count = tabs.length;
        while (i < count) {
            String it = tabs[i];
            ++i;
            ((TabLayout) findCachedView(ViewIds.tabLayout)).e(((TabLayout) findCachedView(ViewIds.tabLayout)).z().r(it));
        }
        ((ViewPager) findCachedView(ViewIds.viewPager)).c(new TabLayout.h(((TabLayout) findCachedView(ViewIds.tabLayout))));
        ((ViewPager) findCachedView(ViewIds.viewPager)).setCurrentItem(0);
        ((TabLayout) findCachedView(ViewIds.tabLayout)).d(new TabLayout.d_2() {
            // Keeps the pager in step when the user picks a tab directly; the other two tab
            // callbacks do nothing beyond the argument check.
            @Override
            public void c(TabLayout.g_2 tab) {
                f.j.c.h.e(tab, "tab");
                int index = tab.g();
                ((ViewPager) findCachedView(ViewIds.viewPager)).setCurrentItem(index);
            }

            @Override
            public void a(TabLayout.g_2 tab) {
                f.j.c.h.e(tab, "tab");
            }

            @Override
            public void b(TabLayout.g_2 tab) {
                f.j.c.h.e(tab, "tab");
            }
        });

        // Starts the repository load, then routes every grouped list the view model emits to
        // updateViewPager.
        getMainViewModel().getAppRepository().loadApps();
        getMainViewModel().getAppsByPermission().e(O(), list -> updateViewPager(this, list));

        // Premium users get no ad request, and the ad view keeps its layout visibility.
        if (!AppUtils.instance.isPremium()) {
            AdRequest adRequest = (new AdRequest.Builder()).build();
            ((AdView) findCachedView(ViewIds.adView)).loadAd(adRequest);
            ((AdView) findCachedView(ViewIds.adView)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles each emission from the view model; whether pageViews is empty decides between
     * building everything and refreshing in place.
     */
    @SuppressLint("NotifyDataSetChanged")
    private static void updateViewPager(PermissionsFragment fragment, ArrayList groups) {
        f.j.c.h.e(fragment, "this$0");

        // Without a context from s() nothing can be inflated or laid out, so the emission is
        // dropped and the next one is relied on.
        if (fragment.s() == null) return;

        // First emission: one page, RecyclerView and adapter per group, added in group order so
        // that page, adapter and list indexes stay equal.
        if (fragment.pageViews.isEmpty()) {
            int count = groups.size();
            for (int index = 0; index < count; ++index) {

                View page = LayoutInflater.from(fragment.s()).inflate(R.layout.view_all_apps, null);
                RecyclerView rc = page.findViewById(R.id.recyclerView);
                Context context = fragment.s();
                rc.setLayoutManager(new LinearLayoutManager(context));
                // Row changes never resize the RecyclerView itself, so its size need not be
                // recomputed when adapter contents change.
                rc.setHasFixedSize(true);

                // sort
                fragment.listPermissions.get(index).clear();
                for (Object app : (ArrayList) groups.get(index)) {
                    fragment.listPermissions.get(index).add((AppModel) app);
                }
                Collections.sort(fragment.listPermissions.get(index), (app1, app2) -> app1.getName().compareTo(app2.getName()));

                // The adapter keeps the shared list for this group, its group index for the toast
                // text and this fragment as listener.
                fragment.adapters.add(new AppListAdapter(fragment.listPermissions.get(index), index, fragment));
                rc.setAdapter(fragment.adapters.get(index));
                fragment.pageViews.add(page);

            }

            ((ViewPager) fragment.findCachedView(ViewIds.viewPager)).setAdapter(new ViewPagerAdapter(fragment.pageViews, fragment));
        }
        else {
            // Later emissions reuse the existing adapters and only replace each list's contents,
            // keeping the pages and scroll state.
            int count = groups.size();
            for (int index = 0; index < count; ++index) {
                fragment.listPermissions.get(index).clear();
                for (Object app : (ArrayList) groups.get(index)) {
                    fragment.listPermissions.get(index).add((AppModel) app);
                }
                Collections.sort(fragment.listPermissions.get(index), (app1, app2) -> app1.getName().compareTo(app2.getName()));
                fragment.adapters.get(index).notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Stored so the fragment knows which group page is showing.
        tabIndex = position;
    }

    /**
     * Clears the two keys handleItemClick sets before opening an app's details screen. A reload
     * runs only from the second call on, because the first comes right after initView has already
     * asked the repository for data.
     */
    @Override
    public void D0() {
        super.D0();
        Context context = s();
        if (context != null) {
            AppUtils.instance.saveBoolean(context, "open_detail_permission", false);
            AppUtils.instance.saveInt(context, "pass_pg", -1);
        }
        if (!firstLoad) {
            loadAppsAsync();
        }
        firstLoad = false;
    }

    /**
     * Builds ten per-group lists from installed apps that have a launcher activity. Each app
     * appears at most once per group, together with whether its first matching permission was
     * granted.
     */
    private ArrayList<ArrayList<AppModel>> queryPermissionGroups() throws PackageManager.NameNotFoundException {
        ArrayList<ArrayList<AppModel>> listPerApps = h.c(new ArrayList<>(), new ArrayList<>(), new ArrayList<>()
        , new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

        // With no context the ten lists come back empty.
        Context context = s();
        if (context != null) {
            PackageManager pm1 = context.getPackageManager();
            if (pm1 != null) {

                // ACTION_MAIN with CATEGORY_LAUNCHER limits the scan to apps that appear in the
                // launcher.
                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(Intent.CATEGORY_LAUNCHER);

                // A package with several launcher activities is resolved more than once; this map
                // makes sure only its first activity is processed.
                HashMap<String, Boolean> checks = new HashMap<>();

                List<ResolveInfo> availableActivities = pm1.queryIntentActivities(i, PackageManager.GET_META_DATA);
                for (ResolveInfo ri : availableActivities) {
                    String packageName = ri.activityInfo.packageName;
                    // This app and the system Settings app are never listed.
                    if (packageName.equals(context.getPackageName())) continue;
                    if (packageName.equals("com.android.settings")) continue;

                    if (checks.get(packageName) == null) {
                        String name = ri.loadLabel(pm1).toString();
                        Drawable icon = ri.loadIcon(pm1);
                        String tmpPK = packageName;
                        checks.put(tmpPK, true);
                        boolean isSystem = AppUtils.instance.isSystemApp(ri.activityInfo);
                        // A package that cannot be found is skipped.
                        PackageInfo packageInfo;
                        // A package that is uninstalled between the activity query and this lookup
                        // throws, and it is then left out of every group.
                        try {
                            packageInfo = pm1.getPackageInfo(tmpPK, PackageManager.GET_PERMISSIONS);
                        } catch (PackageManager.NameNotFoundException e) {
                            continue;
                        }

                        String[] permissions = packageInfo.requestedPermissions;
                        if (permissions != null) {
                            // one entry per app in each permission group
                            boolean[] perGroup = new boolean[] {false, false, false, false, false, false, false, false, false, false};
                            for (int pi = 0, count = permissions.length; pi < count; ++pi) {
                                // Each requested permission is mapped to a group name and then to
                                // its position; a group not in the list gives -1 and is ignored.
                                String perName = PermissionLabels.instance.getPermissionGroup(context, packageInfo.requestedPermissions[pi]);

                                int index = PermissionConstants.instance.getPermissionGroups().indexOf(perName);
                                // Example: if an app requests three permissions that all map to
                                // group index 3, only the first one adds a row, and that row uses
                                // the first permission's grant flag.
                                if (index >= 0 && !perGroup[index]) {
                                    perGroup[index] = true;
                                    // Bit 2 of requestedPermissionsFlags is
                                    // PackageInfo.REQUESTED_PERMISSION_GRANTED, so the row's
                                    // toggle shows whether that permission was granted.
                                    listPerApps.get(index).add(new AppModel(tmpPK, name, icon, isSystem, index
                                            , ((packageInfo.requestedPermissionsFlags[pi] & 2) != 0)));
                                }
                            }
                        }
                    }
                }
            }
        }
        Log.i("TAG", "queryListApps: ddd");
        return listPerApps;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_permissions;
    }

    public static final class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
        /**
         * Set from the parent in onCreateViewHolder; until a row has been created it is null, and
         * clicks do nothing.
         */
        private Context context;
        private final ArrayList<AppModel> apps;
        private final int index;
        private final Marker listener;

        /**
         * Holds the icon, name and toggle views of one row so binding needs no further lookups.
         */
        public final class AppViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView nameView;
            private SwitchButton toggle;

            /**
             * The casts assume row_permission defines app_ic as an ImageView, app_name as a
             * TextView and status as a SwitchButton.
             */
            public AppViewHolder(View view) {
                super(view);
                f.j.c.h.e(view, "view");

                View findViewById = view.findViewById(R.id.app_ic);
                f.j.c.h.d(findViewById, "view.findViewById(R.id.app_ic)");
                icon = (ImageView) findViewById;
                View findViewById2 = view.findViewById(R.id.app_name);
                f.j.c.h.d(findViewById2, "view.findViewById(R.id.app_name)");
                nameView = (TextView) findViewById2;
                View findViewById3 = view.findViewById(R.id.status);
                f.j.c.h.d(findViewById3, "view.findViewById(R.id.status)");
                toggle = (SwitchButton) findViewById3;
            }

            public final ImageView getIcon() {
                return icon;
            }

            public final TextView getNameView() {
                return nameView;
            }

            public final SwitchButton getToggle() {
                return toggle;
            }
        }

        public AppListAdapter(ArrayList<AppModel> list, int index, Marker listener) {
            super();
            f.j.c.h.e(list, "list");
            f.j.c.h.e(listener, "listener");
            apps = list;
            this.index = index;
            this.listener = listener;
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            f.j.c.h.e(parent, "parent");
            context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.row_permission, parent, false);
            f.j.c.h.d(view, "itemView");
            return new AppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            f.j.c.h.e(holder, "holder");
            Object app = apps.get(position);
            f.j.c.h.d(app, "list[position]");
            AppModel app1 = (AppModel) app;

            // The listener is set again on every bind because holders are reused for other apps
            // when rows scroll.
            holder.itemView.setOnClickListener(view -> handleItemClick(this, holder, app1, view));
            holder.getNameView().setText(app1.getName());
            holder.getIcon().setImageDrawable(app1.getIcon());
            // Shows the grant state captured during the last query, not a live check; it changes
            // only after the lists are reloaded.
            holder.getToggle().setChecked(app1.isPerGranted());
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        /**
         * Stores the open_detail_permission flag and the app's group index, then opens the app's
         * details screen. A long toast tells the user what to change there.
         */
        private static void handleItemClick(AppListAdapter adapter, AppViewHolder holder, AppModel app, View view) {
            f.j.c.h.e(adapter, "this$0");
            f.j.c.h.e(holder, "$holder");
            f.j.c.h.e(app, "$app");

            Context context = adapter.context;
            if (context != null) {
                // The toggle's current state decides the toast: a granted permission gets the
                // "disable" hint and one not granted gets the "enable" hint.
                boolean isChecked = holder.getToggle().isChecked();
                AppUtils.instance.saveBoolean(context, "open_detail_permission", true);
                AppUtils.instance.saveInt(context, "pass_pg", app.getGroupIndex());
                AppUtils.instance.openAppDetails(context, app.getPackageId());

                // The group name comes from this adapter's index, which equals the page position.
                Toast.makeText(context, isChecked?
                        context.getResources().getString(R.string.click_disable_permission, PermissionConstants.instance.getGroupNames().get(adapter.index))
                        : context.getResources().getString(R.string.click_enable_permission, PermissionConstants.instance.getGroupNames().get(adapter.index))
                , Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void p0() {
        super.p0();
        // Drops cached views so findCachedView does not hand back views from a view tree that has
        // been torn down.
        releaseViews();
    }

    @Override
    public void releaseViews() {
        viewCache4.clear();
    }

    /**
     * Returns the cached view for an id, or looks it up under N() and caches it. A null result is
     * not cached, so a later call tries the lookup again.
     */
    public View findCachedView(int i) {
        final Map<Integer, View> map = this.viewCache4;
        Integer valueOf = Integer.valueOf(i);
        View view = map.get(valueOf);
        if (view == null) {
            View root = N();
            view = root != null ? root.findViewById(i) : null;
            if (view != null) {
                map.put(valueOf, view);
            }
        }
        return view;
    }

}
