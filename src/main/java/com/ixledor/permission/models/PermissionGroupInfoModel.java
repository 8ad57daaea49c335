/*
 * Immutable description of one permission group, holding a position index, a string id, a label,
 * an icon and a description. Equality, hashing and the text form use all five fields.
 */
package com.ixledor.permission.models;

import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionGroupInfoModel {
    private int index;
    private String id;
    private String label;
    private Drawable icon;
    private String description;

    /**
     * A null id, label, icon or description is rejected here, which lets hashCode call their
     * hashCode directly.
     */
    public PermissionGroupInfoModel(int index, String id, String label, Drawable icon, String description) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(icon, "icon");
        Intrinsics.checkNotNullParameter(description, "description");
        this.index = index;
        this.id = id;
        this.label = label;
        this.icon = icon;
        this.description = description;
    }

    public final String getDescription() {
        return description;
    }

    public final Drawable getIcon() {
        return icon;
    }

    public final int getIndex() {
        return index;
    }

    public final String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof PermissionGroupInfoModel)) {
            return false;
        }

        PermissionGroupInfoModel that = (PermissionGroupInfoModel) other;

        // The cheap int comparison runs first; the same id with a different index still counts as
        // a different model.
        if (this.index != that.index) {
            return false;
        }

        if (!Intrinsics.areEqual(this.id, that.id)) {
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

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;

        // With result starting at 0 the running value is just index before the id is folded in;
        // for index 0 the id's hash enters unchanged, and for index 1 it is offset by 31.
        result = 31 * result + this.index;
        result = 31 * result + this.id.hashCode();
        result = 31 * result + this.label.hashCode();
        result = 31 * result + this.icon.hashCode();
        result = 31 * result + this.description.hashCode();

        return result;
    }

    @Override
    public String toString() {
        return "PermissionGroupInfoModel(index=" + this.index
                                       + ", id=" + this.id
                                       + ", label=" + this.label
                                       + ", icon=" + this.icon
                                       + ", description=" + this.description
                                       + ")";
    }
}
