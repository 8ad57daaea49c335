/*
 * On the first view creation it builds the tabs and registers an observer on the app list in
 * MainViewModel. The first delivery fills two lists and creates the adapters and the pager, and
 * each later delivery refills the same lists. On every resume after the first, loadApps queries
 * launcher activities off the main thread and refills those same two lists, so notifying the
 * adapters is enough to redraw them. Row taps and a package named in the app data both end in
 * sendPackageEvent, which posts a show-fragment event carrying the app-detail tag. View lookups go
 * through a per-id cache that is emptied when the view is destroyed.
 */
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
import java.util.List;

/**
 * Shows launcher apps on two pages, installed and system. Tapping a row, or a package named in
 * appData, posts a show-fragment event for that app.
 */
public final class AllAppsFragment extends BaseFragment implements ViewPagerListener, AppSelectListener {

    /**
     * Both adapters are created together on the first app-data delivery and hold references to
     * installedApps and systemApps. Those lists are therefore only cleared, refilled and sorted in
     * place, never replaced.
     */
    private AppAdapter systemAdapter;

    private AppAdapter installedAdapter;

    private ArrayList<AllAppModel> installedApps = new ArrayList<>();

    private ArrayList<AllAppModel> systemApps = new ArrayList<>();

    /**
     * Empty until the app data names a target package. Nothing here resets it once it is set, so
     * only the first requested package is opened.
     */
    private String selectedPackage = "";

    /**
     * Makes the first onResume call skip loadApps. Every later call reloads.
     */
    private boolean firstLoad = true;

