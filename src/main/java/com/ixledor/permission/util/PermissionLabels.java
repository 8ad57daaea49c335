/*
 * Maps Android permission strings to one of ten permission-group slots and builds display data for
 * them. getPermissionInfo turns one permission into a PermissionGroupInfoModel holding a slot
 * index, the group name read from Constant's DANGEROUS_PERMISSIONS_GROUP list at that same index,
 * a localized label, an icon and a description. getPermissionsOfPackage runs each permission a
 * package requests through that mapping and keeps the first model for each slot. The other helpers
 * look up a group's system label, return the group name alone, pick a title word for the device
 * language and launch a chosen system settings screen. No state is kept between calls apart from
 * the singleton instance, so the methods can be called in any order.
 */
package com.ixledor.permission.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import com.ixledor.permission.R;
import com.ixledor.permission.models.PermissionGroupInfoModel;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds the lookups as instance methods on one shared object; no method writes any field, and each
 * result depends only on its arguments, app resources, the package manager, the default locale and
 * Constant.
 */
public final class PermissionLabels {
    /**
     * The one shared instance; the private constructor below keeps callers from making others.
     */
    public static final PermissionLabels INSTANCE = new PermissionLabels();

    private PermissionLabels() {
    }

    /**
     * Returns the group name for a permission by matching the exact string against fixed sets and
     * reading DANGEROUS_PERMISSIONS_GROUP at that set's index. The sets and indexes are the same
     * as in getPermissionInfo, so the two switches must be changed together. Example:
     * READ_CONTACTS falls in the contacts set and returns element 3. Matching is case-sensitive,
     * and any permission outside the sets yields the empty string, never null.
     */
    private String getGroupNameForPermission(String permission) {
        switch (permission) {
            case "android.permission.RECEIVE_WAP_PUSH":
            case "android.permission.RECEIVE_SMS":
            case "android.permission.SEND_SMS":
            case "android.permission.READ_SMS":
            case "android.permission.RECEIVE_MMS":
            case "android.permission.READ_CELL_BROADCASTS":
                // The Intrinsics check throws if the list holds null at this index, so a caller
                // never receives a null name from any branch.
                String groupSMS = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(8);
                Intrinsics.checkNotNullExpressionValue(groupSMS, "Constant.DANGEROUS_PERMISSIONS_GROUP[8]");
                return groupSMS;

            case "android.permission.WRITE_CALL_LOG":
            case "android.permission.READ_CALL_LOG":
            case "android.permission.PROCESS_OUTGOING_CALLS":
                String groupCallLog = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(1);
                Intrinsics.checkNotNullExpressionValue(groupCallLog, "Constant.DANGEROUS_PERMISSIONS_GROUP[1]");
                return groupCallLog;

            case "android.permission.WRITE_CALENDAR":
            case "android.permission.READ_CALENDAR":
                String groupCal = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(0);
                Intrinsics.checkNotNullExpressionValue(groupCal, "Constant.DANGEROUS_PERMISSIONS_GROUP[0]");
                return groupCal;

            case "android.permission.WRITE_CONTACTS":
            case "android.permission.GET_ACCOUNTS":
            case "android.permission.READ_CONTACTS":
                String groupCont = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(3);
                Intrinsics.checkNotNullExpressionValue(groupCont, "Constant.DANGEROUS_PERMISSIONS_GROUP[3]");
                return groupCont;

            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                String groupSD = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(9);
                Intrinsics.checkNotNullExpressionValue(groupSD, "Constant.DANGEROUS_PERMISSIONS_GROUP[9]");
                return groupSD;

            case "android.permission.CAMERA":
                String groupCam = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(2);
                Intrinsics.checkNotNullExpressionValue(groupCam, "Constant.DANGEROUS_PERMISSIONS_GROUP[2]");
                return groupCam;

            case "android.permission.ACCESS_FINE_LOCATION":
            case "android.permission.ACCESS_COARSE_LOCATION":
            // A Play services permission is grouped with location here, the same as in the
            // location case of getPermissionInfo.
            case "com.google.android.gms.permission.CAR_SPEED":
                String groupLoc = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(4);
                Intrinsics.checkNotNullExpressionValue(groupLoc, "Constant.DANGEROUS_PERMISSIONS_GROUP[4]");
                return groupLoc;

            case "android.permission.RECORD_AUDIO":
                String groupMic = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(5);
                Intrinsics.checkNotNullExpressionValue(groupMic, "Constant.DANGEROUS_PERMISSIONS_GROUP[5]");
                return groupMic;

            case "android.permission.BODY_SENSORS":
            // Biometric and fingerprint permissions share the sensors slot, index 7, with
            // BODY_SENSORS.
            case "android.permission.USE_BIOMETRIC":
            case "android.permission.USE_FINGERPRINT":
                String groupSen = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(7);
                Intrinsics.checkNotNullExpressionValue(groupSen, "Constant.DANGEROUS_PERMISSIONS_GROUP[7]");
                return groupSen;

            // Nine telephony-related permissions, including voicemail, SIP and handover, all map
            // to index 6.
            case "android.permission.READ_PHONE_STATE":
            case "android.permission.READ_PHONE_NUMBERS":
            case "com.android.voicemail.permission.ADD_VOICEMAIL":
            case "android.permission.USE_SIP":
            case "android.permission.ACCEPT_HANDOVER":
            case "android.permission.CALL_PHONE":
            case "android.permission.ANSWER_PHONE_CALLS":
            case "android.permission.ACCESS_UCE_PRESENCE_SERVICE":
            case "android.permission.ACCESS_UCE_OPTIONS_SERVICE":
                String groupTel = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(6);
                Intrinsics.checkNotNullExpressionValue(groupTel, "Constant.DANGEROUS_PERMISSIONS_GROUP[6]");
                return groupTel;

            // The empty string is what getPermissionGroup hands straight back to its caller for an
            // unknown permission.
            default:
                return "";
        }
    }

