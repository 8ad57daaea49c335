/*
 * Pairs a destination tag with an optional argument Bundle; equality and hashing use both fields,
 * and a null bundle hashes as 0.
 */
package com.ixledor.permission.models;

import android.os.Bundle;

import f.j.c.h;

/**
 * Data class representing the tag and the target bundle.
 *
 * @property tag Tag of the destination.
 * @property bundle Arguments for the destination.
 */
public final class AppBundle {
    private String tag;
    private Bundle bundle;

    public AppBundle(String tag, Bundle bundle) {
        h.e(tag, "tag");
        this.tag = tag;
        this.bundle = bundle;
    }

    public final Bundle getBundle() {
        return bundle;
    }

    public final String getTag() {
        return tag;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof AppBundle)) {
            return false;
        }

        AppBundle that = (AppBundle) other;

        if (!h.a(this.tag, that.tag)) {
            return false;
        }

        if (!h.a(this.bundle, that.bundle)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;

        result = 31 * result + tag.hashCode();
        // Unlike tag, bundle may be null and then contributes 0. For a tag with hash T and no
        // bundle the result is 31 times T, because the first step gives T and the second
        // multiplies it by 31 and adds 0.
        result = 31 * result + (bundle == null ? 0 : bundle.hashCode());

        return result;
    }

    @Override
    public String toString() {
        return "AppBundle(tag=" + this.tag
                              + ", bundle=" + this.bundle
                              + ")";
    }
}
