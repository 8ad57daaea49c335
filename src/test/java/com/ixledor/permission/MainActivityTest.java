/*
 * Robolectric tests that drive MainActivity on the device that Device sets up. Before each test
 * the platform's permission groups are installed. Each test then installs its apps and any AppUtil
 * preferences, launches the activity as the launcher does, and reads the screen back through the
 * helpers here. The list and the detail load off the main thread and post back to it, so the
 * detail and reload checks wait with Device.idleUntil, which fails after ten seconds. Page 0 of
 * the pager is the Installed tab and page 1 the System tab.
 */
package com.ixledor.permission;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.ixledor.customview.SwitchButton;
import com.ixledor.permission.util.AppUtil;
import com.ixledor.permission.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The app list, the app detail and the navigation, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void platform() throws Exception {
        // Only the groups are shared; tests install their apps themselves, either the whole stubs
        // file or single ones through Device.app.
        Device.install("group");
    }

    static List<String> page(MainActivity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager's child at the page index is taken as that page; only rows laid out as
        // RecyclerView children are read.
        return Device.names(pager.getChildAt(page).findViewById(R.id.recyclerView));
    }

    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.cusTitle)).getText().toString();
    }

    static boolean backArrow(MainActivity activity) {
        // The back arrow counts as shown when DISPLAY_HOME_AS_UP is among the action bar's display
        // options.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    static boolean navigation(MainActivity activity) {
        // Runs pending main-looper work first, because fragment transactions commit later on that
        // looper and the navigation's visibility follows them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.navigation).getVisibility() == View.VISIBLE;
    }

    /** Taps the app's row on the All apps tab and waits for its detail. */
    static View openDetail(MainActivity activity, int page, String name) {
        ViewPager pager = activity.findViewById(R.id.pager);
        ViewGroup rows = pager.getChildAt(page).findViewById(R.id.recyclerView);
        // The names and the children come from the same rows, so a name's index is its child
        // index. A name not on the page gives -1 and a null child, and the NullPointerException
        // fails the test.
        rows.getChildAt(page(activity, page).indexOf(name)).performClick();
        return detail(activity);
    }

    static View detail(MainActivity activity) {
        // Done once the detail fragment is added, has a view and has hidden its loading view,
        // which marks its data as shown.
        Device.idleUntil(() -> {
            Fragment detail = activity.getSupportFragmentManager().findFragmentByTag(Constant.INSTANCE.getAPP_DETAIL_TAG());
            return detail != null && detail.getView() != null
                    && detail.getView().findViewById(R.id.loading).getVisibility() == View.GONE;
        });
        return activity.getSupportFragmentManager().findFragmentByTag(Constant.INSTANCE.getAPP_DETAIL_TAG()).getView();
    }

    static List<Boolean> switches(View list) {
        List<Boolean> checked = new ArrayList<>();
        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row's R.id.status switch, top to bottom, e.g. [true, false, true, true] for
            // Chat's four groups.
            checked.add(((SwitchButton) rows.getChildAt(i).findViewById(R.id.status)).isChecked());
        }
        return checked;
    }

    @Test
    public void launchShowsTheAllAppsTabWithInstalledAndSystemApps() throws Exception {
        Device.install("app");
        MainActivity activity = Device.launch(new Intent()).get();

        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(R.id.menu_all_apps, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getSelectedItemId());
        // Chat requests SMS and storage permissions (groups 8 and 9); Clock requests no dangerous one.
        assertEquals(asList("Chat", "Maps", "Notes"), page(activity, 0));
        // Camera and Phone are installed as system apps, so they land on the System page.
        assertEquals(asList("Camera", "Phone"), page(activity, 1));
    }

    @Test
    public void theQueryLeavesOutThisAppAndSettingsAndListsEachPackageOnce() {
        // Showing apps with no dangerous permission lets Two, which requests none, appear; an app
        // missing from the lists is then left out by the query alone.
        AppUtil.INSTANCE.setBoolean(RuntimeEnvironment.getApplication(), "hide_no_per", false);
        // A system app with a granted camera permission would otherwise belong on the System page.
        Device.app("com.android.settings", "Settings", true, "android.permission.CAMERA+");
        Device.app("com.example.two", "Two", false);
        ComponentName secondName = new ComponentName("com.example.two", "com.example.two.Second");
        // A second launcher activity of com.example.two: the package has two launcher entries but
        // must make one row.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(secondName);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(secondName, launcher);

        MainActivity activity = Device.launch(new Intent()).get();

        assertEquals(asList("Two"), page(activity, 0));
        // The System page stays empty: Settings is left out.
        assertEquals(asList(), page(activity, 1));
    }

    @Test
    public void theHideSettingsFilterTheList() throws Exception {
        Device.install("app");
        AppUtil.INSTANCE.setBoolean(RuntimeEnvironment.getApplication(), "hide_no_per", false);
        // Clock requests no dangerous permission, Notes has none granted.
        assertEquals(asList("Chat", "Clock", "Maps", "Notes"), page(Device.launch(new Intent()).get(), 0));

        AppUtil.INSTANCE.setBoolean(RuntimeEnvironment.getApplication(), "hide_no_per", true);
        AppUtil.INSTANCE.setBoolean(RuntimeEnvironment.getApplication(), "hide_no_grant_per", true);
        // Each launch builds a new activity, which reads the changed preferences; hide_no_per
        // drops Clock and hide_no_grant_per drops Notes.
        assertEquals(asList("Chat", "Maps"), page(Device.launch(new Intent()).get(), 0));
    }

    @Test
    public void tabTapsAndSwipesStayInStepAndALaterResumeReloadsInPlace() throws Exception {
        Device.install("app");
        ActivityController<MainActivity> controller = Device.launch(new Intent());
        MainActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Installed", tabs.getTabAt(0).getText());
        assertEquals("System", tabs.getTabAt(1).getText());

        tabs.getTabAt(1).select();
        // Selecting a tab moves the pager, and moving the pager selects the tab.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getSelectedTabPosition());

        // The adapter is kept so the check below can show that the reload fills the same one.
        RecyclerView.Adapter<?> installed = ((RecyclerView) pager.getChildAt(0).findViewById(R.id.recyclerView)).getAdapter();
        Device.app("com.example.atlas", "Atlas", false, "android.permission.ACCESS_COARSE_LOCATION");
        // Atlas is installed while the activity runs; pausing and resuming makes it query again,
        // and the wait ends when the page has four rows.
        controller.pause().resume();
        Device.idleUntil(() -> page(activity, 0).size() == 4);
        assertEquals(asList("Atlas", "Chat", "Maps", "Notes"), page(activity, 0));
        // The same adapter means the list is updated in place, not rebuilt.
        assertSame(installed, ((RecyclerView) pager.getChildAt(0).findViewById(R.id.recyclerView)).getAdapter());
    }

    @Test
    public void tappingAnAppOpensItsDetail() throws Exception {
        Device.install("app");
        MainActivity activity = Device.launch(new Intent()).get();

        View detail = openDetail(activity, 0, "Chat");

        // The detail puts the app's label in the custom title.
        assertEquals("Chat", title(activity));
        View list = detail.findViewById(R.id.recyclerView);
        assertEquals(asList("Contacts", "Microphone", "SMS", "Storage"), Device.texts(list, R.id.app_name));
        assertEquals(asList("Access your contacts", "Record audio", "Send and view SMS messages",
                "Access photos, media, and files on your device"), Device.texts(list, R.id.description));
        // Chat's microphone group is the only one whose switch is off.
        assertEquals(asList(true, false, true, true), switches(list));
        ImageView icon = ((ViewGroup) list).getChildAt(0).findViewById(R.id.app_ic);
        // The row icon is the group's drawable, here ic_contact for Contacts.
        assertEquals(R.drawable.ic_contact, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The status text stays hidden while the app has at least one dangerous group.
        assertEquals(View.GONE, detail.findViewById(R.id.permissionStatus).getVisibility());
    }

    @Test
    public void theFirstRequestedPermissionOfAGroupDecidesItsSwitch() {
        // READ_CONTACTS comes first and is not granted, WRITE_CONTACTS second and granted. The
        // switch is off, so the first one decides even though the group holds a granted
        // permission.
        Device.app("com.example.book", "Book", false,
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS+");
        MainActivity activity = Device.launch(new Intent()).get();

        View detail = openDetail(activity, 0, "Book");

        assertEquals(asList(false), switches(detail.findViewById(R.id.recyclerView)));
    }

    @Test
    public void anAppWithNoDangerousGroupShowsTheStatusText() throws Exception {
        Device.install("app");
        // The extra opens Clock's detail straight from the launch, with no tap on a row.
        MainActivity activity = Device.launch(new Intent().putExtra("packageFromService", "com.example.clock")).get();

        View detail = detail(activity);

        assertEquals(View.VISIBLE, detail.findViewById(R.id.permissionStatus).getVisibility());
        // Clock has no dangerous group, so the status text replaces the list.
        assertEquals(View.GONE, detail.findViewById(R.id.recyclerView).getVisibility());
    }

    /** The options menu as Android makes it when the screen changes. */
    static MenuItem appInfo(MainActivity activity) {
        // Builds a fresh menu on each call, so the item's visibility reflects the screen shown at
        // that moment.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu.findItem(R.id.app_info);
    }

    @Test
    public void theAppInfoItemShowsOnTheDetailOnlyAndOpensTheSystemAppDetails() throws Exception {
        Device.install("app");
        MainActivity activity = Device.launch(new Intent()).get();
        assertFalse(appInfo(activity).isVisible());

        openDetail(activity, 0, "Maps");
        MenuItem appInfo = appInfo(activity);
        assertTrue(appInfo.isVisible());
        shadowOf(activity).clickMenuItem(R.id.app_info);
        // The item starts the system's app-details screen for the detail's package.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.example.maps", intent.getDataString());

        activity.onBackPressed();
        assertTrue(navigation(activity));
        // The item from the menu built on the detail is hidden again once the tabs return.
        assertFalse(appInfo.isVisible());
    }

    @Test
    public void theDetailReloadsOnResume() {
        Device.app("com.example.cam", "Cam", false, "android.permission.CAMERA");
        ActivityController<MainActivity> controller = Device.launch(new Intent());
        View detail = openDetail(controller.get(), 0, "Cam");
        // Cam's camera permission is requested but not granted.
        assertEquals(asList(false), switches(detail.findViewById(R.id.recyclerView)));

        Device.app("com.example.cam", "Cam", false, "android.permission.CAMERA+");
        // Reinstalling Cam with the permission granted and then resuming makes the open detail
        // load again; the wait ends once its only switch is on.
        controller.pause().resume();
        Device.idleUntil(() -> switches(detail.findViewById(R.id.recyclerView)).equals(asList(true)));
    }

    @Test
    public void packageFromServiceOpensThatDetailOnceAfterTheLists() throws Exception {
        Device.install("app");
        MainActivity activity = Device.launch(new Intent().putExtra("packageFromService", "com.example.maps")).get();

        // The detail opens only after the lists, because launch has already waited for the first
        // list query.
        detail(activity);
        assertEquals("Maps", title(activity));
        assertEquals(asList("Camera", "Location"), Device.texts(detail(activity).findViewById(R.id.recyclerView), R.id.app_name));

        activity.onBackPressed();
        assertTrue(navigation(activity));
        // One more idle round gives a second opening of the detail time to happen; the null check
        // then shows the extra was used only once.
        Device.idleUntil(() -> true);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(Constant.INSTANCE.getAPP_DETAIL_TAG()));
    }

    @Test
    public void tabsShowTheNavigationAndTheDetailTheBackArrowWhichGoesBack() throws Exception {
        Device.install("app");
        MainActivity activity = Device.launch(new Intent()).get();
        assertTrue(navigation(activity));
        assertFalse(backArrow(activity));

        // Camera is on the System page, page 1.
        openDetail(activity, 1, "Camera");
        assertFalse(navigation(activity));
        assertTrue(backArrow(activity));

        // android.R.id.home is the item that the back arrow sends.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Device.idleUntil(() -> navigation(activity));
        assertFalse(backArrow(activity));
        // Going back pops the detail's back-stack entry, leaving none.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(activity.getString(R.string.app_name), title(activity));
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.app_name)));
    }

    @Test
    public void choosingATabClearsTheBackStack() throws Exception {
        Device.install("app");
        MainActivity activity = Device.launch(new Intent()).get();
        openDetail(activity, 0, "Maps");
        // Opening a detail adds one back-stack entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.menu_settings);
        Device.idleUntil(() -> navigation(activity));

        // Choosing another tab in the bottom navigation pops that entry and shows the Settings
        // screen, with no back arrow.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(Constant.INSTANCE.getSETTINGS_TAG()).isVisible());
        assertFalse(backArrow(activity));
    }
}
