package com.ixledor.permission;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the device for the tests and the start: the platform's permission groups and the
 * installed apps in Robolectric's package manager, from stubs/device.txt or given one by one.
 */
public final class Device {

    private Device() {
    }

    private static ShadowPackageManager packageManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** Installs the lines of stubs/device.txt of one kind: "group" or "app". */
    public static void install(String kind) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/device.txt"))) {
            if (!line.startsWith(kind + " ")) {
                continue;
            }
            String[] f = line.substring(kind.length() + 1).split("\\s*\\|\\s*");
            String[] permissions = f[3].trim().split("\\s+");
            if (kind.equals("group")) {
                group(f[0].trim(), f[1], f[2], permissions);
            } else {
                app(f[0].trim(), f[1], f[2].equals("system"), permissions);
            }
        }
    }

    public static void group(String name, String label, String description, String... permissions) {
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = name;
        group.nonLocalizedLabel = label;
        group.nonLocalizedDescription = description;
        packageManager().addPermissionGroupInfo(group);
        for (String permissionName : permissions) {
            PermissionInfo permission = new PermissionInfo();
            permission.name = permissionName;
            permission.group = name;
            permission.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            packageManager().addPermissionInfo(permission);
        }
    }

    /** An app with a launcher activity; a permission written with a trailing + is granted. */
    public static void app(String pkg, String label, boolean system, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.requestedPermissions = Arrays.stream(permissions).map(p -> p.replace("+", "")).toArray(String[]::new);
        info.requestedPermissionsFlags = Arrays.stream(permissions)
                .mapToInt(p -> p.endsWith("+") ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0).toArray();
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".MainActivity";
        activity.applicationInfo = info.applicationInfo;
        activity.exported = true;
        packageManager().installPackage(info);
        packageManager().addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager().addIntentFilterForActivity(new ComponentName(pkg, activity.name), launcher);
    }

    /** Starts MainActivity from the launcher, as Android does, and waits for its first query. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idleUntil(() -> controller.get().getMainViewModel().getGetListAppsEvent().getValue() != null);
        return controller;
    }

    /** The app names that a list shows, row by row. */
    public static List<String> names(View list) {
        return texts(list, R.id.app_name);
    }

    /** The texts of one view of each row of a list. */
    public static List<String> texts(View list, int id) {
        List<String> texts = new ArrayList<>();
        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Runs the main looper, its clock and its frames until done holds: background work (RxJava's
     * io thread) posts to it.
     */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
