/*
 * Turns RatingBar changes into one static call, PermissionActivity.invokeRatingSelected. The
 * activity, a b_2 value and seven views are captured at construction and passed on unchanged with
 * each change, so the activity's handler gets the views without looking them up again. The nine
 * stored values come first in the call, followed by the three callback arguments.
 */
package com.ixledor.permission;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.b_2;

public final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    public final PermissionActivity activity;
    public final b_2 dialog;
    public final TextView titleView;
    public final EditText inputView;
    public final LinearLayout topLayout;
    public final LinearLayout bottomLayout;
    public final TextView scoreLabel;
    public final TextView hintView;
    public final RatingBar ratingBar;

    /**
     * Nothing is checked for null; each value is stored as given and forwarded as is.
     */
    public RatingChangeListener(PermissionActivity activity,
                         b_2 dialog,
                         TextView titleView,
                         EditText inputView,
                         LinearLayout topLayout,
                         LinearLayout bottomLayout,
                         TextView scoreLabel,
                         TextView hintView,
                         RatingBar ratingBar) {
        this.activity = activity;
        this.dialog = dialog;
        this.titleView = titleView;
        this.inputView = inputView;
        this.topLayout = topLayout;
        this.bottomLayout = bottomLayout;
        this.scoreLabel = scoreLabel;
        this.hintView = hintView;
        this.ratingBar = ratingBar;
    }

    @Override
    public final void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
        // v is the new rating and b the from-user flag from RatingBar's callback; both are
        // forwarded after the callback's RatingBar and the stored fields.
        PermissionActivity.invokeRatingSelected(
                this.activity,
                this.dialog,
                this.titleView,
                this.inputView,
                this.topLayout,
                this.bottomLayout,
                this.scoreLabel,
                this.hintView,
                this.ratingBar,
                ratingBar,
                v,
                b);
    }
}
