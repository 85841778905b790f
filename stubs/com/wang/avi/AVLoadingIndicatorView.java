/*
 * Stand-in for the AVLoadingIndicatorView library (not served): an indeterminate progress spinner.
 */
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public void show() {
        // Shows at once in this stub; the library waits a short delay first.
        setVisibility(View.VISIBLE);
    }
}
