/*
 * Robolectric tests that drive MainActivity's Settings, About and Special access tabs through real
 * clicks, then check stored preferences, switch states, broadcasts, dialogs, toasts and started
 * intents. Each test launches a fresh activity with Device.launch and opens a tab with tab(),
 * which selects a bottom-navigation item and waits for the tagged fragment. Clicks go through
 * tap(), which clicks a view and then hands control to Device.idleUntil. Preferences are read back
 * through AppUtil with a default opposite to the expected value, so a missing key fails the
 * assertion.
 */
package com.ixledor.permission;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixledor.customview.SwitchButton;
import com.ixledor.permission.util.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The Settings tab, About and the Special access tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Action of the broadcast counted by positionBroadcasts; in the first test the tracker and
     * touch rows each add one.
     */
    private static final String POSITION = "com.ixledor.permission.position.action";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() throws Exception {
        // Both packages are installed before every test; the All apps test later expects exactly
        // two names on its first page.
        Device.install("group");
        Device.install("app");
    }

    /**
     * Waits until the fragment exists and is resumed before calling requireView, which throws if
     * the fragment has no view yet.
     */
    static View tab(MainActivity activity, int item, String tag) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(item);
        Device.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).isResumed());
        return activity.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    /**
     * Throws ClassCastException if the id does not belong to a SwitchButton.
     */
    static boolean checked(View settings, int id) {
        return ((SwitchButton) settings.findViewById(id)).isChecked();
    }

    /**
     * The condition is already true, so the wait ends as soon as Device.idleUntil first checks it;
     * queued work gets its turn only if that method idles the looper before checking.
     */
    static void tap(View screen, int id) {
        screen.findViewById(id).performClick();
        Device.idleUntil(() -> true);
    }

    /**
     * Callers pass the opposite of the value they expect as the default, so an unwritten key makes
     * the assertion fail.
     */
    private boolean stored(String key, boolean otherwise) {
        return AppUtil.INSTANCE.getBoolean(app, key, otherwise);
    }

    /**
     * The count covers every broadcast sent since the test began, so it only grows: 1 after the
     * tracker tap, 2 after the touch tap.
     */
    private long positionBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> POSITION.equals(i.getAction())).count();
    }

    @Test
    public void eachSettingsRowFlipsItsValueAndSwitch() {
        // With the service on and overlays allowed, neither row has a reason to open a dialog or a
        // settings screen, which the final assertNull confirms.
        PermissionsTest.enableService(true);
        ShadowSettings.setCanDrawOverlays(true);
        View settings = tab(Device.launch(new Intent()).get(), R.id.menu_settings, "SETTINGS_TAG_ROOT");
        int[] switches = {R.id.enableCheck, R.id.supportTouchCheck, R.id.ignoreCheck, R.id.hidePermissionCheck, R.id.hideGrantedCheck};
        // Expected starting state of each switch, matched by index to the ids above; after one tap
        // each must read the opposite.
        boolean[] defaults = {true, false, false, true, false};
        for (int i = 0; i < switches.length; i++) {
            assertEquals(defaults[i], checked(settings, switches[i]));
        }

        tap(settings, R.id.enableContainer);
        assertFalse(stored("permission_tracker", true));
        assertEquals(1, positionBroadcasts());
        tap(settings, R.id.supportTouchContainer);
        assertTrue(stored("support_touch", false));
        assertEquals(2, positionBroadcasts());
        tap(settings, R.id.ignoreCon);
        assertTrue(stored("ignore_system", false));
        tap(settings, R.id.hidePermissionCon);
        assertFalse(stored("hide_no_per", true));
        tap(settings, R.id.hideGrantedContainer);
        assertTrue(stored("hide_no_grant_per", false));
        for (int i = 0; i < switches.length; i++) {
            assertEquals(!defaults[i], checked(settings, switches[i]));
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void onResumeTheTrackerAndTouchAreOffWithoutTheServiceAndOverlayPermission() {
        // Both values start true; on resume only support_touch should be forced off, because it
        // needs the missing overlay permission.
        AppUtil.INSTANCE.setBoolean(app, "support_touch", true);
        AppUtil.INSTANCE.setBoolean(app, "ignore_system", true);
        View settings = tab(Device.launch(new Intent()).get(), R.id.menu_settings, "SETTINGS_TAG_ROOT");

        // The default true means this passes only if the screen actually wrote false.
        assertFalse(stored("permission_tracker", true));
        assertFalse(stored("support_touch", true));
        assertFalse(checked(settings, R.id.enableCheck));
        assertFalse(checked(settings, R.id.supportTouchCheck));
        assertTrue(checked(settings, R.id.ignoreCheck));
    }

    @Test
    public void withoutTheServiceTheTrackerRowAsksForItAndCancelTurnsItOff() {
        MainActivity activity = Device.launch(new Intent()).get();
        View settings = tab(activity, R.id.menu_settings, "SETTINGS_TAG_ROOT");

        // With no service enabled, tapping the tracker row opens a dialog that cannot be
        // cancelled. Its positive button opens the accessibility settings and shows the guide
        // toast.
        tap(settings, R.id.enableContainer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idleUntil(() -> true);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.guide_activate), ShadowToast.getTextOfLatestToast());

        // A second tap opens the dialog again; its negative button must turn the tracker off in
        // both storage and the switch.
        tap(settings, R.id.enableContainer);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(stored("permission_tracker", true));
        assertFalse(checked(settings, R.id.enableCheck));
    }

    @Test
    public void withoutOverlayPermissionTheTouchRowToastsThenOpensTheOverlaySettings() {
        ActivityController<MainActivity> controller = Device.launch(new Intent());
        MainActivity activity = controller.get();
        View settings = tab(activity, R.id.menu_settings, "SETTINGS_TAG_ROOT");

        // Without overlay permission, the toast shows at once and the overlay screen opens only
        // after a delay, yet the stored value is already true.
        tap(settings, R.id.supportTouchContainer);
        assertEquals(app.getString(R.string.allow_permission_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Moving the main looper's clock forward one second runs the delayed launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.ixledor.permission", overlay.getDataString());
        assertTrue(stored("support_touch", false));

        // Leaving within that second opens nothing.
        tap(settings, R.id.supportTouchContainer);
        // Destroying the activity before the second passes must cancel the delayed launch, so
        // nothing is started afterwards.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theHideSettingsChangeTheNextAllAppsLoad() {
        ActivityController<MainActivity> controller = Device.launch(new Intent());
        MainActivity activity = controller.get();
        View settings = tab(activity, R.id.menu_settings, "SETTINGS_TAG_ROOT");
        // Flipping both hide rows should leave only two apps on the next All apps load.
        tap(settings, R.id.hidePermissionCon);
        tap(settings, R.id.hideGrantedContainer);

        // Pausing and resuming the activity lets the new settings take effect before the All apps
        // tab loads.
        controller.pause().resume();
        tab(activity, R.id.menu_all_apps, "ALL_APPS_TAG_ROOT");
        // The list fills in the background, so the test waits for exactly two rows before
        // comparing names.
        Device.idleUntil(() -> MainActivityTest.page(activity, 0).size() == 2);
        assertEquals(asList("Chat", "Maps"), MainActivityTest.page(activity, 0));
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPages() {
        MainActivity activity = Device.launch(new Intent()).get();
        View settings = tab(activity, R.id.menu_settings, "SETTINGS_TAG_ROOT");
        tap(settings, R.id.aboutCon);
        View about = activity.getSupportFragmentManager().findFragmentByTag("ABOUT_TAG").requireView();
        assertEquals("About", MainActivityTest.title(activity));
        assertTrue(MainActivityTest.backArrow(activity));
        assertFalse(MainActivityTest.navigation(activity));
        assertEquals("Version: 1.2.1", ((TextView) about.findViewById(R.id.version)).getText().toString());

        // Review opens a rating dialog; dismissing it keeps that dialog from being the latest one
        // for the later checks.
        tap(about, R.id.review);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rating_rating_bar).isShown());
        ShadowDialog.getLatestDialog().dismiss();
        // Each link goes through a system chooser; chosen() unwraps the intent inside it.
        tap(about, R.id.devPage);
        assertEquals(app.getString(R.string.developer_page_url), chosen(activity).getDataString());
        tap(about, R.id.privacyPolicy);
        assertEquals(app.getString(R.string.privacy_policy_url), chosen(activity).getDataString());
        tap(about, R.id.share);
        assertTrue(chosen(activity).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("store/apps/details?id=com.ixledor.permission"));
        tap(about, R.id.feedback);
        Intent email = chosen(activity);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:" + app.getString(R.string.feedback_email), email.getDataString());

        // Back from About must restore the bottom navigation and show the Settings fragment again.
        activity.onBackPressed();
        assertTrue(MainActivityTest.navigation(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SETTINGS_TAG_ROOT").isVisible());
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls see successive
     * launches. A missing chooser fails with NullPointerException rather than an assertion.
     */
    private static Intent chosen(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void specialAccessRowsOpenTheirSettingsScreensInOrder() {
        MainActivity activity = Device.launch(new Intent()).get();
        // The Special access list is a RecyclerView; its rows appear only after layout, hence the
        // wait for six children.
        ViewGroup rows = tab(activity, R.id.menu_protected_permission, "PROTECTED_TAG_ROOT").findViewById(R.id.recyclerView);
        Device.idleUntil(() -> rows.getChildCount() == 6);

        // Row labels must follow the order of the protected_permissions string array.
        assertEquals(asList(app.getResources().getStringArray(R.array.protected_permissions)), Device.names(rows));
        ImageView icon = rows.getChildAt(5).findViewById(R.id.app_ic);
        assertEquals(R.drawable.ic_usage_data_access, shadowOf(icon.getDrawable()).getCreatedFromResId());
        List<String> screens = asList(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                Settings.ACTION_MANAGE_WRITE_SETTINGS, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // Row i must open screens[i]; each started intent is removed after it is checked, so every
        // row is judged alone.
        for (int i = 0; i < 6; i++) {
            rows.getChildAt(i).performClick();
            assertEquals(screens.get(i), shadowOf(activity).getNextStartedActivity().getAction());
        }

        // A device without the screen: nothing opens and nothing crashes.
        shadowOf(app).checkActivities(true);
        rows.getChildAt(0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
