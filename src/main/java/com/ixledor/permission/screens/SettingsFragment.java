/*
 * Shows the settings screen, where most rows flip one stored boolean flag through AppUtils and
 * mirror it on a SwitchButton. Two flags depend on system permissions: the tracker needs
 * accessibility access and touch support needs the overlay permission. Their handlers send the
 * user to the matching system settings, and onResume clears either flag whose permission is still
 * missing before it syncs all five switches from storage. Each handler reads its flag with the
 * same default that onResume uses, so a switch and its handler agree before the flag is first
 * written. Navigation, toasts and setup events go through the shared main view model.
 */
package com.ixledor.permission.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ixledor.customview.SwitchButton;
import com.ixledor.permission.R;
import com.ixledor.permission.ViewIds;
import com.ixledor.permission.base.BaseFragment;
import com.ixledor.permission.models.AppBundle;
import com.ixledor.permission.util.AppUtils;
import com.ixledor.permission.util.PermissionConstants;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SettingsFragment extends BaseFragment {
    public Map<Integer, View> viewCache6 = new LinkedHashMap<>();

    /**
     * Explains the accessibility requirement for the tracker. OK opens the accessibility settings
     * and posts a guide toast. Cancel stores the tracker as off and unchecks its switch, undoing
     * the flip that onToggleTracker has already made.
     */
    private void showPermissionDialog() {
        LayoutInflater alertInflater = LayoutInflater.from(getContext());
        View aView = alertInflater.inflate(R.layout.dialog_request_tracker, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setView(aView);
        dialogBuilder.setTitle(getString(R.string.permission));
        dialogBuilder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
            dialog.cancel();
            AppUtils.instance.openAccessibilitySettings(this.requireContext());
            getMainViewModel().getToastMessage().j(this.getString(R.string.guide_activate));
        });
        dialogBuilder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> {
            Context context = getContext();
            Intrinsics.checkNotNull(context);
            AppUtils.instance.putBoolean(context, "permission_tracker", false);
            ((SwitchButton) this.findCachedView(ViewIds.switchTracker))
                    .setChecked(false);
            dialog.cancel();
        });
        AlertDialog annoyDialog = dialogBuilder.create();
        if (annoyDialog != null) {
            // Not cancelable, so the back key or a touch outside cannot dismiss it; the user must
            // pick OK or Cancel, and only Cancel rolls the flag back.
            annoyDialog.setCancelable(false);
        }

        WindowManager.LayoutParams layoutParams = annoyDialog != null && annoyDialog.getWindow() != null ? annoyDialog.getWindow().getAttributes() : null;
        if (layoutParams != null) {
            // The animation style is set on the window attributes before show(), so it already
            // applies when the dialog appears.
            layoutParams.windowAnimations = R.style.DialogTheme;
        }

        if (annoyDialog != null) {
            annoyDialog.show();
        }
    }

    private static void onUserInfoClick(@NotNull SettingsFragment this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Opens the about screen by handing an AppBundle, built from the about tag and a null
        // second argument, to getOpenScreen().j.
        this$0.getMainViewModel().getOpenScreen().j(new AppBundle(PermissionConstants.instance.getAboutTag(), null));
    }

    private static void onResetClick(@NotNull SettingsFragment this$0, View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.getMainViewModel().getManageEvent().call();
    }

    private static void onToggleHideNoPer(@NotNull SettingsFragment this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Does nothing once the fragment has detached, since every step below needs a context.
        if (this$0.getContext() != null) {
            AppUtils appUtils = AppUtils.instance;
            // Default true, as in onResume. With no stored value the flag reads true, false is
            // written and the switch is unchecked.
            boolean momo = appUtils.getBoolean(this$0.getContext(), "hide_no_per", true);
            appUtils.putBoolean(this$0.getContext(), "hide_no_per", !momo);
            ((SwitchButton) this$0.findCachedView(ViewIds.switchHideNoPer))
                    .setChecked(!momo);
        }
    }

    private static void onToggleHideNoGrant(@NotNull SettingsFragment this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.getContext() != null) {
            AppUtils appUtils = AppUtils.instance;
            // Default false here and in onResume, so the first click stores true and checks the
            // switch.
            boolean a = appUtils.getBoolean(this$0.getContext(), "hide_no_grant_per", false);
            appUtils.putBoolean(this$0.getContext(), "hide_no_grant_per", !a);
            ((SwitchButton) this$0.findCachedView(ViewIds.switchHideNoGrantPer))
                    .setChecked(!a);
        }
    }

    private static void onManageClick(@NotNull SettingsFragment this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.getContext() != null) {
            this$0.getMainViewModel().getManageEvent().call();
        }
    }

    private static void onToggleTracker(@NotNull SettingsFragment this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.getContext() != null) {
            AppUtils appUtils = AppUtils.instance;
            // show() does not block, so the flag is flipped below whatever the user picks.
            // Example: onResume stored false because access is off, so this click stores true and
            // checks the switch. Cancel writes false back; OK leaves it true until onResume clears
            // it again if access is still missing on return.
            if (!appUtils.isAccessibilityEnabled(this$0.getContext())) {
                this$0.showPermissionDialog();
            }
            boolean value = appUtils.getBoolean(this$0.getContext(), "permission_tracker", true);
            appUtils.putBoolean(this$0.getContext(), "permission_tracker", !value);
            ((SwitchButton) this$0.findCachedView(ViewIds.switchTracker))
                    .setChecked(!value);
            // Called only after the new value is stored, so code acting on this action can read
            // the updated flag.
            appUtils.sendAction(this$0.getContext(), "com.ixledor.permission.position.action");
        }
    }

    private static void onToggleTouchSupport(@NotNull SettingsFragment this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.getContext() != null) {
            AppUtils appUtils = AppUtils.instance;
            if (!appUtils.canDrawOverlays(this$0.getContext())) {
                // Without overlay permission the flag is still flipped below. If the user comes
                // back without granting it, onResume sets it to false again.
                this$0.getMainViewModel().getToastMessage().j(this$0.getString(R.string.allow_permission_toast));
                // Give the toast a moment before leaving for the overlay settings screen
                (new Handler()).postDelayed(() -> openOverlaySettings(this$0), 1000L);
            }
            // Default false, matching onResume, so an unset flag flips to true on the first click.
            boolean value = appUtils.getBoolean(this$0.getContext(), "support_touch", false);
            appUtils.putBoolean(this$0.getContext(), "support_touch", !value);
            ((SwitchButton) this$0.findCachedView(ViewIds.switchSupportTouch))
                    .setChecked(!value);
            appUtils.sendAction(this$0.getContext(), "com.ixledor.permission.position.action");
        }
    }

    /**
     * Runs from the delayed callback. It opens nothing if the fragment has detached within that
     * second.
     */
    private static void openOverlaySettings(@NotNull SettingsFragment this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Context context = this$0.getContext();
        if (context == null) return;
        // The package URI points the overlay settings at this app instead of the full app list.
        Uri package_URI = Uri.parse("package:" + context.getPackageName());
        this$0.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, package_URI));
    }

    private static void onToggleIgnoreSystem(@NotNull SettingsFragment this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.getContext() != null) {
            AppUtils appUtils = AppUtils.instance;
            // Default false in both places, so an unset flag shows an unchecked switch.
            boolean a = appUtils.getBoolean(this$0.getContext(), "ignore_system", false);
            appUtils.putBoolean(this$0.getContext(), "ignore_system", !a);
            ((SwitchButton) this$0.findCachedView(ViewIds.switchIgnoreSystem))
                    .setChecked(!a);
        }
    }

    @Override
    public void initView(View rootView) {
        // Rows are wired through findCachedView, so this relies on the root view already existing;
        // a missing row would fail on setOnClickListener.
        SettingsFragment self = this;
        ((RelativeLayout) findCachedView(ViewIds.rowAbout)).setOnClickListener(v -> onUserInfoClick(self, v));
        ((RelativeLayout) findCachedView(ViewIds.rowManage)).setOnClickListener(v -> onResetClick(self, v));
        ((RelativeLayout) findCachedView(ViewIds.rowTracker)).setOnClickListener(v -> onToggleTracker(self, v));
        getMainViewModel().getScreenInitEvent().call();
        ((RelativeLayout) findCachedView(ViewIds.rowSupportTouch)).setOnClickListener(v -> onToggleTouchSupport(self, v));
        ((RelativeLayout) findCachedView(ViewIds.rowIgnoreSystem)).setOnClickListener(v -> onToggleIgnoreSystem(self, v));
        ((RelativeLayout) findCachedView(ViewIds.rowHideNoPer)).setOnClickListener(v -> onToggleHideNoPer(self, v));
        ((RelativeLayout) findCachedView(ViewIds.rowHideNoGrantPer)).setOnClickListener(v -> onToggleHideNoGrant(self, v));
        ((RelativeLayout) findCachedView(ViewIds.rowManage)).setOnClickListener(v -> onManageClick(self, v));
        // The ad is requested, and the banner made visible, only when the app is not ad-free;
        // otherwise the AdView keeps its state from the layout.
        if (!AppUtils.instance.isAdFree()) {
            AdRequest adRequest = (new AdRequest.Builder()).build();
            ((AdView) findCachedView(ViewIds.adView)).loadAd(adRequest);
            ((AdView) findCachedView(ViewIds.adView)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.getContext() != null) {
            // Flags are forced off when the permission behind them is missing, for example after
            // the user returns from settings without granting it. The switches below, re-read from
            // storage with the handlers' defaults, then do not show that feature as on.
            if (!AppUtils.instance.isAccessibilityEnabled(this.getContext())) {
                AppUtils.instance.putBoolean(this.getContext(), "permission_tracker", false);
            }
            if (!AppUtils.instance.canDrawOverlays(this.getContext())) {
                AppUtils.instance.putBoolean(this.getContext(), "support_touch", false);
            }
            ((SwitchButton) this.findCachedView(ViewIds.switchTracker))
                    .setChecked(AppUtils.instance.getBoolean(this.getContext(), "permission_tracker", true));
            ((SwitchButton) this.findCachedView(ViewIds.switchSupportTouch))
                    .setChecked(AppUtils.instance.getBoolean(this.getContext(), "support_touch", false));
            ((SwitchButton) this.findCachedView(ViewIds.switchIgnoreSystem))
                    .setChecked(AppUtils.instance.getBoolean(this.getContext(), "ignore_system", false));
            ((SwitchButton) this.findCachedView(ViewIds.switchHideNoPer))
                    .setChecked(AppUtils.instance.getBoolean(this.getContext(), "hide_no_per", true));
            ((SwitchButton) this.findCachedView(ViewIds.switchHideNoGrantPer))
                    .setChecked(AppUtils.instance.getBoolean(this.getContext(), "hide_no_grant_per", false));
        }
    }

    /**
     * Same lookup as the other screens: a cached hit first, else a search under getView() that
     * caches only non-null results. It returns null before the view exists or for an unknown id.
     */
    public View findCachedView(int id) {
        Map<Integer, View> cache = this.viewCache6;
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
    public void onDestroyView() {
        super.onDestroyView();
        // Emptying the cache keeps views of the destroyed hierarchy from being returned once the
        // view is recreated.
        releaseViews();
    }

    @Override
    public void releaseViews() {
        viewCache6.clear();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_settings;
    }
}
