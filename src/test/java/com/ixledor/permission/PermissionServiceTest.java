/*
 * Robolectric tests of PermissionService, run as Android would run it. start creates the service
 * and then calls its onServiceConnected by reflection, since the service controller runs only
 * onCreate. open brings an app to the front by setting a node tree as the active window and
 * delivering a TYPE_WINDOW_STATE_CHANGED event. The tests then check the toast or touch overlay
 * that lists the app's granted groups, the broadcast that moves the overlay, and the walk through
 * the Settings and installer screens that clicks rows and presses back. WindowQueries makes text
 * and view-id searches work on these trees, clicked records each row click, and AppUtil
 * preferences steer the service.
 */
package com.ixledor.permission;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixledor.permission.service.PermissionService;
import com.ixledor.permission.util.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The accessibility service, started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PermissionServiceTest.WindowQueries.class)
public class PermissionServiceTest {

    /**
     * Android answers these queries over its accessibility connection, which Robolectric lacks:
     * here they search the node tree that a test gives as the active window.
     */
    @Implements(AccessibilityNodeInfo.class)
    public static class WindowQueries extends ShadowAccessibilityNodeInfo {
        /**
         * The real node whose shadow this is; each search starts from it.
         */
        @RealObject
        private AccessibilityNodeInfo node;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            // Case-insensitive substring match, so a search for Camera also finds Camera roll; the
            // walk test then checks which row the service clicks.
            return find(n -> n.getText() != null && n.getText().toString().toLowerCase().contains(text.toLowerCase()));
        }

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String id) {
            // Exact match on the resource name, e.g. android:id/button1.
            return find(n -> id.equals(n.getViewIdResourceName()));
        }

        private List<AccessibilityNodeInfo> find(Predicate<AccessibilityNodeInfo> match) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            // Breadth-first from this node itself: a window with rows r1 and r2, each holding a
            // label, is visited as window, r1, r2, label1, label2, and matches come back in that
            // order.
            List<AccessibilityNodeInfo> todo = new ArrayList<>(asList(node));
            while (!todo.isEmpty()) {
                AccessibilityNodeInfo next = todo.remove(0);
                if (match.test(next)) {
                    found.add(next);
                }
                for (int i = 0; i < next.getChildCount(); i++) {
                    todo.add(next.getChild(i));
                }
            }
            return found;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time; its entries
     * read label:action.
     */
    private final List<String> clicked = new ArrayList<>();

    @Before
    public void device() throws Exception {
        Device.install("group");
        Device.install("app");
        // Settings' app-details screen and the installer's permission screen are registered as
        // activities of system packages; the walk tests open both.
        activity("com.android.settings", "com.android.settings.applications.InstalledAppDetailsTop");
        activity("com.android.packageinstaller", "com.android.packageinstaller.permission.ui.ManagePermissionsActivity");
    }

    private static void activity(String pkg, String name) {
        android.content.pm.ActivityInfo info = new android.content.pm.ActivityInfo();
        info.packageName = pkg;
        info.name = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
    }

    static PermissionService start() {
        ServiceController<PermissionService> controller = Robolectric.buildService(PermissionService.class).create();
        try {
            // The method is looked up on AccessibilityService, where it is declared protected, and
            // invoked on the service, so the service's own override runs.
            Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
            connected.setAccessible(true);
            connected.invoke(controller.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return controller.get();
    }

    static List<View> overlays(PermissionService service) {
        // The shadow window manager keeps the views added through it; an overlay shown by the
        // service appears in this list and leaves it when removed.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    /** A node of the window; a clickable one records its clicks by the text of its first child. */
    private AccessibilityNodeInfo node(String text, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        for (AccessibilityNodeInfo child : children) {
            shadowOf(node).addChild(child);
        }
        // A null text marks a row: it is clickable, and its action listener records the first
        // child's text and the action, e.g. Permissions:16 for ACTION_CLICK.
        if (text == null) {
            node.setClickable(true);
            shadowOf(node).setOnPerformActionListener((action, args) -> clicked.add(children[0].getText() + ":" + action));
        }
        return node;
    }

    private AccessibilityNodeInfo row(String label) {
        return node(null, node(label));
    }

    static void open(PermissionService service, String pkg, String className, AccessibilityNodeInfo window) {
        // The root is set before the event, so the service sees this tree when it reads the active
        // window while handling the event.
        shadowOf(service).setRootInActiveWindow(window);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
        // Runs the work the service posted to the main thread, such as showing its toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(PermissionService service, String pkg) {
        // pkg + .MainActivity is the launcher activity that Device.app registers.
        open(service, pkg, pkg + ".MainActivity", node("window"));
    }

    static int icon(View icons, int id) {
        ImageView icon = icons.findViewById(id);
        // Gives 0 for a hidden slot, else the resource id its drawable was made from.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void creationRegistersTheReceiverAndSetsTheServiceInfo() throws Exception {
        PermissionService service = start();

        // After start the service listens for the position broadcast.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.ixledor.permission.position.action")));
        // With no system connection here, the info that onServiceConnected sets stays in the service.
        Field serviceInfo = AccessibilityService.class.getDeclaredField("mInfo");
        serviceInfo.setAccessible(true);
        AccessibilityServiceInfo info = (AccessibilityServiceInfo) serviceInfo.get(service);
        // Window state changes are the events asked for, with view ids reported and interactive
        // windows retrievable.
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info.eventTypes);
        assertEquals(AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS, info.flags);
        // With neither support_touch nor the overlay permission set, no overlay is added at start.
        assertTrue(overlays(service).isEmpty());

        service.onDestroy();
        // onDestroy unregisters the receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.ixledor.permission.position.action")));
    }

    @Test
    public void anOpenedAppShowsItsGrantedGroupsInTheToast() {
        PermissionService service = start();

        open(service, "com.example.chat");

        Toast toast = ShadowToast.getLatestToast();
        assertEquals(1, ShadowToast.shownToastCount());
        // Chat's three granted groups fill slots pg1 to pg3, and pg4 stays hidden.
        assertEquals(asList(R.drawable.ic_sms_white, R.drawable.ic_contact_white, R.drawable.ic_folder_white, 0),
                asList(icon(toast.getView(), R.id.pg1), icon(toast.getView(), R.id.pg2), icon(toast.getView(), R.id.pg3),
                        icon(toast.getView(), R.id.pg4)));
    }

    @Test
    public void atMostEightGroupsShow() {
        // All ten dangerous groups are granted, but the toast has eight slots: pg1 shows calendar
        // and pg8 sensors.
        Device.app("com.example.all", "All", false, "android.permission.READ_CALENDAR+", "android.permission.READ_CALL_LOG+",
                "android.permission.CAMERA+", "android.permission.READ_CONTACTS+", "android.permission.ACCESS_FINE_LOCATION+",
                "android.permission.RECORD_AUDIO+", "android.permission.CALL_PHONE+", "android.permission.BODY_SENSORS+",
                "android.permission.SEND_SMS+", "android.permission.READ_EXTERNAL_STORAGE+");
        PermissionService service = start();

        open(service, "com.example.all");

        View icons = ShadowToast.getLatestToast().getView();
        assertEquals(R.drawable.ic_calendar_white, icon(icons, R.id.pg1));
        assertEquals(R.drawable.ic_sensor_white, icon(icons, R.id.pg8));
    }

    @Test
    public void nothingShowsForTheSameAppSettingsNoGrantedGroupIgnoredOrSystemApps() {
        AppUtil.INSTANCE.setBoolean(app, "ignore_system", true);
        PermissionService service = start();
        // Only this first open shows a toast. Each later open in this block shows nothing: the
        // same app again, Settings, Notes with no granted group, this app, and a system app while
        // ignore_system is on.
        open(service, "com.example.maps");
        open(service, "com.example.maps");
        open(service, "com.android.settings", "com.android.settings.applications.InstalledAppDetailsTop", node("window"));
        open(service, "com.example.notes");
        open(service, "com.ixledor.permission", "com.ixledor.permission.MainActivity", node("window"));
        open(service, "com.android.camera");
        assertEquals(1, ShadowToast.shownToastCount());

        AppUtil.INSTANCE.setBoolean(app, "ignore_system", false);
        // With ignore_system off, the system dialer gets a toast.
        open(service, "com.android.dialer");
        assertEquals(2, ShadowToast.shownToastCount());
        AppUtil.INSTANCE.setBoolean(app, "permission_tracker", false);
        // With permission_tracker off, nothing shows even for Chat.
        open(service, "com.example.chat");
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void withTouchOnTheOverlayGrowsInAndHidesAfterTwoSeconds() {
        AppUtil.INSTANCE.setBoolean(app, "support_touch", true);
        ShadowSettings.setCanDrawOverlays(true);
        PermissionService service = start();
        // With touch support and the overlay permission, the overlay view is added at start,
        // before any app opens.
        View overlay = overlays(service).get(0);

        open(service, "com.example.maps");
        // 500 ms later the overlay is the same view, grown to full scale and showing the location
        // icon, and no toast is shown instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(asList(overlay), overlays(service));
        assertEquals(1f, overlay.getScaleX(), 0f);
        assertEquals(R.drawable.ic_location_white, icon(overlay, R.id.pg1));
        assertEquals(0, ShadowToast.shownToastCount());

        // Two seconds more and it is removed from the window manager.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(overlays(service).isEmpty());
    }

    @Test
    public void thePositionBroadcastMovesOrDetachesTheOverlay() {
        AppUtil.INSTANCE.setBoolean(app, "support_touch", true);
        ShadowSettings.setCanDrawOverlays(true);
        PermissionService service = start();
        View overlay = overlays(service).get(0);
        // The default position puts the overlay at the top centre; position 1 moves it to the
        // bottom.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((WindowManager.LayoutParams) overlay.getLayoutParams()).gravity);

        AppUtil.INSTANCE.setInt(app, "position", 1);
        AppUtil.INSTANCE.sendBroadcast(app, "com.ixledor.permission.position.action");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((WindowManager.LayoutParams) overlay.getLayoutParams()).gravity);

        // With the tracker off, the broadcast detaches the overlay; turning the tracker on again
        // and broadcasting attaches the same view.
        AppUtil.INSTANCE.setBoolean(app, "permission_tracker", false);
        AppUtil.INSTANCE.sendBroadcast(app, "com.ixledor.permission.position.action");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays(service).isEmpty());

        AppUtil.INSTANCE.setBoolean(app, "permission_tracker", true);
        AppUtil.INSTANCE.sendBroadcast(app, "com.ixledor.permission.position.action");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(overlay), overlays(service));
        // onDestroy removes the overlay too.
        service.onDestroy();
        assertTrue(overlays(service).isEmpty());
    }

    @Test
    public void tappingTheOverlayOpensThatAppsDetail() {
        AppUtil.INSTANCE.setBoolean(app, "support_touch", true);
        ShadowSettings.setCanDrawOverlays(true);
        PermissionService service = start();
        open(service, "com.example.maps");

        overlays(service).get(0).performClick();

        // The tap starts MainActivity in a new task, which a start from a service requires.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Launching with that intent shows the tapped app's detail.
        MainActivity activity = Device.launch(intent).get();
        MainActivityTest.detail(activity);
        assertEquals("Maps", MainActivityTest.title(activity));
    }

    @Test
    public void theWalkOpensPermissionsThenTheGroupThenGoesBack() {
        PermissionService service = start();
        // open_detail_permission starts the walk, and pass_pg names the group to open by its
        // index; the test expects index 2 to be the Camera row.
        AppUtil.INSTANCE.setBoolean(app, "open_detail_permission", true);
        AppUtil.INSTANCE.setInt(app, "pass_pg", 2);

        open(service, "com.android.settings", "com.android.settings.applications.InstalledAppDetailsTop",
                node("window", row("Storage"), row("Permissions")));
        // On the app-details screen only the Permissions row is clicked, not Storage.
        assertEquals(asList("Permissions:" + AccessibilityNodeInfo.ACTION_CLICK), clicked);

        open(service, "com.android.packageinstaller", "com.android.packageinstaller.permission.ui.ManagePermissionsActivity",
                node("window", row("Camera roll"), row("Camera")));
        assertEquals("Camera:" + AccessibilityNodeInfo.ACTION_CLICK, clicked.get(1));
        // After the group row is clicked, pass_pg is reset to -1 and back is pressed after a
        // delay: none at once, one within 200 ms.
        assertEquals(-1, AppUtil.INSTANCE.getInt(app, "pass_pg", 0));
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());

        open(service, "com.android.settings", "com.android.settings.applications.InstalledAppDetailsTop",
                node("window", row("Permissions")));
        // Back on the app-details screen with pass_pg at -1, the walk ends: the flag is cleared, a
        // second back follows and nothing more is clicked.
        assertFalse(AppUtil.INSTANCE.getBoolean(app, "open_detail_permission", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, shadowOf(service).getGlobalActionsPerformed().size());
        assertEquals(2, clicked.size());
    }

    @Test
    public void aPermissionDialogIsConfirmed() {
        PermissionService service = start();
        AppUtil.INSTANCE.setBoolean(app, "open_detail_permission", true);
        AccessibilityNodeInfo ok = row("Allow");
        // The dialog's confirm button carries the resource name android:id/button1.
        ok.setViewIdResourceName("android:id/button1");

        open(service, "com.android.packageinstaller", "com.android.packageinstaller.permission.ui.GrantPermissionsActivity",
                node("window", ok));

        // The button is clicked, then back is pressed after a delay.
        assertEquals(asList("Allow:" + AccessibilityNodeInfo.ACTION_CLICK), clicked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void whereNoRowIsFoundTheWalkStopsWithAToast() {
        PermissionService service = start();
        AppUtil.INSTANCE.setBoolean(app, "open_detail_permission", true);
        open(service, "com.android.settings", "com.android.settings.applications.InstalledAppDetailsTop", node("window", row("Storage")));
        // With no Permissions row on app details, the cannot_support_auto toast shows and the flag
        // is cleared.
        assertEquals(app.getString(R.string.cannot_support_auto), ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtil.INSTANCE.getBoolean(app, "open_detail_permission", true));

        AppUtil.INSTANCE.setBoolean(app, "open_detail_permission", true);
        // No row matches the group at index 5, so nothing is clicked and the walk stops the same
        // way.
        AppUtil.INSTANCE.setInt(app, "pass_pg", 5);
        open(service, "com.android.packageinstaller", "com.android.packageinstaller.permission.ui.ManagePermissionsActivity",
                node("window", row("Microphone access")));
        assertFalse(AppUtil.INSTANCE.getBoolean(app, "open_detail_permission", true));
        assertTrue(clicked.isEmpty());
    }
}
