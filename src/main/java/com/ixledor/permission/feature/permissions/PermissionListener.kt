/*
 * Callback through which a permission row asks its host for access.
 */
package com.ixledor.permission.feature.permissions

interface PermissionListener {

    fun askGrantPermission()
}
