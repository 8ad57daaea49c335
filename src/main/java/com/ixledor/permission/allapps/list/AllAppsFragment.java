package com.ixledor.permission.allapps.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixledor.permission.R;
import com.ixledor.permission.ViewIds;
import com.ixledor.permission.base.BaseFragment;
import com.ixledor.permission.models.AllAppModel;
import com.ixledor.permission.models.AppBundle;
import com.ixledor.permission.pager.ViewPagerAdapter;
import com.ixledor.permission.pager.ViewPagerAdapter.PageListener;
import com.ixledor.permission.util.AppUtils;
import com.ixledor.permission.util.PermissionConstants;
import com.ixledor.permission.util.PermissionLabels;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import d.a.b_2;

import f.j.c.h;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows launcher apps on two pages, installed and system. Tapping a row, or a package named in
 * appData, posts a dialog event for that app.
 */
public final class AllAppsFragment extends BaseFragment implements PageListener, AppSelectListener {

    /**
     * Views are cached by id from this fragment's root. releaseViews clears the cache so views
     * from an earlier root are not returned.
     */
    public Map<Integer, View> viewCache2 = new LinkedHashMap();

    private AppAdapter systemAdapter;

    private AppAdapter installedAdapter;

    private ArrayList<AllAppModel> installedApps = new ArrayList<>();

    private ArrayList<AllAppModel> systemApps = new ArrayList<>();

    /**
     * Empty until a package from appData.getToPkg has been opened. It is never cleared afterwards,
     * so the automatic open happens at most once per fragment instance.
     */
    private String selectedPackage = "";

    /**
     * Makes the first D0 call skip loadApps. Every later call reloads.
     */
    private boolean firstLoad = true;

