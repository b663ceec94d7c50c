/*
 * Keeps one process-wide list of open activities, so code can close one activity, all activities
 * of one class, or all of them. Every method synchronizes on the single instance, and the list
 * holds each activity at most once.
 */
package com.mitano.btfinder;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理打开的 Activity, 用于关闭单个或全部界面
 */
public class BTActivitysManager {

	private static BTActivitysManager instance;

	private final List<Activity> activityStack = new ArrayList<Activity>();

	private BTActivitysManager() {
	}

	public static synchronized BTActivitysManager getInstance() {
		if (instance == null) {
			instance = new BTActivitysManager();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		// A second add is ignored, so a single removal always takes the activity out of the list.
		if (!activityStack.contains(activity)) {
			activityStack.add(activity);
		}
	}

	/**
	 * 移出并关闭该 Activity
	 */
	public synchronized void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			// Skipped when the activity is already finishing, so BaseActivity.onDestroy can call
			// this without finishing it twice.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 关闭该类的所有 Activity
	 */
	public synchronized void finishActivity(Class<?> cls) {
		// Iterates over a copy because finishActivity removes entries from activityStack. Only
		// exact class equality matches, so subclasses of cls are left open.
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (activity.getClass().equals(cls)) {
				finishActivity(activity);
			}
		}
	}

	public synchronized void finishAllActivity() {
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			finishActivity(activity);
		}
		activityStack.clear();
	}
}
