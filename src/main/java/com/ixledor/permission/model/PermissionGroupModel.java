/*
 * Immutable value holder for one permission group as shown for a package: package name, numeric
 * id, label, icon, description and grant state. Equality, hashing and the text form are built from
 * all six fields, so two instances stand in for each other as map keys or list entries only when
 * every field matches.
 */
package com.ixledor.permission.model;

import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionGroupModel {
    private String pkg;
    private int id;
    private String label;
    private Drawable icon;
    private String description;
    private boolean granted;

    /**
     * The four object arguments are checked for null here, so every instance holds non-null pkg,
     * label, icon and description; hashCode relies on this and calls their hashCode without null
     * tests.
     */
    public PermissionGroupModel(String pkg, int id, String label, Drawable icon, String description, boolean granted) {
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(icon, "icon");
        Intrinsics.checkNotNullParameter(description, "description");
        this.pkg = pkg;
        this.id = id;
        this.label = label;
        this.icon = icon;
        this.description = description;
        this.granted = granted;
    }

    public final String getDescription() {
        return description;
    }

    public final boolean getGranted() {
        return granted;
    }

    public final int getId() {
        return id;
    }

    public final String getLabel() {
        return label;
    }

    public final String getPkg() {
        return pkg;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof PermissionGroupModel)) {
            return false;
        }

        PermissionGroupModel that = (PermissionGroupModel) other;

        // Fields are compared in declaration order and the first mismatch returns false; the icon
        // is compared through its own equals, so the result depends on how the Drawable class
        // defines equality.
        if (!Intrinsics.areEqual(this.pkg, that.pkg)) {
            return false;
        }

        if (this.id != that.id) {
            return false;
        }

        if (!Intrinsics.areEqual(this.label, that.label)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.icon, that.icon)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.description, that.description)) {
            return false;
        }

        return this.granted == that.granted;
    }

    @Override
    public int hashCode() {
        int result = 0;

        // Starting from 0 means the first step yields pkg's hash itself; each later step
        // multiplies by 31 and adds the next field, with int overflow wrapping silently. Granted
        // true adds 1 at the end and false adds 0.
        result = 31 * result + this.pkg.hashCode();
        result = 31 * result + this.id;
        result = 31 * result + this.label.hashCode();
        result = 31 * result + this.icon.hashCode();
        result = 31 * result + this.description.hashCode();
        result = 31 * result + (this.granted ? 1 : 0);

        return result;
    }

    @Override
    public String toString() {
        return "PermissionGroupModel(pkg=" + this.pkg
                                          + ", id=" + this.id
                                          + ", label=" + this.label
                                          + ", icon=" + this.icon
                                          + ", description=" + this.description
                                          + ", granted=" + this.granted
                                          + ")";
    }
}