    /**
     * Builds the display model for one permission. The same string sets as
     * getGroupNameForPermission pick a slot from 0 to 9, and the model gets that slot,
     * DANGEROUS_PERMISSIONS_GROUP at that slot, and the group's label, icon and description
     * resources. Each call loads the resources again and creates a new model. Example:
     * WRITE_CALENDAR gives slot 0 with R.string.calendar and R.drawable.ic_calendar. A permission
     * outside every set returns null, which getPermissionsOfPackage skips.
     */
    public final PermissionGroupInfoModel getPermissionInfo(Context context, String permission) {
        // Both arguments are checked first; a null context or permission throws before any lookup
        // or resource load.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permission, "permission");

        switch (permission) {
            case "android.permission.READ_CALENDAR":
            case "android.permission.WRITE_CALENDAR":
                String groupCal = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(0);
                Intrinsics.checkNotNullExpressionValue(groupCal, "Constant.DANGEROUS_PERMISSIONS_GROUP[0]");
                // Labels and descriptions come from the context's resources, so they follow that
                // context's current language configuration.
                String calendarLabel = context.getString(R.string.calendar);
                Intrinsics.checkNotNullExpressionValue(calendarLabel, "context.getString(R.string.calendar)");
                // getDrawable is declared nullable; the checkNotNull after it turns a null into an
                // exception, so each model that is returned holds an icon.
                Drawable calendarDrawable = context.getDrawable(R.drawable.ic_calendar);
                Intrinsics.checkNotNull(calendarDrawable);
                Intrinsics.checkNotNullExpressionValue(calendarDrawable, "context.getDrawable(R.drawable.ic_calendar)!!");
                String calendarDescription = context.getString(R.string.calendar_permission_description);
                Intrinsics.checkNotNullExpressionValue(calendarDescription, "context.getString(R.stri…r_permission_description)");
                // The first constructor argument is the slot that getPermissionsOfPackage uses to
                // drop repeats; it must equal the index passed to get above, or two groups could
                // share a slot.
                return new PermissionGroupInfoModel(0, groupCal, calendarLabel, calendarDrawable, calendarDescription);

            case "android.permission.READ_CALL_LOG":
            case "android.permission.WRITE_CALL_LOG":
            case "android.permission.PROCESS_OUTGOING_CALLS":
                String groupCallLog = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(1);
                Intrinsics.checkNotNullExpressionValue(groupCallLog, "Constant.DANGEROUS_PERMISSIONS_GROUP[1]");
                // Call-log permissions, PROCESS_OUTGOING_CALLS included, all land in slot 1 with
                // the call_log resources.
                String callLogLable = context.getString(R.string.call_log);
                Intrinsics.checkNotNullExpressionValue(callLogLable, "context.getString(R.string.call_log)");
                Drawable callLogDrawable = context.getDrawable(R.drawable.ic_call_log);
                Intrinsics.checkNotNull(callLogDrawable);
                Intrinsics.checkNotNullExpressionValue(callLogDrawable, "context.getDrawable(R.drawable.ic_call_log)!!");
                String callLogDescription = context.getString(R.string.call_log_permission_description);
                Intrinsics.checkNotNullExpressionValue(callLogDescription, "context.getString(R.stri…g_permission_description)");
                return new PermissionGroupInfoModel(1, groupCallLog, callLogLable, callLogDrawable, callLogDescription);

            case "android.permission.ACCESS_FINE_LOCATION":
            case "android.permission.ACCESS_COARSE_LOCATION":
            // Same three permissions as the location set of getGroupNameForPermission, so both
            // methods agree on slot 4 for them.
            case "com.google.android.gms.permission.CAR_SPEED":
                String groupLoc = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(4);
                Intrinsics.checkNotNullExpressionValue(groupLoc, "Constant.DANGEROUS_PERMISSIONS_GROUP[4]");
                String locationLabel = context.getString(R.string.location);
                Intrinsics.checkNotNullExpressionValue(locationLabel, "context.getString(R.string.location)");
                Drawable locationDrawable = context.getDrawable(R.drawable.ic_location);
                Intrinsics.checkNotNull(locationDrawable);
                Intrinsics.checkNotNullExpressionValue(locationDrawable, "context.getDrawable(R.drawable.ic_location)!!");
                String locationDescription = context.getString(R.string.location_permission_description);
                Intrinsics.checkNotNullExpressionValue(locationDescription, "context.getString(R.stri…n_permission_description)");
                return new PermissionGroupInfoModel(4, groupLoc, locationLabel, locationDrawable, locationDescription);

            // The cases are listed in a different order than in getGroupNameForPermission, but the
            // SMS set and its slot 8 are the same.
            case "android.permission.READ_CELL_BROADCASTS":
            case "android.permission.RECEIVE_WAP_PUSH":
            case "android.permission.RECEIVE_SMS":
            case "android.permission.SEND_SMS":
            case "android.permission.READ_SMS":
            case "android.permission.RECEIVE_MMS":
                String groupSMS = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(8);
                Intrinsics.checkNotNullExpressionValue(groupSMS, "Constant.DANGEROUS_PERMISSIONS_GROUP[8]");
                String groupLabel = context.getString(R.string.sms);
                Intrinsics.checkNotNullExpressionValue(groupLabel, "context.getString(R.string.sms)");
                Drawable smsDrawable = context.getDrawable(R.drawable.ic_sms);
                Intrinsics.checkNotNull(smsDrawable);
                Intrinsics.checkNotNullExpressionValue(smsDrawable, "context.getDrawable(R.drawable.ic_sms)!!");
                String desc = context.getString(R.string.sms_permission_description);
                Intrinsics.checkNotNullExpressionValue(desc, "context.getString(R.stri…s_permission_description)");
                return new PermissionGroupInfoModel(8, groupSMS, groupLabel, smsDrawable, desc);

            case "android.permission.READ_CONTACTS":
            case "android.permission.WRITE_CONTACTS":
            case "android.permission.GET_ACCOUNTS":
                String groupCont = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(3);
                Intrinsics.checkNotNullExpressionValue(groupCont, "Constant.DANGEROUS_PERMISSIONS_GROUP[3]");
                String contactsLabel = context.getString(R.string.contacts);
                Intrinsics.checkNotNullExpressionValue(contactsLabel, "context.getString(R.string.contacts)");
                Drawable contactsDrawable = context.getDrawable(R.drawable.ic_contacts);
                Intrinsics.checkNotNull(contactsDrawable);
                Intrinsics.checkNotNullExpressionValue(contactsDrawable, "context.getDrawable(R.drawable.ic_contacts)!!");
                String contactsDescription = context.getString(R.string.contacts_permission_description);
                Intrinsics.checkNotNullExpressionValue(contactsDescription, "context.getString(R.stri…s_permission_description)");
                return new PermissionGroupInfoModel(3, groupCont, contactsLabel, contactsDrawable, contactsDescription);

            // Both storage permissions map to slot 9, the highest index, which is why the slot
            // array in getPermissionsOfPackage needs ten entries.
            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                String groupSD = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(9);
                Intrinsics.checkNotNullExpressionValue(groupSD, "Constant.DANGEROUS_PERMISSIONS_GROUP[9]");
                String storageLabel = context.getString(R.string.storage);
                Intrinsics.checkNotNullExpressionValue(storageLabel, "context.getString(R.string.storage)");
                Drawable storageDrawable = context.getDrawable(R.drawable.ic_storage);
                Intrinsics.checkNotNull(storageDrawable);
                Intrinsics.checkNotNullExpressionValue(storageDrawable, "context.getDrawable(R.drawable.ic_storage)!!");
                String storageDescription = context.getString(R.string.storage_permission_description);
                Intrinsics.checkNotNullExpressionValue(storageDescription, "context.getString(R.stri…e_permission_description)");
                return new PermissionGroupInfoModel(9, groupSD, storageLabel, storageDrawable, storageDescription);

            case "android.permission.BODY_SENSORS":
            case "android.permission.USE_BIOMETRIC":
            case "android.permission.USE_FINGERPRINT":
                String groupSen = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(7);
                Intrinsics.checkNotNullExpressionValue(groupSen, "Constant.DANGEROUS_PERMISSIONS_GROUP[7]");
                String sensorLable = context.getString(R.string.sensor);
                Intrinsics.checkNotNullExpressionValue(sensorLable, "context.getString(R.string.sensor)");
                Drawable sensorDrawable = context.getDrawable(R.drawable.ic_sensor);
                Intrinsics.checkNotNull(sensorDrawable);
                Intrinsics.checkNotNullExpressionValue(sensorDrawable, "context.getDrawable(R.drawable.ic_sensor)!!");
                String sensorDescription = context.getString(R.string.sensor_permission_description);
                Intrinsics.checkNotNullExpressionValue(sensorDescription, "context.getString(R.stri…r_permission_description)");
                return new PermissionGroupInfoModel(7, groupSen, sensorLable, sensorDrawable, sensorDescription);

            // The nine telephony-related permissions share slot 6, so a package asking for several
            // of them still shows one phone entry.
            case "android.permission.READ_PHONE_STATE":
            case "android.permission.READ_PHONE_NUMBERS":
            case "com.android.voicemail.permission.ADD_VOICEMAIL":
            case "android.permission.USE_SIP":
            case "android.permission.ACCEPT_HANDOVER":
            case "android.permission.CALL_PHONE":
            case "android.permission.ANSWER_PHONE_CALLS":
            case "android.permission.ACCESS_UCE_PRESENCE_SERVICE":
            case "android.permission.ACCESS_UCE_OPTIONS_SERVICE":
                String groupTel = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(6);
                Intrinsics.checkNotNullExpressionValue(groupTel, "Constant.DANGEROUS_PERMISSIONS_GROUP[6]");
                String phoneLable = context.getString(R.string.telephone);
                Intrinsics.checkNotNullExpressionValue(phoneLable, "context.getString(R.string.telephone)");
                Drawable phoneDrawable = context.getDrawable(R.drawable.ic_telephony);
                Intrinsics.checkNotNull(phoneDrawable);
                Intrinsics.checkNotNullExpressionValue(phoneDrawable, "context.getDrawable(R.drawable.ic_telephony)!!");
                String phoneDescription = context.getString(R.string.phone_permission_description);
                Intrinsics.checkNotNullExpressionValue(phoneDescription, "context.getString(R.stri…e_permission_description)");
                return new PermissionGroupInfoModel(6, groupTel, phoneLable, phoneDrawable, phoneDescription);

            case "android.permission.CAMERA":
                String groupCam = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(2);
                Intrinsics.checkNotNullExpressionValue(groupCam, "Constant.DANGEROUS_PERMISSIONS_GROUP[2]");
                String cameraLabel = context.getString(R.string.camera);
                Intrinsics.checkNotNullExpressionValue(cameraLabel, "context.getString(R.string.camera)");
                Drawable cameraDrawable = context.getDrawable(R.drawable.ic_camera);
                Intrinsics.checkNotNull(cameraDrawable);
                Intrinsics.checkNotNullExpressionValue(cameraDrawable, "context.getDrawable(R.drawable.ic_camera)!!");
                String cameraDescription = context.getString(R.string.camera_permission_description);
                Intrinsics.checkNotNullExpressionValue(cameraDescription, "context.getString(R.stri…a_permission_description)");
                return new PermissionGroupInfoModel(2, groupCam, cameraLabel, cameraDrawable, cameraDescription);

            case "android.permission.RECORD_AUDIO":
                String groupMic = Constant.INSTANCE.getDANGEROUS_PERMISSIONS_GROUP().get(5);
                Intrinsics.checkNotNullExpressionValue(groupMic, "Constant.DANGEROUS_PERMISSIONS_GROUP[5]");
                String mic = context.getString(R.string.microphone);
                Intrinsics.checkNotNullExpressionValue(mic, "context.getString(R.string.microphone)");
                Drawable microphoneDrawable = context.getDrawable(R.drawable.ic_microphone);
                Intrinsics.checkNotNull(microphoneDrawable);
                Intrinsics.checkNotNullExpressionValue(microphoneDrawable, "context.getDrawable(R.drawable.ic_microphone)!!");
                String micDesc = context.getString(R.string.microphone_permission_description);
                Intrinsics.checkNotNullExpressionValue(micDesc, "context.getString(R.stri…e_permission_description)");
                return new PermissionGroupInfoModel(5, groupMic, mic, microphoneDrawable, micDesc);

            // No group matched; null tells getPermissionsOfPackage to ignore this permission
            // rather than list it.
            default:
                return null;
        }
    }

