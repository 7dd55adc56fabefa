/*
 * A dialog showing only a default-style ProgressBar at its natural size, themed by the
 * LoadingProgressDialog style resource.
 */
package com.obderen.traderflip.lib;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obderen.traderflip.R;

public class LoadingProgressDialog extends Dialog {
    public LoadingProgressDialog(Context context) {
        super(context, R.style.LoadingProgressDialog);
        // With cancel turned off, the back key and outside touches do not dismiss it, so its owner
        // must close it explicitly.
        setCancelable(false);
        ProgressBar progressBar = new ProgressBar(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addContentView(progressBar, layoutParams);
    }
}
