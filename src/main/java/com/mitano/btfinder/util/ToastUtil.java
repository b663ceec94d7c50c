/*
 * Shows short toasts centered on the screen. The warning variant is a custom view with a warning
 * image beside the text, and the plain variant is the platform's standard text toast. Each
 * overload pair differs only in taking the text directly or as a string resource id resolved
 * through the Context.
 */
package com.mitano.btfinder.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.btfinder.R;

public class ToastUtil {
    public static void showWarnToast(Context context, String msg) {
        //加载Toast布局
        LayoutInflater inflater = LayoutInflater.from(context);
        // The view is inflated with a null parent, so the root layout params from the XML are not
        // applied before the view is handed to the toast.
        View layout = inflater.inflate(R.layout.toast_custom, null);
        //初始化布局控件
        TextView textView = (TextView) layout.findViewById(R.id.tv_toast_text);
        ImageView imageView = (ImageView) layout.findViewById(R.id.iv_toast_image);
        //为控件设置属性
        imageView.setBackgroundResource(R.mipmap.img_toast_warn);
        textView.setText(msg);
        //Toast的初始化
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showWarnToast(Context context, int id) {
        //加载Toast布局
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.toast_custom, null);
        //初始化布局控件
        TextView textView = (TextView) layout.findViewById(R.id.tv_toast_text);
        ImageView imageView = (ImageView) layout.findViewById(R.id.iv_toast_image);
        //为控件设置属性
        imageView.setBackgroundResource(R.mipmap.img_toast_warn);
        // An id that is not a string resource throws Resources.NotFoundException here, before any
        // toast is built.
        String msg = context.getString(id);
        textView.setText(msg);
        //Toast的初始化
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToast(Context context, String text) {
        // The platform's standard toast view is kept, and only its gravity is changed to center.
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToast(Context context, int id) {
        String text = context.getString(id);
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


}
