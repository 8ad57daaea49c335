/*
 * Reads permission and app data from the system PackageManager and opens system settings screens.
 * The permission lookups turn a permission name into its PermissionGroupInfo. The package-level
 * checks run each of a package's requested permissions through that lookup, so each permission
 * costs one PackageManager query. Functions that take a nullable Context return an empty string,
 * null, false or an empty list when it is null, instead of throwing. queryListApps builds a sorted
 * list of launchable apps, and getKeyword picks a localized word from the default locale.
 */
package com.ixledor.permission.util

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionGroupInfo
import android.graphics.drawable.Drawable
import android.provider.Settings
import com.ixledor.permission.model.AppModel
import java.util.Locale

object PerUtil {

    /**
     * Looks up the permission's group and returns its name. Any lookup failure, such as an unknown
     * permission, gives an empty string. The return inside run leaves the function, so the final
     * empty string is reached only when there is no Context or PackageManager.
     */
    fun getGroupPermissionName(mContext: Context?, permission: String): String {
        mContext?.packageManager?.run {
            return try {
                val pInfo = getPermissionInfo(permission, 0)
                getPermissionGroupInfo(pInfo.group, 0).name
            } catch (e: Exception) {
                ""
            }
        }
        return ""
    }

    /**
     * Scans every permission group in turn and returns the label of the first one whose name
     * matches exactly. No match, or no Context, gives an empty string.
     */
    fun getGroupPermissionLabelFromName(mContext: Context?, name: String): String {
        mContext?.packageManager?.run {
            getAllPermissionGroups(0).forEach {
                if (it.name == name) {
                    return it.loadLabel(this).toString()
                }
            }
        }
        return ""
    }

    /**
     * Does the same lookup as getGroupPermissionName but returns the whole group info, with null
     * for any failure.
     */
    fun getGroupPermission(mContext: Context?, permission: String): PermissionGroupInfo? {
        mContext?.packageManager?.run {
            return try {
                val pInfo = getPermissionInfo(permission, 0)
                getPermissionGroupInfo(pInfo.group, 0)
            } catch (e: Exception) {
                null
            }
        }
        return null
    }

