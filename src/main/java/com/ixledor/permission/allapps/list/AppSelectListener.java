/*
 * Callback through which a list hands over the package name of a tapped row.
 */
package com.ixledor.permission.allapps.list;

public interface AppSelectListener {
    void onAppSelected(String pkg);
}
