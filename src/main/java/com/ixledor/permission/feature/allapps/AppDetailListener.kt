package com.ixledor.permission.feature.allapps

// For use interface listener in Adapters.
interface AppDetailListener {
    /**
     * Lets the adapter ask the host fragment for the permission without keeping a reference to the
     * fragment.
     */
    fun askGrantPermission()
}
