/*
 * Reads the ANDROID_ID value from Settings.Secure through the given context's ContentResolver.
 */
package com.mitano.btfinder.util;

import android.content.Context;
import android.provider.Settings;

public class WifiUtils {

	/**
	 * 获取手机唯一码 (ANDROID_ID)
	 */
	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
