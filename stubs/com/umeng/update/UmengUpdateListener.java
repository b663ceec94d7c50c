/*
 * The stub agent sends only status 1 or 2 here, always with a null response.
 */
package com.umeng.update;

/** Stand-in for Umeng's update check callback (see UmengUpdateAgent). */
public interface UmengUpdateListener {
	void onUpdateReturned(int status, UpdateResponse response);
}
