/*
 * Acts as DfuService's notification target. It copies all extras of its launching intent to
 * DfuActivity, starts DfuActivity and closes itself.
 */
package com.lantetix.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotificationActivity extends Activity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Intent newIntent = new Intent(this, DfuActivity.class);
		newIntent.putExtras(getIntent().getExtras()); // copy extras
		startActivity(newIntent);

		finish();
	}
}