    /**
     * Lists the distinct permission groups a package asks for, in the order of their first
     * permission in the requestedPermissions array. With showAll false, only permissions whose
     * flags carry REQUESTED_PERMISSION_GRANTED count. Each permission goes through
     * getPermissionInfo; unknown ones are skipped, as is any whose slot is already filled, so a
     * package asking for READ_SMS then SEND_SMS yields one SMS entry, the model built from
     * READ_SMS. Never returns null.
     */
    public final ArrayList<PermissionGroupInfoModel> getPermissionsOfPackage(Context context, String packageName, boolean showAll) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(packageName, "packageName");

        // Created before the try so it is returned even when the lookup or loop throws, giving
        // callers an empty or partial list instead of an exception.
        ArrayList<PermissionGroupInfoModel> permissionGroupList = new ArrayList<>();

        try {
            // GET_PERMISSIONS is needed for requestedPermissions and requestedPermissionsFlags to
            // be filled; an unknown package name throws NameNotFoundException, which the catch
            // below absorbs.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // one slot per group index, so each group is listed once
            boolean[] foundSlots = {
                    false, false, false, false, false, false, false, false, false, false
            };
            // Both arrays are indexed by pi, so the flags at pi describe the permission at pi. If
            // the package requests no permissions the array can be null, and the resulting
            // exception ends the loop in the catch with an empty list.
            for (int pi = 0, permissionsLength = packageInfo.requestedPermissions.length; pi < permissionsLength; pi++) {
                // showAll skips the grant test; otherwise the bit mask keeps a permission only
                // when the GRANTED bit is set, whatever other flag bits it has.
                if (showAll || ((packageInfo.requestedPermissionsFlags[pi] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0)) {
                    String permission = packageInfo.requestedPermissions[pi];
                    Intrinsics.checkNotNullExpressionValue(permission, "packageInfo.requestedPermissions[pi]");
                    // The context is passed on so the model's label, icon and description come
                    // from its resources.
                    PermissionGroupInfoModel permissionGroupInfoModel = getPermissionInfo(context, permission);
                    if (permissionGroupInfoModel != null) {
                        int index = permissionGroupInfoModel.getIndex();
                        // The negative test guards the array access; getPermissionInfo only yields
                        // 0 to 9, which fit the ten slots. A slot already marked means an earlier
                        // permission of the same group produced an entry, so this one is dropped.
                        if (index < 0 || foundSlots[index]) {
                            continue;
                        }
                        permissionGroupList.add(permissionGroupInfoModel);
                        // Marked only after adding, so the first model met for each group is the
                        // one kept and later ones never replace it.
                        foundSlots[index] = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, from the lookup or inside the loop, is only printed; the list collected
            // up to that point is still returned below.
            e.printStackTrace();
        }
        return permissionGroupList;
    }

    /**
     * Returns the system's display label for a permission group by name. It scans every group the
     * package manager reports, compares names exactly, and loads and converts the first match's
     * label to a String. A null context, and a name no group has, both give the empty string. Each
     * call queries the package manager again, so the work grows with the number of groups on the
     * device.
     */
    public final String getPermissionGroupLabel(Context context, String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // Unlike the other methods, context may be null here, and that case returns an empty label
        // instead of throwing.
        PackageManager packageManager = context != null ? context.getPackageManager() : null;
        if (packageManager == null) {
            return "";
        }
        // Flag 0 requests the groups with no extra metadata; only each group's name and label are
        // read below.
        List<PermissionGroupInfo> allPermissionGroups = packageManager.getAllPermissionGroups(0);
        Intrinsics.checkNotNullExpressionValue(allPermissionGroups, "it.getAllPermissionGroups(0)");
        for (PermissionGroupInfo permissionGroupInfo : allPermissionGroups) {
            // areEqual accepts null, so a group with a null name is passed over instead of
            // throwing.
            if (Intrinsics.areEqual(permissionGroupInfo.name, name)) {
                // loadLabel needs the package manager to resolve the group's label resource, which
                // is why the same instance is passed in.
                return permissionGroupInfo.loadLabel(packageManager).toString();
            }
        }
        return "";
    }

    /**
     * Public entry to the group-name switch. The context is accepted but not read, and only
     * permission is null-checked. The result is an empty string for permissions outside the known
     * sets.
     */
    public final String getPermissionGroup(Context context, String permission) {
        Intrinsics.checkNotNullParameter(permission, "permission");

        return getGroupNameForPermission(permission);
    }

    /**
     * Returns the word for permissions in the device's default language from a fixed table keyed
     * by the two-letter language code. Any language not in the table, English included, gets
     * "Permissions". The default locale is read on each call, so a locale change shows on the next
     * call. Only the language part is used, so regional variants share one entry: pt-BR and pt-PT
     * both get the "pt" word.
     */
    public final String getLocalizedTitle() {
        String language = Locale.getDefault().getLanguage();
        // The guard keeps the switch from calling hashCode on a null language, returning the
        // English word instead.
        if (language == null) {
            return "Permissions";
        }
        // The hash only narrows the choice to one case; equals then confirms the exact code, and
        // any other string with the same hash falls back to English. For a two-letter code the
        // hash is 31 times the first char plus the second, e.g. "af" is 97*31+102 = 3109 and "en"
        // is 101*31+110 = 3241.
        switch (language.hashCode()) {
            case 3109:
                if (language.equals("af")) {
                    return "Toestemmings";
                }
                return "Permissions";
            case 3116:
                if (language.equals("am")) {
                    return "ፍቃዶች";
                }
                return "Permissions";
            case 3121:
                if (language.equals("ar")) {
                    return "الأذونات";
                }
                return "Permissions";
            case 3129:
                if (language.equals("az")) {
                    return "İcazələr";
                }
                return "Permissions";
            case 3139:
                if (language.equals("be")) {
                    return "Дазволы";
                }
                return "Permissions";
            case 3141:
                if (language.equals("bg")) {
                    return "Разрешения";
                }
                return "Permissions";
            case 3148:
                if (language.equals("bn")) {
                    return "অনুমতিগুলি";
                }
                return "Permissions";
            case 3153:
                if (language.equals("bs")) {
                    return "Odobrenja";
                }
                return "Permissions";
            case 3166:
                if (language.equals("ca")) {
                    return "Permisos";
                }
                return "Permissions";
            case 3184:
                if (language.equals("cs")) {
                    return "Oprávnění";
                }
                return "Permissions";
            case 3197:
                if (language.equals("da")) {
                    return "Tilladelser";
                }
                return "Permissions";
            case 3201:
                if (language.equals("de")) {
                    return "Berechtigungen";
                }
                return "Permissions";
            case 3239:
                if (language.equals("el")) {
                    return "Άδειες";
                }
                return "Permissions";
            // Both outcomes here return the English word, so the equals result does not change
            // what the caller gets.
            case 3241:
                language.equals("en");
                return "Permissions";
            case 3246:
                if (language.equals("es")) {
                    return "Permisos";
                }
                return "Permissions";
            case 3247:
                if (language.equals("et")) {
                    return "Load";
                }
                return "Permissions";
            case 3248:
                if (language.equals("eu")) {
                    return "Baimenak";
                }
                return "Permissions";
            case 3259:
                if (language.equals("fa")) {
                    return "مجوزها";
                }
                return "Permissions";
            case 3267:
                if (language.equals("fi")) {
                    return "Käyttöluvat";
                }
                return "Permissions";
            case 3276:
                if (language.equals("fr")) {
                    return "Autorisations";
                }
                return "Permissions";
            case 3301:
                if (language.equals("gl")) {
                    return "Permisos";
                }
                return "Permissions";
            case 3310:
                if (language.equals("gu")) {
                    return "પરવાનગીઓ";
                }
                return "Permissions";
            case 3329:
                if (language.equals("hi")) {
                    return "अनुमतियां";
                }
                return "Permissions";
            case 3338:
                if (language.equals("hr")) {
                    return "Dozvole";
                }
                return "Permissions";
            case 3341:
                if (language.equals("hu")) {
                    return "Engedélyek";
                }
                return "Permissions";
            case 3345:
                if (language.equals("hy")) {
                    return "Թույլտվություններ";
                }
                return "Permissions";
            // Only "in" is matched, so a locale that reports "id" as its language falls through to
            // the English default.
            case 3365:
                if (language.equals("in")) {
                    return "Izin";
                }
                return "Permissions";
            case 3370:
                if (language.equals("is")) {
                    return "Heimildir";
                }
                return "Permissions";
            case 3371:
                if (language.equals("it")) {
                    return "Autorizzazioni";
                }
                return "Permissions";
            // Only "iw" is matched, so a locale that reports "he" falls through to the English
            // default.
            case 3374:
                if (language.equals("iw")) {
                    return "הרשאות";
                }
                return "Permissions";
            case 3383:
                if (language.equals("ja")) {
                    return "権限";
                }
                return "Permissions";
            case 3414:
                if (language.equals("ka")) {
                    return "ნებართვები";
                }
                return "Permissions";
            case 3424:
                if (language.equals("kk")) {
                    return "Рұқсаттар";
                }
                return "Permissions";
            case 3426:
                if (language.equals("km")) {
                    return "ការអនុញ្ញាត";
                }
                return "Permissions";
            case 3427:
                if (language.equals("kn")) {
                    return "ಅನುಮತಿಗಳು";
                }
                return "Permissions";
            case 3428:
                if (language.equals("ko")) {
                    return "권한";
                }
                return "Permissions";
            case 3438:
                if (language.equals("ky")) {
                    return "Уруксаттар";
                }
                return "Permissions";
            case 3459:
                if (language.equals("lo")) {
                    return "ການອະນຸຍາດ";
                }
                return "Permissions";
            case 3464:
                if (language.equals("lt")) {
                    return "Leidimai";
                }
                return "Permissions";
            case 3466:
                if (language.equals("lv")) {
                    return "Atļaujas";
                }
                return "Permissions";
            // "mk" and "uk" give the same Cyrillic word; each needs its own case because their
            // hashes differ.
            case 3486:
                if (language.equals("mk")) {
                    return "Дозволи";
                }
                return "Permissions";
            case 3487:
                if (language.equals("ml")) {
                    return "അനുമതികൾ";
                }
                return "Permissions";
            case 3489:
                if (language.equals("mn")) {
                    return "Зөвшөөрөл";
                }
                return "Permissions";
            case 3493:
                if (language.equals("mr")) {
                    return "परवानग्या";
                }
                return "Permissions";
            case 3494:
                if (language.equals("ms")) {
                    return "Kebenaran";
                }
                return "Permissions";
            case 3500:
                if (language.equals("my")) {
                    return "ခွင့်ပြုချက်များ";
                }
                return "Permissions";
            case 3508:
                if (language.equals("nb")) {
                    return "Tillatelser";
                }
                return "Permissions";
            case 3511:
                if (language.equals("ne")) {
                    return "अनुमतिहरू";
                }
                return "Permissions";
            case 3518:
                if (language.equals("nl")) {
                    return "Machtigingen";
                }
                return "Permissions";
            case 3569:
                if (language.equals("pa")) {
                    return "ਇਜਾਜ਼ਤਾਂ";
                }
                return "Permissions";
            case 3580:
                if (language.equals("pl")) {
                    return "Uprawnienia";
                }
                return "Permissions";
            case 3588:
                if (language.equals("pt")) {
                    return "Permissões";
                }
                return "Permissions";
            case 3645:
                if (language.equals("ro")) {
                    return "Permisiuni";
                }
                return "Permissions";
            case 3651:
                if (language.equals("ru")) {
                    return "Разрешения";
                }
                return "Permissions";
            case 3670:
                if (language.equals("si")) {
                    return "අවසර";
                }
                return "Permissions";
            case 3672:
                if (language.equals("sk")) {
                    return "Povolenia";
                }
                return "Permissions";
            case 3673:
                if (language.equals("sl")) {
                    return "Dovoljenja";
                }
                return "Permissions";
            case 3678:
                if (language.equals("sq")) {
                    return "Lejet";
                }
                return "Permissions";
            case 3679:
                if (language.equals("sr")) {
                    return "Дозволе";
                }
                return "Permissions";
            case 3683:
                if (language.equals("sv")) {
                    return "Behörigheter";
                }
                return "Permissions";
            case 3684:
                if (language.equals("sw")) {
                    return "Ruhusa";
                }
                return "Permissions";
            case 3693:
                if (language.equals("ta")) {
                    return "அனுமதிகள்";
                }
                return "Permissions";
            case 3697:
                if (language.equals("te")) {
                    return "అనుమతులు";
                }
                return "Permissions";
            case 3700:
                if (language.equals("th")) {
                    return "การอนุญาต";
                }
                return "Permissions";
            case 3704:
                if (language.equals("tl")) {
                    return "Mga Pahintulot";
                }
                return "Permissions";
            case 3710:
                if (language.equals("tr")) {
                    return "İzinler";
                }
                return "Permissions";
            case 3734:
                if (language.equals("uk")) {
                    return "Дозволи";
                }
                return "Permissions";
            case 3741:
                if (language.equals("ur")) {
                    return "اجازتیں";
                }
                return "Permissions";
            case 3749:
                if (language.equals("uz")) {
                    return "Ruxsatlar";
                }
                return "Permissions";
            case 3763:
                if (language.equals("vi")) {
                    return "Quyền";
                }
                return "Permissions";
            // "zh" covers every Chinese locale alike, since the script and region parts of the
            // locale are never read.
            case 3886:
                if (language.equals("zh")) {
                    return "权限";
                }
                return "Permissions";
            case 3899:
                if (language.equals("zu")) {
                    return "Izimvume";
                }
                return "Permissions";
            // A hash with no case, such as that of an unlisted language, also gets the English
            // word.
            default:
                return "Permissions";
        }
    }

    /**
     * Opens one of six system settings screens chosen by page: 0 overlay permission, 1
     * notification policy access, 2 write settings, 3 notification listeners, 4 battery
     * optimization exemptions, 5 usage access. Each intent carries no data URI and no flags and is
     * started with the given context as is. A failure to start, such as no activity handling the
     * action, is printed and not rethrown, so the caller gets no signal either way.
     */
    public final void openSettingsPage(final Context context, int page) {
        Intrinsics.checkNotNullParameter(context, "context");
        switch (page) {
            // Each case wraps its own start in try, so a screen missing on this device only logs
            // and the method returns normally.
            case 0:
                try {
                    Intent intentDraw = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    context.startActivity(intentDraw);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 1:
                try {
                    Intent intentShow = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    context.startActivity(intentShow);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 2:
                try {
                    Intent intentWrite = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    context.startActivity(intentWrite);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 3:
                try {
                    Intent intentNS = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    context.startActivity(intentNS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 4:
                try {
                    Intent intentBatt = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    context.startActivity(intentBatt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 5:
                try {
                    Intent intentUsage = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    context.startActivity(intentUsage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            // Any page outside 0 to 5, negatives included, does nothing.
            default:
                return;
        }
    }
}
