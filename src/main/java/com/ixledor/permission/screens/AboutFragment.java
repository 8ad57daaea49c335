/*
 * Shows the about screen: a version line, a back row and four rows that each pass the current
 * context to an AppUtils helper for the privacy policy, feedback, sharing or the website. Back
 * clicks and screen setup are not handled here but reported as events on the shared main view
 * model. View lookups go through findCachedView, which keeps found views in viewCache5 until
 * onDestroyView empties it.
 */
package com.ixledor.permission.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixledor.permission.R;
import com.ixledor.permission.ViewIds;
import com.ixledor.permission.base.BaseFragment;
import com.ixledor.permission.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AboutFragment extends BaseFragment {
    /**
     * Holds only non-null views found under the current root view, keyed by id.
     */
    public Map<Integer, View> viewCache5 = new LinkedHashMap<>();

    /**
     * Navigation is left to whatever observes the view model's back event.
     */
    private static void navigateBack(@NotNull AboutFragment this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.getMainViewModel().getBackEvent().call();
    }

    private static void openPrivacyPolicy(@NotNull AboutFragment this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Context context = this$0.getContext();
        // Throws a NullPointerException if the fragment has detached before the click arrives,
        // rather than passing null on; the other row handlers do the same.
        Intrinsics.checkNotNull(context);
        AppUtils.instance.openPrivacyPolicy(context);
    }

    private static void openFeedback(@NotNull AboutFragment this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Context context = this$0.getContext();
        Intrinsics.checkNotNull(context);
        AppUtils.instance.openFeedback(context);
    }

    private static void shareApp(@NotNull AboutFragment this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Context context = this$0.getContext();
        Intrinsics.checkNotNull(context);
        AppUtils.instance.shareApp(context);
    }

    private static void openWebsite(@NotNull AboutFragment this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Context context = this$0.getContext();
        Intrinsics.checkNotNull(context);
        AppUtils.instance.openWebsite(context);
    }

    @Override
    public void initView(View rootView) {
        ((TextView) findCachedView(ViewIds.textVersion))
                .setText(getString(R.string.version) + ": 2.1.4");
        getMainViewModel().getScreenInitEvent().call();
        getMainViewModel().getAboutInitEvent().call();
    }

    @Override
    public void onResume() {
        super.onResume();
        // These run on every resume, so the back flag and the about title are applied again each
        // time this screen returns to the front.
        getMainViewModel().getShowBack().j(true);
        getMainViewModel().getTitle().j(getString(R.string.about));
    }

    /**
     * Returns the cached view, or else searches getView() and caches only a hit. If there is no
     * root view yet or no view with that id, it returns null, and the next call searches again.
     */
    public View findCachedView(int id) {
        Map<Integer, View> cache = this.viewCache5;
        View view = (View) cache.get(id);
        if (view == null) {
            View rootView = this.getView();
            if (rootView != null) {
                View foundView = rootView.findViewById(id);
                if (foundView != null) {
                    cache.put(id, foundView);
                    view = foundView;
                } else {
                    view = null;
                }
            } else {
                view = null;
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, once the view exists and getView() is set. A row that is
        // missing would give null and fail on setOnClickListener.
        AboutFragment self = this;
        ((RelativeLayout) findCachedView(ViewIds.rowBack)).setOnClickListener(v -> navigateBack(self, v));
        ((RelativeLayout) findCachedView(ViewIds.rowPrivacyPolicy)).setOnClickListener(v -> openPrivacyPolicy(self, v));
        ((RelativeLayout) findCachedView(ViewIds.rowFeedback)).setOnClickListener(v -> openFeedback(self, v));
        ((RelativeLayout) findCachedView(ViewIds.rowShare)).setOnClickListener(v -> shareApp(self, v));
        ((RelativeLayout) findCachedView(ViewIds.rowWebsite)).setOnClickListener(v -> openWebsite(self, v));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptying the cache keeps views of the destroyed hierarchy from being returned after a
        // new view is created.
        releaseViews();
    }

    @Override
    public void releaseViews() {
        viewCache5.clear();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_about;
    }
}
