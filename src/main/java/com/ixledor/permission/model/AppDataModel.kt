package com.ixledor.permission.model

import java.util.ArrayList

/**
 * Groups an app list with nested lists of AppModel entries and a package name string.
 */
data class AppDataModel(
    var listApps: ArrayList<AllAppModel>,
    var listPermissions: ArrayList<ArrayList<AppModel>>,
    var toPkg: String
)
