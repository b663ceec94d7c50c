/*
 * Answers every update() with a queued main-thread status report instead of a server check, unlike
 * Umeng's agent; the static Wi-Fi flag and listener are shared by all callers.
 */
package com.umeng.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Umeng's app update service, which can't be had here. There is no update server
 * behind it, so a check never finds an update: update() reports, later on the main thread,
 * status 1 (no update), or status 2 (not on Wi-Fi) when only Wi-Fi is allowed and the device
 * isn't on Wi-Fi. Settings and the listener are read when the report is made, so those set right
 * after update() apply. With no update found there is no dialog or download to listen to.
 */
public class UmengUpdateAgent {

	/** Status codes as the callers' switch reads them. */
	public static final int STATUS_NO_UPDATE = 1;
	public static final int STATUS_NO_WIFI = 2;

	private static boolean updateOnlyWifi = true;
	private static UmengUpdateListener updateListener;

	public static void update(final Context context) {
		final Context app = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int status = updateOnlyWifi && !isWifi(app) ? STATUS_NO_WIFI : STATUS_NO_UPDATE;
				if (updateListener != null) {
					updateListener.onUpdateReturned(status, null);
				}
			}
		});
	}

	private static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	/** No update is ever found, so there is nothing to pop up. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setDownloadListener(UmengDownloadListener listener) {
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}
}
