package com.ixledor.permission.util

/**
 * Screen tags and the ten dangerous permission groups, taken from PermissionConstants. Tags of the
 * bottom navigation's tabs contain "ROOT".
 */
object Constant {
    val ALL_APPS_TAG: String = PermissionConstants.instance.allAppsTagRoot
    val PERMISSIONS_TAG: String = PermissionConstants.instance.permissionsTagRoot
    val SPECIAL_ACCESS_TAG: String = PermissionConstants.instance.protectedTagRoot
    val SETTINGS_TAG: String = PermissionConstants.instance.settingsTagRoot
    val APP_DETAIL_TAG: String = PermissionConstants.instance.appDetailTag
    val ABOUT_TAG: String = PermissionConstants.instance.aboutTag

    /** Group names; an index into this list is a group's index everywhere. */
    val DANGEROUS_PERMISSIONS_GROUP: ArrayList<String> = PermissionConstants.instance.permissionGroups
    val DANGEROUS_PERMISSIONS_GROUP_ICON: ArrayList<Int> = PermissionConstants.instance.groupIcons
}
