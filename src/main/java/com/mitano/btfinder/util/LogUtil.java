/*
 * Passes tag and message unchanged to Log.i or Log.e. OrmLiteDao uses it to report the SQL errors
 * it swallows.
 */
package com.mitano.btfinder.util;

import android.util.Log;

import com.mitano.btfinder.BuildConfig;

/**
 * 日志工具类, 只在 BuildConfig.DEBUG 时输出
 */
public class LogUtil {

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}
}
