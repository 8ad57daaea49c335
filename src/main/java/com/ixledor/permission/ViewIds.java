package com.ixledor.permission;

/**
 * Ids of the views that AllAppsFragment looks up in fragment_all_apps.
 */
public final class ViewIds {
    public static final int VIEW_TAB = R.id.tabs;
    public static final int VIEW_PAGER = R.id.pager;
    public static final int AD_VIEW = R.id.adView;

    private ViewIds() {
    }
}
