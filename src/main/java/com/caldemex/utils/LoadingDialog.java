/*
 * Wraps one Dialog whose only content is a ProgressBar; the constructor creates it, and that same
 * instance is reused for every show and dismiss.
 */
package com.caldemex.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A modal progress dialog. Showing or dismissing it twice is harmless.
 */
public class LoadingDialog {

    Dialog dialog;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        // Because it is not cancelable, neither the back key nor a tap outside closes it; only
        // dismiss() does.
        dialog.setCancelable(false);
    }

    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
