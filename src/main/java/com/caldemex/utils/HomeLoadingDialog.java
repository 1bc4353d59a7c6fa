package com.caldemex.utils;

import android.content.Context;

/**
 * The loading dialog of the home screen.
 */
public class HomeLoadingDialog extends LoadingDialog {

    public HomeLoadingDialog(Context context) {
        super(context);
    }
}