    /**
     * queryLauncherApps runs on the io scheduler, and the split into the two lists happens on the
     * main thread, where the adapters read them. The subscription goes into the fragment's
     * CompositeDisposable, so onStop cancels a query still running.
     */
    private final void loadApps() {
        getCompositeDisposable().add(Observable
                .fromCallable(() -> queryLauncherApps())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    list -> {
                        systemApps.clear();
                        installedApps.clear();
                        // Same split as in the app-data observer: isSystem alone decides which
                        // list an app joins.
                        for (AllAppModel app : list) {
                            if (app.isSystem()) {
                                systemApps.add(app);
                            } else {
                                installedApps.add(app);
                            }
                        }
                        // Sorted by label with String.compareTo, which compares char values and is
                        // case-sensitive: a label starting with upper-case Z sorts before one
                        // starting with lower-case a.
                        CollectionsKt.sortWith(systemApps, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                        CollectionsKt.sortWith(installedApps, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                        // Adapters are null until the app list has been delivered once. Until then
                        // there is nothing to notify.
                        if (installedAdapter != null) {
                            installedAdapter.notifyDataSetChanged();
                        }
                        if (systemAdapter != null) {
                            systemAdapter.notifyDataSetChanged();
                        }
                    }, e -> AppUtil.INSTANCE.log(String.valueOf(e.getMessage()))
                )
        );
    }

    /**
     * Runs once per fragment object (see BaseFragment). It adds one tab per app_type entry, links
     * tabs and pager in both directions and registers the app-data observer; the pager gets its
     * adapter only when data first arrives.
     */
    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onViewCreated(View view) {
        String[] stringArray = getResources().getStringArray(R.array.app_type);
        Intrinsics.checkNotNullExpressionValue(stringArray, "resources.getStringArray(R.array.app_type)");
        for (String title : stringArray) {
            ((TabLayout) findCachedView(ViewIds.VIEW_TAB)).addTab(((TabLayout) findCachedView(ViewIds.VIEW_TAB)).newTab().setText(title));
        }

        ((TabLayout) findCachedView(ViewIds.VIEW_TAB)).setTabGravity(TabLayout.GRAVITY_FILL);
        ((ViewPager) findCachedView(ViewIds.VIEW_PAGER)).addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener((TabLayout) findCachedView(ViewIds.VIEW_TAB)));
        ((ViewPager) findCachedView(ViewIds.VIEW_PAGER)).setCurrentItem(0);
        ((TabLayout) findCachedView(ViewIds.VIEW_TAB)).addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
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
        View installedView = LayoutInflater.from(getContext()).inflate(R.layout.view_all_apps, null);
        // Both pages inflate the same layout without a parent; ViewPagerAdapter adds them to the
        // pager when it instantiates each page.
        RecyclerView installedList = installedView.findViewById(R.id.recyclerView);
        installedList.setLayoutManager(new LinearLayoutManager(getContext()));
        installedList.setHasFixedSize(true);
        View systemView = LayoutInflater.from(getContext()).inflate(R.layout.view_all_apps, null);
        RecyclerView systemList = systemView.findViewById(R.id.recyclerView);
        systemList.setLayoutManager(new LinearLayoutManager(getContext()));
        systemList.setHasFixedSize(true);
        // Using the view lifecycle owner stops delivery once the view is destroyed. Because
        // appsLiveData is a MutableLiveData, a value set before this call is delivered as soon as
        // the view becomes active.
        getMainViewModel().getGetListAppsEvent().observe(getViewLifecycleOwner(),
            appData -> {
                systemApps.clear();
                installedApps.clear();
                for (AllAppModel app : appData.getListApps()) {
                    if (app.isSystem()) {
                        systemApps.add(app);
                    } else {
                        installedApps.add(app);
                    }
                }
                CollectionsKt.sortWith(systemApps, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                CollectionsKt.sortWith(installedApps, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                // installedAdapter being null marks the first delivery, when no adapter and no
                // pager adapter exist yet. Page 0 is the installed list and page 1 the system
                // list, and tab selection maps tab positions straight to these pages.
                if (installedAdapter == null) {
                    installedAdapter = new AppAdapter(installedApps, this);
                    systemAdapter = new AppAdapter(systemApps, this);
                    installedList.setAdapter(installedAdapter);
                    systemList.setAdapter(systemAdapter);
                    ViewPager viewPager = (ViewPager) findCachedView(ViewIds.VIEW_PAGER);
                    Intrinsics.checkNotNullExpressionValue(installedView, "installedView");
                    Intrinsics.checkNotNullExpressionValue(systemView, "systemView");
                    viewPager.setAdapter(new ViewPagerAdapter(CollectionsKt.arrayListOf(installedView, systemView), this));
                } else {
                    installedAdapter.notifyDataSetChanged();
                    if (systemAdapter != null)
                        systemAdapter.notifyDataSetChanged();
                }
                // Open the requested app once, after the lists are shown
                if (selectedPackage.length() == 0) {
                    // Example: the first data arrives with toPkg com.example.app, so
                    // selectedPackage takes that value and the event posts 100 ms later. A later
                    // delivery, even with a different toPkg, is skipped because selectedPackage is
                    // no longer empty.
                    if (appData.getToPkg().length() > 0) {
                        selectedPackage = appData.getToPkg();
                        // A Handler built with no argument uses the calling thread's Looper; the
                        // observer runs on the main thread, so the delayed call runs there too.
                        new Handler().postDelayed(() -> {
                            sendPackageEvent(selectedPackage);
                        }, 100);
                    }
                }
            }
        );
        // Premium users get no ad request, and the ad view keeps the visibility set in the layout.
        if (!AppUtil.INSTANCE.isPremium()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            ((AdView) findCachedView(ViewIds.AD_VIEW)).loadAd(adRequest);
            ((AdView) findCachedView(ViewIds.AD_VIEW)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // getString throws when the fragment has no context, so the title update is skipped in
        // that case.
        if (getContext() != null) {
            getMainViewModel().getShowTitleEvent().setValue(getString(R.string.app_name));
        }
        // The first resume relies on the observed app data alone; every later resume queries the
        // package manager again.
        if (!firstLoad) {
            loadApps();
        }
        firstLoad = false;
    }

    /**
     * Returns null when getView() returns null or the id is absent. Nulls are not cached, so a later
     * call looks again.
     */
    public View findCachedView(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            if (view == null) {
                return null;
            }
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onAppSelected(String pkg) {
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        sendPackageEvent(pkg);
    }

    /**
     * Each call builds a new Bundle and sets the event, so two taps post two requests.
     */
    private final void sendPackageEvent(String pkg) {
        Bundle bundle = new Bundle();
        bundle.putString("package", pkg);
        getMainViewModel().getShowFragmentEvent().setValue(new AppBundle(PermissionConstants.instance.getAppDetailTag(), bundle));
    }

    @Override
    public void onAddView(int position) {

    }

    /**
     * Called on the io thread from loadApps. It lists each package that has a launcher activity
     * once, leaving out this app and com.android.settings, and returns the list sorted by label.
     * When the fragment has no context by then, or there is no PackageManager, the result is
     * empty.
     */
    private final ArrayList<AllAppModel> queryLauncherApps() throws PackageManager.NameNotFoundException {
        ArrayList<AllAppModel> apps = new ArrayList<>();
        Context context = getContext();
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA);
                Intrinsics.checkNotNullExpressionValue(queryIntentActivities, "it.queryIntentActivities\u2026ageManager.GET_META_DATA)");
                // A package with several launcher activities is listed once; its first ResolveInfo
                // supplies the label, the icon and the system flag.
                HashMap<String, Boolean> seenPackages = new HashMap<>();
                boolean hideNoPermission = AppUtil.INSTANCE.getBoolean(context, "hide_no_per", true);
                boolean hideNoGrantedPermission = AppUtil.INSTANCE.getBoolean(context, "hide_no_grant_per", false);
                for (ResolveInfo resolveInfo : queryIntentActivities) {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    String packageName = activityInfo.packageName;
                    if (!Intrinsics.areEqual(packageName, context.getPackageName()) && !Intrinsics.areEqual(packageName, "com.android.settings")) {
                        if (seenPackages.get(packageName) == null) {
                            Intrinsics.checkNotNullExpressionValue(packageName, "packageName");
                            seenPackages.put(packageName, true);
                            String label = resolveInfo.loadLabel(packageManager).toString();
                            Drawable icon = resolveInfo.loadIcon(packageManager);
                            Intrinsics.checkNotNullExpressionValue(activityInfo, "app.activityInfo");
                            boolean isSystem = AppUtil.INSTANCE.isSystemPackage(activityInfo);
                            // A package that is gone by now is skipped.
                            PackageInfo packageInfo;
                            try {
                                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                            } catch (PackageManager.NameNotFoundException e) {
                                continue;
                            }

                            boolean hasPer = false;
                            boolean hasGrantPer = false;
                            String[] requestedPermissions = packageInfo.requestedPermissions;
                            if (requestedPermissions != null) {
                                // Each known permission group is counted once per app
                                boolean[] groupAdded = new boolean[]{false, false, false, false, false, false, false, false, false, false};
                                // groupAdded has ten slots, one for each index from
                                // getPermissionGroups, so that list must hold at most ten groups.
                                for (int pi = 0, pl = requestedPermissions.length; pi < pl; pi++) {
                                    String group = PermissionLabels.INSTANCE.getPermissionGroup(context, packageInfo.requestedPermissions[pi]);
                                    int index = PermissionConstants.instance.getPermissionGroups().indexOf(group);
                                    // indexOf gives -1 for a permission outside the known groups,
                                    // so such a permission affects neither flag. Only the first
                                    // permission seen in a group decides hasGrantPer for that
                                    // group: if an app requests two permissions of one group and
                                    // only the second is granted, that group adds nothing to
                                    // hasGrantPer.
                                    if (index >= 0 && !groupAdded[index]) {
                                        if ((packageInfo.requestedPermissionsFlags[pi] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0)
                                            hasGrantPer = true;
                                        groupAdded[index] = true;
                                        hasPer = true;
                                    }
                                }
                                // Example with hide_no_per true and hide_no_grant_per false: an
                                // app with no known group is dropped, and an app with known groups
                                // but none granted is kept. A package whose requestedPermissions
                                // is null never reaches this check and is never listed.
                                if ((hideNoPermission && !hasPer) || (hideNoGrantedPermission && !hasGrantPer)) {
                                } else {
                                    apps.add(new AllAppModel(packageName, label, icon, isSystem, hasPer, hasGrantPer));
                                }
                            }
                        }
                    }
                }
                // Sorts the combined list; loadApps sorts again after splitting it.
                CollectionsKt.sortWith(apps, (o1, o2) -> o1.getName().compareTo(o2.getName()));
            }
        }
        return apps;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseViews();
    }

    @Override
    public void releaseViews() {
        // Views are cached by id from this fragment's root. Clearing the cache keeps views from an
        // earlier root from being returned.
        viewCache.clear();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_all_apps;
    }

    /**
     * Shows the list it was given, not a copy, so changes to that list appear after a notify call.
     * Each row shows a label and an icon and reports its package on tap.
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
            holder.getNameView().setText(app.getName());
            holder.getIconView().setImageDrawable(app.getIcon());
            // The click listener is replaced on every bind, so a recycled row reports the app at
            // its current position.
            holder.itemView.setOnClickListener(view -> {
                this.listener.onAppSelected(app.getPackageId());
            });
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            context = parent.getContext();
            View itemView = LayoutInflater.from(context).inflate(R.layout.row_app, parent, false);
            Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
            return new AppViewHolder(itemView);
        }

        public final class AppViewHolder extends RecyclerView.ViewHolder {

            private ImageView iconView;

            private TextView nameView;

            /**
             * Both child views are looked up once per holder, so binding does no findViewById.
             */
            public AppViewHolder(View view) {
                super(view);
                Intrinsics.checkNotNullParameter(view, "view");
                iconView = view.findViewById(R.id.app_ic);
                Intrinsics.checkNotNullExpressionValue(iconView, "view.findViewById(R.id.app_ic)");
                nameView = view.findViewById(R.id.app_name);
                Intrinsics.checkNotNullExpressionValue(nameView, "view.findViewById(R.id.app_name)");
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
