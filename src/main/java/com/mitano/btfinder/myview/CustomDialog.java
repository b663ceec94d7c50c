/*
 * Builds bottom-anchored dialogs styled with tipsDialog_style, either from a layout resource id or
 * from a ready View. Each dialog closes when touched outside and takes a caller-given window
 * width. Both factories store the newest dialog in a shared static field, replacing the previous
 * reference on each call.
 */
package com.mitano.btfinder.myview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.mitano.btfinder.R;

public class CustomDialog extends Dialog {

    /**
     * Static, so each themed construction overwrites the inflater for every instance.
     */
    private static LayoutInflater inflater;

    private Context context = null;

    private static CustomDialog tipsDialog = null;

    public CustomDialog(Context context) {
        super(context);
        this.context = context;
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
        inflater = LayoutInflater.from(context);
    }


    public static CustomDialog creatTipsDialog(Context context,
                                               int layout, int width) {

        tipsDialog = new CustomDialog(context, R.style.tipsDialog_style);
        tipsDialog.setContentView(layout);
        tipsDialog.getWindow().setGravity(Gravity.BOTTOM);
        tipsDialog.setCanceledOnTouchOutside(true);

        // The returned attributes object is changed in place to set the width; no setAttributes
        // call follows.
        WindowManager.LayoutParams lay = tipsDialog.getWindow()
                .getAttributes();
        lay.width = width;
        return tipsDialog;
    }


    public static CustomDialog creatDialog(final Context context,
                                               final View view,
                                               final int width) {
        tipsDialog = new CustomDialog(context, R.style.tipsDialog_style);
        tipsDialog.setContentView(view);
        tipsDialog.getWindow().setGravity(Gravity.BOTTOM);
        tipsDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lay = tipsDialog.getWindow().getAttributes();
        lay.width = width;
        return tipsDialog;
    }


}
