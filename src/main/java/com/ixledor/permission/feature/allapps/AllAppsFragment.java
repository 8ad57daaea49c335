package com.ixledor.permission.feature.allapps;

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
import com.ixledor.permission.model.AllAppModel;
import com.ixledor.permission.model.AppBundle;
import com.ixledor.permission.adapter.ViewPagerAdapter;
import com.ixledor.permission.allapps.list.AppSelectListener;
import com.ixledor.permission.adapter.ViewPagerAdapter.ViewPagerListener;
import com.ixledor.permission.util.AppUtil;
import com.ixledor.permission.util.PermissionConstants;
import com.ixledor.permission.util.PermissionLabels;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.Observable;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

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
public final class AllAppsFragment extends BaseFragment implements ViewPagerListener, AppSelectListener {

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
     * Makes the first onResume call skip loadApps. Every later call reloads.
     */
    private boolean firstLoad = true;

    /**
     * Refills both lists in place and never replaces them, because each AppAdapter holds a
     * reference to its list. Errors are only logged, and the lists keep their previous contents.
     */
    private final void loadApps() {
        final AllAppsFragment that = this;
        getCompositeDisposable().add(Observable
                .fromCallable(() -> that.queryLauncherApps())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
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
                        CollectionsKt.sortWith(that.systemApps, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                        CollectionsKt.sortWith(that.installedApps, (o1, o2) -> o1.getName().compareTo(o2.getName()));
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
                    }, e -> AppUtil.INSTANCE.log(String.valueOf(e.getMessage()))
                )
        );
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onViewCreated(View view) {
        // One tab per entry in R.array.app_type. Their order must match the pages below: installed
        // first, then system.
        String[] stringArray = getResources().getStringArray(R.array.app_type);
        Intrinsics.checkNotNullExpressionValue(stringArray, "resources.getStringArray(R.array.app_type)");
        int length = stringArray.length;
        for (int i = 0; i < length; i++) {
            int tabId = ViewIds.VIEW_TAB;
            ((TabLayout) findCachedView(tabId)).addTab(((TabLayout) findCachedView(tabId)).newTab().setText(stringArray[i]));
        }

        int tabId = ViewIds.VIEW_TAB;
        ((TabLayout) findCachedView(tabId)).setTabGravity(0);
        ((ViewPager) findCachedView(ViewIds.VIEW_PAGER)).addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener((TabLayout) findCachedView(tabId)));
        ((ViewPager) findCachedView(ViewIds.VIEW_PAGER)).setCurrentItem(0);
        ((TabLayout) findCachedView(tabId)).addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Intrinsics.checkNotNullParameter(tab, "tab");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Intrinsics.checkNotNullParameter(tab, "tab");
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Intrinsics.checkNotNullParameter(tab, "tab");
                ((ViewPager) findCachedView(ViewIds.VIEW_PAGER)).setCurrentItem(tab.getPosition());
            }
        });

        // One page for installed apps and one for system apps
        View view2 = LayoutInflater.from(getContext()).inflate(R.layout.view_all_apps, null);
        // Inflated without a parent. ViewPagerAdapter attaches each page when it is instantiated.
        RecyclerView recyclerView = (RecyclerView) view2.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        View view3 = LayoutInflater.from(getContext()).inflate(R.layout.view_all_apps, null);
        RecyclerView recyclerView2 = (RecyclerView) view3.findViewById(R.id.recyclerView);
        recyclerView2.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView2.setHasFixedSize(true);
        final AllAppsFragment that = this;
        // The adapters and pager adapter are created only on the first delivery. Later deliveries
        // refill the same lists and notify.
        getMainViewModel().getGetListAppsEvent().observe(getViewLifecycleOwner(),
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
                CollectionsKt.sortWith(that.systemApps, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                CollectionsKt.sortWith(that.installedApps, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                RecyclerView.Adapter installed = that.installedAdapter;
                // installedAdapter and systemAdapter are always assigned together, so checking one
                // covers both.
                if (installed == null) {
                    that.installedAdapter = new AppAdapter(that.installedApps, that);
                    that.systemAdapter = new AppAdapter(that.systemApps, that);
                    recyclerView.setAdapter(that.installedAdapter);
                    recyclerView2.setAdapter(that.systemAdapter);
                    ViewPager viewPager = (ViewPager) that.findCachedView(ViewIds.VIEW_PAGER);
                    Intrinsics.checkNotNullExpressionValue(view2, "installedView");
                    Intrinsics.checkNotNullExpressionValue(view3, "systemView");
                    // Page order is installed at index 0 and system at index 1.
                    viewPager.setAdapter(new ViewPagerAdapter(CollectionsKt.arrayListOf(view2, view3), that));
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
        if (!AppUtil.INSTANCE.isPremium()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            int adViewId = ViewIds.AD_VIEW;
            ((AdView) findCachedView(adViewId)).loadAd(adRequest);
            ((AdView) findCachedView(adViewId)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            getMainViewModel().getShowTitleEvent().setValue(getString(R.string.app_name));
        }
        if (!firstLoad) {
            loadApps();
        }
        firstLoad = false;
    }

    /**
     * Returns null when getView() returns null or the id is absent. Nulls are not cached, so a later
     * call looks again.
     */
    public View findCachedView(int i) {
        Map<Integer, View> map = viewCache2;
        View view2 = map.get(i);
        if (view2 == null) {
            View root = getView();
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
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        sendPackageEvent(pkg);
    }

    private final void sendPackageEvent(String pkg) {
        Bundle bundle = new Bundle();
        bundle.putString("package", pkg);
        getMainViewModel().getShowFragmentEvent().setValue(new AppBundle(PermissionConstants.instance.getAppDetailTag(), bundle));
    }

    @Override
    public void onAddView(int i) {

    }

    /**
     * Builds one entry per package that has a launcher activity, skipping this app and
     * com.android.settings. Without a context or PackageManager the result is empty.
     */
    private final ArrayList<AllAppModel> queryLauncherApps() throws PackageManager.NameNotFoundException {
        ArrayList<AllAppModel> arrayList = new ArrayList<>();
        Context context = getContext();
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA);
                Intrinsics.checkNotNullExpressionValue(queryIntentActivities, "it.queryIntentActivities\u2026ageManager.GET_META_DATA)");
                // A package with several launcher activities yields one entry, taken from the
                // first ResolveInfo returned.
                HashMap hashMap = new HashMap();
                AppUtil appUtils = AppUtil.INSTANCE;
                // By default, apps with no permission in a known group are hidden and apps with
                // nothing granted are shown.
                boolean hideNoPermission = appUtils.getBoolean(context, "hide_no_per", true);
                boolean hideNoGrantedPermission = appUtils.getBoolean(context, "hide_no_grant_per", false);
                for (ResolveInfo resolveInfo : queryIntentActivities) {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    String packageName = activityInfo.packageName;
                    if (!Intrinsics.areEqual(packageName, context.getPackageName()) && !Intrinsics.areEqual(packageName, "com.android.settings")) {
                        String tmpPK = resolveInfo.activityInfo.packageName;
                        if (hashMap.get(tmpPK) == null) {
                            Intrinsics.checkNotNullExpressionValue(tmpPK, "tmpPK");
                            hashMap.put(tmpPK, true);
                            String label = resolveInfo.loadLabel(packageManager).toString();
                            Drawable icon = resolveInfo.loadIcon(packageManager);
                            AppUtil appUtils2 = AppUtil.INSTANCE;
                            ActivityInfo activityInfo2 = resolveInfo.activityInfo;
                            Intrinsics.checkNotNullExpressionValue(activityInfo2, "app.activityInfo");
                            boolean isSystem = appUtils2.isSystemPackage(activityInfo2);
                            // A package that is gone by now is skipped.
                            PackageInfo packageInfo;
                            try {
                                packageInfo = packageManager.getPackageInfo(tmpPK, PackageManager.GET_PERMISSIONS);
                            } catch (PackageManager.NameNotFoundException e) {
                                continue;
                            }

                            boolean hasPer = false;
                            boolean hasGrantPer = false;
                            String[] requestedPermissions = packageInfo.requestedPermissions;
                            // Apps that request no permissions at all are never added, whatever
                            // the two settings say.
                            if (requestedPermissions != null) {
                                // Each known permission group is counted once per app
                                boolean[] groupAdded = new boolean[]{false, false, false, false, false, false, false, false, false, false};
                                for (int pi = 0, pl = requestedPermissions.length; pi < pl; pi++) {
                                    String group = PermissionLabels.INSTANCE.getPermissionGroup(context, packageInfo.requestedPermissions[pi]);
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
                CollectionsKt.sortWith(arrayList, (o1, o2) -> o1.getName().compareTo(o2.getName()));
            }
        }
        return arrayList;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
            Intrinsics.checkNotNullParameter(list, "list");
            Intrinsics.checkNotNullParameter(appSelectListener, "listener");
            apps = list;
            listener = appSelectListener;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            AllAppModel app = apps.get(position);
            Intrinsics.checkNotNullExpressionValue(app, "list[position]");
            AllAppModel app2 = app;
            holder.getNameView().setText(app2.getName());
            holder.getIconView().setImageDrawable(app2.getIcon());
            // A new listener is set on every bind, capturing this position's app, so a recycled
            // row opens the right package.
            holder.itemView.setOnClickListener(view -> {
                this.listener.onAppSelected(app2.getPackageId());
            });
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            Intrinsics.checkNotNullParameter(viewGroup, "parent");
            Context context = viewGroup.getContext();
            this.context = context;
            View itemView = LayoutInflater.from(context).inflate(R.layout.row_app, viewGroup, false);
            Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
            return new AppViewHolder(itemView);
        }

        public final class AppViewHolder extends RecyclerView.ViewHolder {

            private ImageView iconView;

            private TextView nameView;

            public AppViewHolder(View view) {
                super(view);
                Intrinsics.checkNotNullParameter(view, "view");
                View findViewById = view.findViewById(R.id.app_ic);
                Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.app_ic)");
                iconView = (ImageView) findViewById;
                View findViewById2 = view.findViewById(R.id.app_name);
                Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.app_name)");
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
