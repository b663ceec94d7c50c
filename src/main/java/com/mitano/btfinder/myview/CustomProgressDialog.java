/*
 * Shows and dismisses one spinner progress dialog through static methods that share a single
 * field. Showing replaces the stored reference without closing an earlier dialog. Closing cancels
 * the dialog only while it is visible, then clears the field, so repeated closes do nothing.
 */
package com.mitano.btfinder.myview;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog {

    private static ProgressDialog mVProgressDialog;

    public static void showProgressDialog(final Context context, String message) {
        mVProgressDialog = new ProgressDialog(context);
        mVProgressDialog.setMessage(message);
        mVProgressDialog
                .setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mVProgressDialog.show();
    }

    public static void closeProgressDialog() {
        if (null != mVProgressDialog && mVProgressDialog.isShowing()) {
            mVProgressDialog.cancel();
        }
        mVProgressDialog = null;

    }

}
