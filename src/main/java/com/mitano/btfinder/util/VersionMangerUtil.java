/*
 * Reads this app's version name and version code from the package manager and returns them
 * together as a two-element string array.
 */
package com.mitano.btfinder.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * @ClassName: VersionMangerUtil
 * @Description: 获取版本号的工具类
 */
public class VersionMangerUtil {

    // 获取应用的版本名以及版本号，0代表版本名，1代表版本号
    public static String[] getVsrsionName(Context mContext)
            throws Exception {
        String[] version = new String[2];
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            version[0] = pi.versionName;
            // The int versionCode becomes text by concatenation, so 12 becomes "12".
            version[1] = pi.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure the stack trace is only printed, both slots stay null, and callers
            // must check them.
            e.printStackTrace();
        }
        return version;
    }


}
