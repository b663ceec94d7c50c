package com.lantetix.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Only the notification target is set here; DfuBaseService runs the upload.
 */
public class DfuService extends DfuBaseService
{
	@Override
	protected Class<? extends Activity> getNotificationTarget()
	{
		/*
		 * The NotificationActivity is returned instead of the DfuActivity; it forwards the extras to the DfuActivity and finishes itself.
		 */
		return NotificationActivity.class;
	}
}