    /**
     * Only getPackageInfo can throw here. Its NameNotFoundException for an uninstalled package
     * reaches the caller, while group lookup failures are swallowed inside getGroupPermissionName.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun checkPermissionGroup(mContext: Context?, pkName: String, group: String): Boolean {

        mContext?.packageManager?.run {
            val pInfo = getPackageInfo(pkName, PackageManager.GET_PERMISSIONS)
            if (pInfo.requestedPermissions != null) {
                // requestedPermissionsFlags runs parallel to requestedPermissions, so index i
                // pairs each permission with its grant bit. Only granted permissions are checked,
                // and the first whose group matches returns true.
                pInfo.requestedPermissions.forEachIndexed { i, _ ->
                    if (pInfo.requestedPermissionsFlags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0) {
                        val permission = pInfo.requestedPermissions[i]
                        val permissionGroupName = getGroupPermissionName(mContext, permission)
                        if (permissionGroupName == group) return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Positions 0 to 5 each open one special-access settings screen; any other position returns
     * without doing anything.
     */
    fun openSpecialAccess(context: Context, pos: Int) {
        val action = when (pos) {
            0 -> Settings.ACTION_MANAGE_OVERLAY_PERMISSION
            1 -> Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS
            2 -> Settings.ACTION_MANAGE_WRITE_SETTINGS
            3 -> Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
            4 -> Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
            5 -> Settings.ACTION_USAGE_ACCESS_SETTINGS
            else -> null
        } ?: return
        // Launch failures, such as ActivityNotFoundException when no screen handles the action,
        // are printed rather than thrown.
        try {
            context.startActivity(Intent(action))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Collects the distinct groups of the package's requested permissions, keeping only groups
     * listed in Constant.DANGEROUS_PERMISSIONS_GROUP. getAll also includes permissions not yet
     * granted. Groups appear in the order their first permission is requested. Any exception,
     * including an unknown package, is printed and the list built so far is returned.
     */
    fun getGroupPermissionByPackageName(context: Context, packageName: String, getAll: Boolean): ArrayList<PermissionGroupInfo> {
        val groupPermissionName = ArrayList<PermissionGroupInfo>()
        try {
            val pInfo =
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            // Holds one flag per entry of DANGEROUS_PERMISSIONS_GROUP, at the same index, marking
            // groups already added. For example, if two requested permissions belong to the group
            // at index 2, the first sets exitsGroupName[2] to true and the second is skipped.
            val exitsGroupName = BooleanArray(Constant.DANGEROUS_PERMISSIONS_GROUP.size) { false }
            pInfo.requestedPermissions.forEachIndexed { i, _ ->
                if (getAll || (pInfo.requestedPermissionsFlags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0)) {
                    val permission = pInfo.requestedPermissions[i]
                    getGroupPermission(context, permission)?.let { permissionGroupInfo ->
                        val name = permissionGroupInfo.name
                        // A group missing from the list gives index -1 and is never added.
                        val index = Constant.DANGEROUS_PERMISSIONS_GROUP.indexOf(name)
                        if (index >= 0 && !exitsGroupName[index]) {
                            groupPermissionName.add(permissionGroupInfo)
                            exitsGroupName[index] = true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return groupPermissionName
    }

    /**
     * Lists launcher activities as one AppModel per package, leaving out this app and
     * com.android.settings, sorted by name.
     */
    fun queryListApps(context: Context?): ArrayList<AppModel> {
        val list = ArrayList<AppModel>()
        context?.packageManager?.run {
            var appName: String
            var packageName: String
            var icon: Drawable?
            var info: ActivityInfo
            // Keyed by package name, so a package with several launcher activities is added once,
            // using the label and icon of whichever activity the query returns first.
            val exist = HashMap<String, Boolean>()
            val mainIntent = Intent(Intent.ACTION_MAIN, null)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            queryIntentActivities(mainIntent, PackageManager.GET_META_DATA).forEach {
                packageName = it.activityInfo.packageName
                // don't add this app

                if (packageName != context.packageName && packageName != "com.android.settings" && exist[packageName] == null) {
                    appName = it.loadLabel(this).toString()
                    icon = it.loadIcon(this)
                    info = it.activityInfo
                    val system = AppUtil.isSystemPackage(info)
                    list.add(AppModel(packageName, appName, icon, system, 0, false))
                    exist[packageName] = true
                }
            }

            // String.compareTo is case-sensitive, so a name starting with "Z" sorts before one
            // starting with "a".
            list.sortWith { o1, o2 -> o1.name.compareTo(o2.name) }
        }
        return list
    }

    /**
     * Chooses only by the language of the default Locale, so all regional variants of a language
     * share one word. Any language not listed falls back to the English word.
     */
    fun getKeyword(): String {
        val locale = Locale.getDefault()

        return when (locale.language) {
            Locale.ENGLISH.language -> "Permissions"
            "ru" -> "Разрешения"
            Locale.FRENCH.language -> "Autorisations"
            Locale.GERMAN.language -> "Berechtigungen"
            // Locale.CHINA.language is "zh", so Chinese in any region or script gets this entry.
            Locale.CHINA.language -> "权限"
            "bn" -> "অনুমতিগুলি"
            "el" -> "Άδειες"
            "gu" -> "પરવાનગીઓ"
            "ro" -> "Permisiuni"
            "nl" -> "Machtigingen"
            "pl" -> "Uprawnienia"
            "ko" -> "권한"
            "tr" -> "İzinler"
            "vi" -> "Quyền"
            "ar" -> "الأذونات"
            "sv" -> "Behörigheter"
            "cs" -> "Oprávnění"
            "da" -> "Tilladelser"
            "fi" -> "Käyttöluvat"
            "hi" -> "अनुमतियां"
            "hr" -> "Dozvole"
            "it" -> "Autorizzazioni"
            "lt" -> "Leidimai"
            "pt" -> "Permissões"
            "sr" -> "Дозволе"
            "es" -> "Permisos"
            "uk" -> "Дозволи"
            "zu" -> "Izimvume"
            "af" -> "Toestemmings"
            "sw" -> "Ruhusa"
            "th" -> "การอนุญาต"
            "ca" -> "Permisos"
            "nb" -> "Tillatelser"
            "sl" -> "Dovoljenja"
            "ur" -> "اجازتیں"
            "hu" -> "Engedélyek"
            "ms" -> "Kebenaran"
            "ml" -> "അനുമതികൾ"
            "in" -> "Izin"
            "iw" -> "הרשאות"
            "az" -> "İcazələr"
            "et" -> "Load"
            "eu" -> "Baimenak"
            "fa" -> "مجوزها"
            "gl" -> "Permisos"
            "ky" -> "Уруксаттар"
            "mk" -> "Дозволи"
            "mr" -> "परवानग्या"
            "ne" -> "अनुमतिहरू"
            "si" -> "අවසර"
            "sk" -> "Povolenia"
            "kk" -> "Рұқсаттар"
            "bg" -> "Разрешения"
            "lv" -> "Atļaujas"
            "ka" -> "ნებართვები"
            "bs" -> "Odobrenja"
            "sq" -> "Lejet"
            "ta" -> "அனுமதிகள்"
            "te" -> "అనుమతులు"
            "is" -> "Heimildir"
            "mn" -> "Зөвшөөрөл"
            "ja" -> "権限"
            "uz" -> "Ruxsatlar"
            "pa" -> "\u0a07\u0a1c\u0a3e\u0a1c\u0a3c\u0a24\u0a3e\u0a02"
            "kn" -> "ಅನುಮತಿಗಳು"
            "hy" -> "Թույլտվություններ"
            "am" -> "ፍቃዶች"
            "be" -> "Дазволы"
            "lo" -> "ການອະນຸຍາດ"
            "km" -> "ការអនុញ្ញាត"
            "tl" -> "Mga Pahintulot"
            "my" -> "\u1001\u103d\u1004\u1037\u103a\u1015\u103c\u102f\u1001\u103b\u1000\u103a\u1019\u103b\u102c\u1038"
            else -> "Permissions"
        }
    }


}
