/*
 * Robolectric tests drive MainActivity to the Permissions tab of the bottom navigation, pick a
 * group page through its TabLayout and click rows, then check row names, switch states, dialogs,
 * toasts, stored preferences and the next started intent. Before each test, device() installs the
 * same fixtures, and the asserted names (Camera, Maps, Chat, Notes) come from them. enableService
 * writes the secure setting that AppUtil.isServiceRunning reads, and that setting decides whether
 * a row tap asks for the service or opens app details. The helpers permissionsTab, group and tap
 * wait through Device.idleUntil, so the fragment, the pager adapter and the page layout exist
 * before any assertion reads them.
 */
package com.ixledor.permission;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.ixledor.permission.util.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Permissions tab, the grant switch of its rows and of the detail rows, and the service check. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /**
     * Robolectric's application, used for string resources, the content resolver and the AppUtil
     * preferences that the tests read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() throws Exception {
        Device.install("group");
        Device.install("app");
    }

    /**
     * The value names two components separated by a colon, one of them this package's
     * PermissionService; passing false stores null instead.
     */
    static void enableService(boolean on) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                on ? "com.example.reader/.Reader:com.ixledor.permission/.service.PermissionService" : null);
    }

    /**
     * Selecting the navigation item only starts the fragment change, so the wait holds until the
     * fragment tagged PERMISSIONS_TAG_ROOT exists and its pager has an adapter; pager(...) and
     * tabs(...) depend on both.
     */
    static MainActivity permissionsTab(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.menu_group_permission);
        Device.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PERMISSIONS_TAG_ROOT") != null
                && pager(activity).getAdapter() != null);
        return activity;
    }

    /**
     * requireView throws while the fragment has no view, so this is only called after
     * permissionsTab has waited for it.
     */
    static ViewPager pager(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("PERMISSIONS_TAG_ROOT").requireView().findViewById(R.id.pager);
    }

    static TabLayout tabs(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("PERMISSIONS_TAG_ROOT").requireView().findViewById(R.id.tabs);
    }

    /** The list of the group's page, once its tab is chosen (pages lie side by side). */
    static RecyclerView group(MainActivity activity, int index) {
        // Selecting a tab moves the pager to that index, and the wait lasts until the page at that
        // position is attached and no longer needs layout.
        tabs(activity).getTabAt(index).select();
        ViewPager pager = pager(activity);
        Device.idleUntil(() -> page(pager) != null && !page(pager).isLayoutRequested());
        return page(pager);
    }

    /**
     * The pages sit side by side, so the current page is the child whose left edge equals
     * currentItem times the pager width; with a width of 480 and item 2, that is the child at left
     * 960. It returns null while that page is not attached yet.
     */
    private static RecyclerView page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return (RecyclerView) page;
            }
        }
        return null;
    }

    /**
     * The row is found by the position of its name among the list's children, so the name must be
     * on a shown row.
     */
    static void tap(RecyclerView list, String name) {
        list.getChildAt(Device.names(list).indexOf(name)).performClick();
        Device.idleUntil(() -> true);
    }

    @Test
    public void thePermissionsTabHasAPagePerGroupInTabStep() {
        MainActivity activity = permissionsTab(Device.launch(new Intent()));
        TabLayout tabs = tabs(activity);

        // Ten groups give ten tabs, with Calendar first and Storage last.
        assertEquals(10, tabs.getTabCount());
        assertEquals("Calendar", tabs.getTabAt(0).getText());
        assertEquals("Storage", tabs.getTabAt(9).getText());
        RecyclerView camera = group(activity, 2);
        assertEquals(2, pager(activity).getCurrentItem());
        assertEquals(asList("Camera", "Maps"), Device.names(camera));
        assertEquals(asList(true, false), MainActivityTest.switches(camera));
        // Moving the pager directly also moves the selected tab, so the pager and the tabs follow
        // each other both ways.
        pager(activity).setCurrentItem(8);
        assertEquals(8, tabs.getSelectedTabPosition());
        assertEquals(asList("Chat"), Device.names(group(activity, 8)));
        assertEquals(asList("Chat", "Notes"), Device.names(group(activity, 9)));
        assertEquals(asList(true, false), MainActivityTest.switches(group(activity, 9)));
    }

    @Test
    public void theFirstResumeShowsMainActivitysListsAndLaterOnesQueryAgainInPlace() {
        ActivityController<MainActivity> controller = Device.launch(new Intent());
        // The app is added after the launch, so the first lists leave it out; only the query after
        // the resume finds it.
        Device.app("com.example.atlas", "Atlas", false, "android.permission.CAMERA+");
        MainActivity activity = permissionsTab(controller);
        RecyclerView camera = group(activity, 2);
        RecyclerView.Adapter<?> adapter = camera.getAdapter();
        assertEquals(asList("Camera", "Maps"), Device.names(camera));

        // A pause and resume reads the lists again. The camera page grows to three rows while its
        // adapter stays the same object, so the new list goes into the existing adapter.
        controller.pause().resume();
        Device.idleUntil(() -> Device.names(group(activity, 2)).size() == 3);
        assertEquals(asList("Atlas", "Camera", "Maps"), Device.names(group(activity, 2)));
        assertSame(adapter, group(activity, 2).getAdapter());
    }

    @Test
    public void whileTheServiceIsOffARowAsksForIt() {
        MainActivity activity = permissionsTab(Device.launch(new Intent()));
        // With no service setting written, a row tap shows a dialog that cannot be cancelled.
        tap(group(activity, 2), "Maps");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idleUntil(() -> true);
        assertFalse(dialog.isShowing());
        // The positive button opens the accessibility settings screen and shows the guide toast.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.guide_activate), ShadowToast.getTextOfLatestToast());

        // A detail row shows the same dialog, and its negative button closes it without starting
        // anything.
        View detail = MainActivityTest.openDetail(activity, 0, "Maps");
        ((ViewGroup) detail.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Device.idleUntil(() -> true);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idleUntil(() -> true);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void whileTheServiceIsOnARowFlipsItsSwitchStoresTheGroupAndOpensAppDetails() {
        // The service is turned on before launch, so row taps skip the dialog.
        enableService(true);
        ActivityController<MainActivity> controller = Device.launch(new Intent());
        MainActivity activity = permissionsTab(controller);
        RecyclerView camera = group(activity, 2);

        tap(camera, "Maps");
        // The tap flips Maps' switch, stores open_detail_permission as true and pass_pg as 2 (the
        // chosen tab's index), and opens the app details screen for the package as a package: URI.
        assertEquals(asList(true, true), MainActivityTest.switches(camera));
        assertTrue(AppUtil.INSTANCE.getBoolean(app, "open_detail_permission", false));
        assertEquals(2, AppUtil.INSTANCE.getInt(app, "pass_pg", -1));
        Intent appDetails = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appDetails.getAction());
        assertEquals("package:com.example.maps", appDetails.getDataString());

        // Back on the tab: the flags are cleared and the lists are read again.
        controller.pause().resume();
        // After the resume both flags are back to their defaults, and the switches again show the
        // device's state, [true, false].
        assertFalse(AppUtil.INSTANCE.getBoolean(app, "open_detail_permission", true));
        assertEquals(-1, AppUtil.INSTANCE.getInt(app, "pass_pg", 0));
        Device.idleUntil(() -> MainActivityTest.switches(group(activity, 2)).equals(asList(true, false)));
    }

    @Test
    public void aDetailRowStoresItsGroupAndOpensAppDetails() {
        enableService(true);
        // The detail view is opened for Chat without going to the Permissions tab first.
        MainActivity activity = Device.launch(new Intent()).get();
        View detail = MainActivityTest.openDetail(activity, 0, "Chat");

        ((ViewGroup) detail.findViewById(R.id.recyclerView)).getChildAt(2).performClick();

        assertTrue(AppUtil.INSTANCE.getBoolean(app, "open_detail_permission", false));
        // The click on the third detail row stores 8, the index of the tab that lists only Chat.
        assertEquals(8, AppUtil.INSTANCE.getInt(app, "pass_pg", -1));
        assertEquals(asList(true, false, false, true), MainActivityTest.switches(detail.findViewById(R.id.recyclerView)));
        assertEquals("package:com.example.chat", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void isServiceRunningReadsTheEnabledAccessibilityServices() {
        // Nothing written reads as off and this package's component reads as on. Another package's
        // component that also ends in PermissionService reads as off, so a match on the class name
        // alone is not enough.
        assertFalse(AppUtil.INSTANCE.isServiceRunning(app));
        enableService(true);
        assertTrue(AppUtil.INSTANCE.isServiceRunning(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example.reader/.PermissionService");
        assertFalse(AppUtil.INSTANCE.isServiceRunning(app));
    }
}