    /**
     * Refills both lists in place and never replaces them, because each AppAdapter holds a
     * reference to its list. Errors are only logged, and the lists keep their previous contents.
     */
    private final void loadApps() {
        final AllAppsFragment that = this;
        getCompositeDisposable().d(b_2
                .e(() -> that.queryLauncherApps())
                .k(d.a.m.a_2.b())
                .f(d.a.f.b.a_2.a())
                .h(
                    list -> {
                        that.systemApps.clear();
                        that.installedApps.clear();
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            AllAppModel app = (AllAppModel) it.next();
                            if (app.isSystem()) {
                                that.systemApps.add(app);
                            } else {
                                that.installedApps.add(app);
                            }
                        }
                        // Names are compared with String.compareTo, which is case-sensitive.
                        // "Zoom" orders before "apple".
                        f.h.h.h(that.systemApps, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                        f.h.h.h(that.installedApps, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                        // Adapters are null until appsLiveData has delivered once. Until then
                        // there is nothing to notify.
                        RecyclerView.Adapter installed = that.installedAdapter;
                        if (installed != null) {
                            installed.notifyDataSetChanged();
                        }
                        RecyclerView.Adapter system = that.systemAdapter;
                        if (system != null) {
                            system.notifyDataSetChanged();
                        }
                    }, e -> AppUtils.instance.log(String.valueOf(e.getMessage()))
                )
        );
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void initView(View view) {
        // One tab per entry in R.array.app_type. Their order must match the pages below: installed
        // first, then system.
        String[] stringArray = E().getStringArray(R.array.app_type);
        h.d(stringArray, "resources.getStringArray(R.array.app_type)");
        int length = stringArray.length;
        for (int i = 0; i < length; i++) {
            int tabId = ViewIds.VIEW_TAB;
            ((TabLayout) findCachedView(tabId)).e(((TabLayout) findCachedView(tabId)).z().r(stringArray[i]));
        }

        int tabId = ViewIds.VIEW_TAB;
        ((TabLayout) findCachedView(tabId)).setTabGravity(0);
        ((ViewPager) findCachedView(ViewIds.VIEW_PAGER)).c(new TabLayout.TabLayoutOnPageChangeListener((TabLayout) findCachedView(tabId)));
        ((ViewPager) findCachedView(ViewIds.VIEW_PAGER)).setCurrentItem(0);
        ((TabLayout) findCachedView(tabId)).d(new TabLayout.d_2() {
            @Override
            public void a(TabLayout.Tab tab) {
                h.e(tab, "tab");
            }

            @Override
            public void b(TabLayout.Tab tab) {
                h.e(tab, "tab");
            }

            @Override
            public void c(TabLayout.Tab tab) {
                h.e(tab, "tab");
                ((ViewPager) findCachedView(ViewIds.VIEW_PAGER)).setCurrentItem(tab.g());
            }
        });

        // One page for installed apps and one for system apps
        View view2 = LayoutInflater.from(s()).inflate(R.layout.view_all_apps, null);
        // Inflated without a parent. ViewPagerAdapter attaches each page when it is instantiated.
        RecyclerView recyclerView = (RecyclerView) view2.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(s()));
        recyclerView.setHasFixedSize(true);
        View view3 = LayoutInflater.from(s()).inflate(R.layout.view_all_apps, null);
        RecyclerView recyclerView2 = (RecyclerView) view3.findViewById(R.id.recyclerView);
        recyclerView2.setLayoutManager(new LinearLayoutManager(s()));
        recyclerView2.setHasFixedSize(true);
        final AllAppsFragment that = this;
        // The adapters and pager adapter are created only on the first delivery. Later deliveries
        // refill the same lists and notify.
        getMainViewModel().getAppsLiveData().e(O(),
            appData -> {
                that.systemApps.clear();
                that.installedApps.clear();
                Iterator it = appData.getListApps().iterator();
                while (it.hasNext()) {
                    AllAppModel app = (AllAppModel) it.next();
                    if (app.isSystem()) {
                        that.systemApps.add(app);
                    } else {
                        that.installedApps.add(app);
                    }
                }
                f.h.h.h(that.systemApps, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                f.h.h.h(that.installedApps, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                RecyclerView.Adapter installed = that.installedAdapter;
                // installedAdapter and systemAdapter are always assigned together, so checking one
                // covers both.
                if (installed == null) {
                    that.installedAdapter = new AppAdapter(that.installedApps, that);
                    that.systemAdapter = new AppAdapter(that.systemApps, that);
                    recyclerView.setAdapter(that.installedAdapter);
                    recyclerView2.setAdapter(that.systemAdapter);
                    ViewPager viewPager = (ViewPager) that.findCachedView(ViewIds.VIEW_PAGER);
                    h.d(view2, "installedView");
                    h.d(view3, "systemView");
                    // Page order is installed at index 0 and system at index 1.
                    viewPager.setAdapter(new ViewPagerAdapter(f.h.h.c(view2, view3), that));
                } else {
                    if (installed != null)
                        installed.notifyDataSetChanged();
                    RecyclerView.Adapter system = that.systemAdapter;
                    if (system != null)
                        system.notifyDataSetChanged();
                }
                // Open the requested app once, after the lists are shown
                if (that.selectedPackage.length() == 0) {
                    if (appData.getToPkg().length() > 0) {
                        that.selectedPackage = appData.getToPkg();
                        new Handler().postDelayed(() -> {
                            sendPackageEvent(that.selectedPackage);
                        }, 100);
                    }
                }
            }
        );
        // Premium users get no ad request, and the AdView keeps the visibility the layout gives
        // it.
        if (!AppUtils.instance.isPremium()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            int adViewId = ViewIds.AD_VIEW;
            ((AdView) findCachedView(adViewId)).loadAd(adRequest);
            ((AdView) findCachedView(adViewId)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void D0() {
        super.D0();
        if (s() != null) {
            getMainViewModel().getToastEvent().j(K(R.string.app_name));
        }
        if (!firstLoad) {
            loadApps();
        }
        firstLoad = false;
    }

    /**
     * Returns null when N() returns null or the id is absent. Nulls are not cached, so a later
     * call looks again.
     */
    public View findCachedView(int i) {
        Map<Integer, View> map = viewCache2;
        View view2 = map.get(i);
        if (view2 == null) {
            View root = N();
            if (root == null) {
                return null;
            }
            view2 = root.findViewById(i);
            if (view2 == null) {
                return null;
            }
            map.put(i, view2);
        }
        return view2;
    }

    @Override
    public void onAppSelected(String pkg) {
        h.e(pkg, "pkg");
        sendPackageEvent(pkg);
    }

    private final void sendPackageEvent(String pkg) {
        Bundle bundle = new Bundle();
        bundle.putString("package", pkg);
        getMainViewModel().getDialogEvent().j(new AppBundle(PermissionConstants.instance.getAppDetailTag(), bundle));
    }

    @Override
    public void onPageSelected(int i) {

    }

    /**
     * Builds one entry per package that has a launcher activity, skipping this app and
     * com.android.settings. Without a context or PackageManager the result is empty.
     */
    private final ArrayList<AllAppModel> queryLauncherApps() throws PackageManager.NameNotFoundException {
        ArrayList<AllAppModel> arrayList = new ArrayList<>();
        Context context = s();
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA);
                h.d(queryIntentActivities, "it.queryIntentActivities\u2026ageManager.GET_META_DATA)");
                // A package with several launcher activities yields one entry, taken from the
                // first ResolveInfo returned.
                HashMap hashMap = new HashMap();
                AppUtils appUtils = AppUtils.instance;
                // By default, apps with no permission in a known group are hidden and apps with
                // nothing granted are shown.
                boolean hideNoPermission = appUtils.getBoolean(context, "hide_no_per", true);
                boolean hideNoGrantedPermission = appUtils.getBoolean(context, "hide_no_grant_per", false);
                for (ResolveInfo resolveInfo : queryIntentActivities) {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    String packageName = activityInfo.packageName;
                    if (!h.a(packageName, context.getPackageName()) && !h.a(packageName, "com.android.settings")) {
                        String tmpPK = resolveInfo.activityInfo.packageName;
                        if (hashMap.get(tmpPK) == null) {
                            h.d(tmpPK, "tmpPK");
                            hashMap.put(tmpPK, true);
                            String label = resolveInfo.loadLabel(packageManager).toString();
                            Drawable icon = resolveInfo.loadIcon(packageManager);
                            AppUtils appUtils2 = AppUtils.instance;
                            ActivityInfo activityInfo2 = resolveInfo.activityInfo;
                            h.d(activityInfo2, "app.activityInfo");
                            boolean isSystem = appUtils2.isSystemApp(activityInfo2);
                            // Throws NameNotFoundException if the package is gone by now. That
                            // ends the whole query and no list is returned.
                            PackageInfo packageInfo = packageManager.getPackageInfo(tmpPK, PackageManager.GET_PERMISSIONS);

                            boolean hasPer = false;
                            boolean hasGrantPer = false;
                            String[] requestedPermissions = packageInfo.requestedPermissions;
                            // Apps that request no permissions at all are never added, whatever
                            // the two settings say.
                            if (requestedPermissions != null) {
                                // Each known permission group is counted once per app
                                boolean[] groupAdded = new boolean[]{false, false, false, false, false, false, false, false, false, false};
                                for (int pi = 0, pl = requestedPermissions.length; pi < pl; pi++) {
                                    String group = PermissionLabels.instance.getPermissionGroup(context, packageInfo.requestedPermissions[pi]);
                                    int index = PermissionConstants.instance.getPermissionGroups().indexOf(group);
                                    // Only the first permission seen for each group decides
                                    // hasGrantPer. If a group's first permission is ungranted and
                                    // its second is granted, that group adds nothing to
                                    // hasGrantPer.
                                    if (index >= 0 && !groupAdded[index]) {
                                        // requestedPermissionsFlags runs parallel to
                                        // requestedPermissions, index for index.
                                        if ((packageInfo.requestedPermissionsFlags[pi] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0)
                                            hasGrantPer = true;
                                        groupAdded[index] = true;
                                        hasPer = true;
                                    }
                                }
                                // Empty branch: the app is dropped when a filter setting is on and
                                // its condition fails.
                                if ((hideNoPermission && !hasPer) || (hideNoGrantedPermission && !hasGrantPer)) {
                                } else {
                                    arrayList.add(new AllAppModel(tmpPK, label, icon, isSystem, hasPer, hasGrantPer));
                                }
                            }
                        }
                    }
                }
                f.h.h.h(arrayList, (o1, o2) -> o1.getName().compareTo(o2.getName()));
            }
        }
        return arrayList;
    }

    @Override
    public void p0() {
        super.p0();
        releaseViews();
    }

    @Override
    public void releaseViews() {
        viewCache2.clear();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_all_apps;
    }

    /**
     * Displays the list it was given by reference. The fragment changes that list and then calls
     * notifyDataSetChanged.
     */
    public static final class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {

        private Context context;

        private final ArrayList<AllAppModel> apps;

        private final AppSelectListener listener;

        public AppAdapter(ArrayList<AllAppModel> list, AppSelectListener appSelectListener) {
            h.e(list, "list");
            h.e(appSelectListener, "listener");
            apps = list;
            listener = appSelectListener;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            h.e(holder, "holder");
            AllAppModel app = apps.get(position);
            h.d(app, "list[position]");
            AllAppModel app2 = app;
            holder.getNameView().setText(app2.getName());
            holder.getIconView().setImageDrawable(app2.getIcon());
            // A new listener is set on every bind, capturing this position's app, so a recycled
            // row opens the right package.
            holder.itemView.setOnClickListener(view -> {
                this.listener.onAppSelected(app2.getPackageName());
            });
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            h.e(viewGroup, "parent");
            Context context = viewGroup.getContext();
            this.context = context;
            View itemView = LayoutInflater.from(context).inflate(R.layout.row_app, viewGroup, false);
            h.d(itemView, "itemView");
            return new AppViewHolder(itemView);
        }

        public final class AppViewHolder extends RecyclerView.ViewHolder {

            private ImageView iconView;

            private TextView nameView;

            public AppViewHolder(View view) {
                super(view);
                h.e(view, "view");
                View findViewById = view.findViewById(R.id.app_ic);
                h.d(findViewById, "view.findViewById(R.id.app_ic)");
                iconView = (ImageView) findViewById;
                View findViewById2 = view.findViewById(R.id.app_name);
                h.d(findViewById2, "view.findViewById(R.id.app_name)");
                nameView = (TextView) findViewById2;
            }

            public final ImageView getIconView() {
                return iconView;
            }

            public final TextView getNameView() {
                return nameView;
            }
        }

    }
}
