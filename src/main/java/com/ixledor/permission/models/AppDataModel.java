/*
 * Mutable container for one result set: a list of apps, a list that holds lists of AppModel
 * entries, and a target package name. All three fields can be replaced through setters, and
 * equality, hashing and the text form read whatever lists and string are held at the time of the
 * call.
 */
package com.ixledor.permission.models;

import f.j.c.h;

import java.util.ArrayList;

public final class AppDataModel {
    private ArrayList<AllAppModel> listApps;
    private ArrayList<ArrayList<AppModel>> listPermissions;
    private String toPkg;

    public AppDataModel(ArrayList<AllAppModel> listApps, ArrayList<ArrayList<AppModel>> listPermissions, String toPkg) {
        h.e(listApps, "listApps");
        h.e(listPermissions, "listPermissions");
        h.e(toPkg, "toPkg");
        this.listApps = listApps;
        this.listPermissions = listPermissions;
        this.toPkg = toPkg;
    }

    public final ArrayList<AllAppModel> getListApps() {
        return listApps;
    }

    public final ArrayList<ArrayList<AppModel>> getListPermissions() {
        return listPermissions;
    }

    public final String getToPkg() {
        return toPkg;
    }

    /**
     * Replaces the list reference itself; the previous list is neither copied nor cleared, so
     * callers still holding it keep the old contents and see none of the later changes made to the
     * new one.
     */
    public final void setListApps(ArrayList<AllAppModel> arrayList) {
        h.e(arrayList, "<set-?>");
        this.listApps = arrayList;
    }

    public final void setListPermissions(ArrayList<ArrayList<AppModel>> arrayList) {
        h.e(arrayList, "<set-?>");
        this.listPermissions = arrayList;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof AppDataModel)) {
            return false;
        }

        AppDataModel that = (AppDataModel) other;

        if (!h.a(this.listApps, that.listApps)) {
            return false;
        }

        if (!h.a(this.listPermissions, that.listPermissions)) {
            return false;
        }

        if (!h.a(this.toPkg, that.toPkg)) {
            return false;
        }

        return true;
    }

    public final void setToPkg(String str) {
        h.e(str, "<set-?>");
        this.toPkg = str;
    }

    @Override
    public int hashCode() {
        int result = 0;

        // An ArrayList hash depends on every element, so adding or removing items after this model
        // is stored in a hash-based collection changes its hash and can leave it unfindable there.
        result = 31 * result + listApps.hashCode();
        result = 31 * result + listPermissions.hashCode();
        result = 31 * result + toPkg.hashCode();

        return result;
    }

    @Override
    public String toString() {
        return "AppDataModel(listApps=" + this.listApps
                                      + ", listPermissions=" + this.listPermissions
                                      + ", toPkg=" + this.toPkg
                                      + ")";
    }
}
