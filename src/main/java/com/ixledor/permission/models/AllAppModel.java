/*
 * Value holder for one installed package in an app list, with name, optional icon, system flag and
 * two further flags; equality, hashing and the text form all cover the same six fields.
 */
package com.ixledor.permission.models;

import android.graphics.drawable.Drawable;

import f.j.c.h;

/**
 * Data class representing basic information about a package.
 *
 * @property packageId Package name.
 * @property name Display name of the application.
 * @property icon Icon for the application.
 * @property isSystem Whether the package is a system app.
 */
public final class AllAppModel {
    private String packageId;
    private String name;
    private Drawable icon;
    private boolean isSystem;
    private boolean hasPer;
    private boolean hasGranted;

    /**
     * Only packageId and name go through the h.e calls; icon is accepted as null, which is why
     * hashCode guards it.
     */
    public AllAppModel(String packageId, String name, Drawable icon, boolean isSystem, boolean hasPer, boolean hasGranted) {
        h.e(packageId, "packageId");
        h.e(name, "name");
        this.packageId = packageId;
        this.name = name;
        this.icon = icon;
        this.isSystem = isSystem;
        this.hasPer = hasPer;
        this.hasGranted = hasGranted;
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

    public final boolean isSystem() {
        return isSystem;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof AllAppModel)) {
            return false;
        }

        AllAppModel that = (AllAppModel) other;

        // Fields are tested in declaration order and the first mismatch returns false, so two
        // models are equal only if all six fields pass, including the two flags.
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

        if (this.hasPer != that.hasPer) {
            return false;
        }

        return this.hasGranted == that.hasGranted;
    }

    @Override
    public int hashCode() {
        int result = 0;

        result = 31 * result + packageId.hashCode();
        result = 31 * result + name.hashCode();
        // icon is the only field guarded for null, and a null icon adds 0. Each boolean then adds
        // 1 for true and 0 for false after the running value is multiplied by 31, so models
        // differing only in isSystem give hashes 961 apart, since two more multiplications by 31
        // follow that flag.
        result = 31 * result + (icon == null ? 0 : icon.hashCode());
        result = 31 * result + (isSystem ? 1 : 0);
        result = 31 * result + (hasPer ? 1 : 0);
        result = 31 * result + (hasGranted ? 1 : 0);

        return result;
    }

    @Override
    public String toString() {
        return "AllAppModel(packageId=" + this.packageId
                                            + ", name=" + this.name
                                            + ", icon=" + this.icon
                                            + ", isSystem=" + this.isSystem
                                            + ", hasPer=" + this.hasPer
                                            + ", hasGranted=" + this.hasGranted
                                            + ")";
    }
}
