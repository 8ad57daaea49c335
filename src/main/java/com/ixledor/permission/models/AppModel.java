/*
 * Value holder for one package's entry inside a permission group, carrying its name, optional
 * icon, system flag, group index and grant state; equality, hashing and the text form cover all
 * six fields.
 */
package com.ixledor.permission.models;

import android.graphics.drawable.Drawable;

import f.j.c.h;

/**
 * Data class representing basic information about a package within a permission group.
 *
 * @property packageId Package name.
 * @property name Display name of the application.
 * @property icon Icon for the application.
 * @property isSystem Whether the package is a system app.
 * @property group Index of permission group.
 * @property perGranted Is this permission granted?
 */
public final class AppModel {
    private String packageId;
    private String name;
    private Drawable icon;
    private boolean isSystem;
    private int group;
    private boolean perGranted;

    /**
     * Only packageId and name go through the h.e checks; icon may be null and the remaining values
     * are stored unchanged.
     */
    public AppModel(String packageId, String name, Drawable icon, boolean isSystem, int group, boolean perGranted) {
        h.e(packageId, "packageId");
        h.e(name, "name");
        this.packageId = packageId;
        this.name = name;
        this.icon = icon;
        this.isSystem = isSystem;
        this.group = group;
        this.perGranted = perGranted;

    }

    public final int getGroup() {
        return group;
    }

    public final Drawable getIcon() {
        return icon;
    }

    public final String getName() {
        return name;
    }

    public final String getPackageId() {
        return packageId;
    }

    /**
     * There is no setter, so a change in grant state is recorded by building a new AppModel.
     */
    public final boolean isPerGranted() {
        return perGranted;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof AppModel)) {
            return false;
        }

        AppModel that = (AppModel) other;

        if (!h.a(this.packageId, that.packageId)) {
            return false;
        }

        if (!h.a(this.name, that.name)) {
            return false;
        }

        if (!h.a(this.icon, that.icon)) {
            return false;
        }

        if (this.isSystem != that.isSystem) {
            return false;
        }

        if (this.group != that.group) {
            return false;
        }

        return this.perGranted == that.perGranted;
    }

    @Override
    public int hashCode() {
        int result = 0;

        result = 31 * result + packageId.hashCode();
        result = 31 * result + name.hashCode();
        // A null icon adds 0 instead of calling hashCode.
        result = 31 * result + (icon == null ? 0 : icon.hashCode());
        result = 31 * result + (isSystem ? 1 : 0);
        // group is added as its raw int, so two models that differ only in group 2 versus 3 have
        // hashes exactly 31 apart: the last step multiplies by 31 and adds the same perGranted bit
        // to both.
        result = 31 * result + group;
        result = 31 * result + (perGranted ? 1 : 0);

        return result;
    }

    @Override
    public String toString() {
        // The text form labels the grant flag per_granted rather than perGranted, so searches
        // through logged output should use that spelling.
        return "AppModel(packageId=" + this.packageId
                                         + ", name=" + this.name
                                         + ", icon=" + this.icon
                                         + ", isSystem=" + this.isSystem
                                         + ", group=" + this.group
                                         + ", per_granted=" + this.perGranted
                                         + ")";
    }
}
