/*
 * Lets the user pick a Bluetooth device from a scanner dialog, then starts DfuService for it. The
 * file path, file type, init file path, name override and keep-bond flag come in as extras of the
 * launching intent. onDeviceSelected copies them into the service intent along with the chosen
 * device's address. Both cancelling the dialog and starting the service finish the activity.
 */
package com.lantetix.dfu;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.mitano.btfinder.R;
import com.lantetix.dfu.scanner.ScannerFragment;

public class DfuInitiatorActivity extends ActionBarActivity implements ScannerFragment.OnDeviceSelectedListener
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The file path extra is the one value that must be present, so the activity is finished
		// without it.
		if (!getIntent().hasExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH"))
		{
			finish();
		}

		// The dialog is shown only on first creation, so it is not added a second time when the
		// activity is recreated.
		if (savedInstanceState == null)
		{
			// If we are starting this activity the first time scan for devices
			final ScannerFragment dialog = ScannerFragment.getInstance(null); // let's not filter devices by UUID
			dialog.show(getSupportFragmentManager(), null);
		}
	}

	@Override
	public void onDeviceSelected(final BluetoothDevice device, final String name)
	{
		final Intent in = getIntent();
		final String overwrittenDeviceName = in.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME");
		final String path = in.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH");
		final String initFilePath = in.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH");
		final String deviceAddress = device.getAddress();
		// The name from the intent wins over the scanned one. For example, with no override and a
		// null scanned name, the not_available string is used.
		final String deviceName = overwrittenDeviceName != null ? overwrittenDeviceName : name != null ? name : getString(R.string.not_available);
		// When absent, the file type defaults to 0 and keep-bond defaults to false.
		final int fileType = in.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 0);
		final boolean keepBond = in.getBooleanExtra("no.nordicsemi.android.dfu.extra.EXTRA_KEEP_BOND", false);

		final Intent service = new Intent(this, DfuService.class);
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", deviceAddress);
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", deviceName);
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", fileType);
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", path);
		// The init file path is forwarded only when the caller supplied it.
		if (in.hasExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH"))
			service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH", initFilePath);
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_KEEP_BOND", keepBond);
		startService(service);

		finish();
	}

	@Override
	public void onDialogCanceled()
	{
		finish();
	}
}
