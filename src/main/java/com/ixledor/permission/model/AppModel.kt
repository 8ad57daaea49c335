/*
 * Describes one app entry with an optional icon, a group number and a permission-granted flag.
 */
package com.ixledor.permission.model

import android.graphics.drawable.Drawable

data class AppModel(
    var packageId: String,
    var name: String,
    var icon: Drawable?,
    var isSystem: Boolean,
    var group: Int,
    var per_granted: Boolean
)
