/*
 * Single shared holder of fixed values used across the app: tags for navigation destinations,
 * lists of settings activity class names, a package list, and four lists describing the same ten
 * permission groups. The public lists are reachable both as static fields and through getters on
 * the one instance. Each getter returns the stored ArrayList itself, so a change made by any
 * caller is seen by all others.
 */
package com.ixledor.permission.util;

import com.ixledor.permission.R;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

public final class PermissionConstants {
    /**
     * The only instance, since the constructor is private; it exists so the getters can be called
     * on it.
     */
    public static final PermissionConstants instance = new PermissionConstants();

    private static final String allAppsTagRoot = "ALL_APPS_TAG_ROOT";

    private static final String permissionsTagRoot = "PERMISSIONS_TAG_ROOT";

    private static final String protectedTagRoot = "PROTECTED_TAG_ROOT";

    private static final String settingsTagRoot = "SETTINGS_TAG_ROOT";

    private static final String appDetailTag = "APP_DETAIL_TAG";

    private static final String aboutTag = "ABOUT_TAG";

    /**
     * Activity class names; the ApplicationsDetailsActivity entry appears both here and in
     * permissionActivities, so a check against either list matches it.
     */
    public static final ArrayList<String> appDetailActivities = CollectionsKt.arrayListOf("com.android.settings.applications.InstalledAppDetailsTop",
            "com.miui.appmanager.ApplicationsDetailsActivity");

    public static final ArrayList<String> permissionActivities = CollectionsKt.arrayListOf("com.miui.permcenter.permissions.PermissionsEditorActivity",
            "com.miui.appmanager.ApplicationsDetailsActivity", "com.android.packageinstaller.permission.ui.ManagePermissionsActivity");

    public static final ArrayList<String> packageWhitelist = CollectionsKt.arrayListOf("com.miui.securitycenter", "com.miui.appmanager",
            "com.android.packageinstaller", "com.google.android.packageinstaller");

    /**
     * permissionGroups, groupIcons, groupIconsWhite and groupNames each hold ten entries aligned
     * by index: index 2 gives the camera group string, R.drawable.ic_camera,
     * R.drawable.ic_camera_white and "CAMERA". Adding, removing or reordering a group in one list
     * without the same change in the other three breaks that pairing.
     */
    public static final ArrayList<String> permissionGroups = CollectionsKt.arrayListOf("android.permission-group.CALENDAR",
            "android.permission-group.CALL_LOG", "android.permission-group.CAMERA", "android.permission-group.CONTACTS",
            "android.permission-group.LOCATION", "android.permission-group.MICROPHONE", "android.permission-group.PHONE",
            "android.permission-group.SENSORS", "android.permission-group.SMS", "android.permission-group.STORAGE");

    /**
     * The STORAGE group at index 9 uses the folder drawables, here and in the white list.
     */
    private static final ArrayList<Integer> groupIcons = CollectionsKt.arrayListOf(R.drawable.ic_calendar, R.drawable.ic_call_log, R.drawable.ic_camera,
            R.drawable.ic_contact, R.drawable.ic_location, R.drawable.ic_mic, R.drawable.ic_phone, R.drawable.ic_sensor,
            R.drawable.ic_sms, R.drawable.ic_folder);

    public static final ArrayList<Integer> groupIconsWhite = CollectionsKt.arrayListOf(R.drawable.ic_calendar_white, R.drawable.ic_call_log_white,
            R.drawable.ic_camera_white, R.drawable.ic_contact_white, R.drawable.ic_location_white, R.drawable.ic_mic_white,
            R.drawable.ic_phone_white, R.drawable.ic_sensor_white, R.drawable.ic_sms_white, R.drawable.ic_folder_white);

    private static final ArrayList<String> groupNames = CollectionsKt.arrayListOf("CALENDAR", "CALL_LOG", "CAMERA",
            "CONTACTS", "LOCATION", "MICROPHONE", "PHONE", "SENSORS", "SMS", "STORAGE");

    private PermissionConstants() {
    }

    public final String getAboutTag() {
        return aboutTag;
    }

    public final String getAllAppsTagRoot() {
        return allAppsTagRoot;
    }

    public final ArrayList<String>  getAppDetailActivities() {
        return appDetailActivities;
    }

    public final String getAppDetailTag() {
        return appDetailTag;
    }

    public final ArrayList<String>  getPermissionActivities() {
        return permissionActivities;
    }

    public final ArrayList<String>  getPackageWhitelist() {
        return packageWhitelist;
    }

    public final ArrayList<String>  getPermissionGroups() {
        return permissionGroups;
    }

    public final ArrayList<Integer>  getGroupIcons() {
        return groupIcons;
    }

    public final ArrayList<Integer>  getGroupIconsWhite() {
        return groupIconsWhite;
    }

    public final ArrayList<String> getGroupNames() {
        return groupNames;
    }

    public final String getPermissionsTagRoot() {
        return permissionsTagRoot;
    }

    public final String getSettingsTagRoot() {
        return settingsTagRoot;
    }

    public final String getProtectedTagRoot() {
        return protectedTagRoot;
    }
}
