package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** Stand-in for SpinKit's loading view (not served here): the platform's spinning progress bar. */
public class SpinKitView extends ProgressBar {
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
