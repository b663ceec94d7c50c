/*
 * Runs an LE scan for as long as the device dialog is open and adds a list row for each new device
 * that advertises. Two lists back the rows: mDevices holds the BluetoothDevice objects and
 * mAdapter holds the shown text. Both are appended in the same order, so a row's position indexes
 * its device. Scanning starts in onCreateDialog and stops on a tap or in onDestroyView. The host
 * activity must implement OnDeviceSelectedListener, because onAttach casts the context to it.
 */
package com.lantetix.dfu.scanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

import com.mitano.btfinder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scans for LE devices (only those with the given service UUID when one is given) and lists them.
 * A tap hands the device to the activity's OnDeviceSelectedListener; cancelling calls
 * onDialogCanceled.
 */
public class ScannerFragment extends DialogFragment
{
	private static final String PARAM_UUID = "param_uuid";

	private OnDeviceSelectedListener mListener;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Kept in the same order as mAdapter's rows; the tap handler relies on this to map a clicked
	 * position back to its device.
	 */
	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mAdapter;

	public interface OnDeviceSelectedListener
	{
		void onDeviceSelected(BluetoothDevice device, String name);

		void onDialogCanceled();
	}

	/**
	 * A null uuid leaves the argument out. onCreateDialog then reads null back and scans for every
	 * device.
	 */
	public static ScannerFragment getInstance(final UUID uuid)
	{
		final ScannerFragment fragment = new ScannerFragment();
		final Bundle args = new Bundle();
		if (uuid != null)
			args.putParcelable(PARAM_UUID, new ParcelUuid(uuid));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(final Context context)
	{
		super.onAttach(context);
		// Throws ClassCastException if the host activity does not implement the listener.
		mListener = (OnDeviceSelectedListener) context;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("选择设备")
				.setAdapter(mAdapter, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface d, final int which)
					{
						// The scan is stopped before the hand-off, so no rows are added after a
						// choice has been made.
						stopScan();
						final BluetoothDevice device = mDevices.get(which);
						mListener.onDeviceSelected(device, device.getName());
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface d, final int which)
					{
						// Uses cancel() rather than dismiss() so that onCancel runs and the
						// listener is told.
						d.cancel();
					}
				}).create();
		// The adapter is taken here, not in onAttach. Until it is set, stopScan skips the stop
		// call.
		mBluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		final ParcelUuid uuid = getArguments().getParcelable(PARAM_UUID);
		// With a UUID given, only devices advertising that service are reported.
		if (uuid != null)
			mBluetoothAdapter.startLeScan(new UUID[] { uuid.getUuid() }, mLeScanCallback);
		else
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		return dialog;
	}

	@Override
	public void onCancel(final DialogInterface dialog)
	{
		super.onCancel(dialog);
		mListener.onDialogCanceled();
	}

	@Override
	public void onDestroyView()
	{
		stopScan();
		super.onDestroyView();
	}

	/**
	 * Passes the same callback object that was given to startLeScan, which is how the scan to stop
	 * is identified.
	 */
	private void stopScan()
	{
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
		{
			// Results can arrive off the UI thread after the fragment has been detached; with no
			// activity there is nothing to post to.
			if (getActivity() == null)
				return;
			// Both lists change only on the UI thread, which keeps them in step with each other
			// and with the adapter's rows.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Each device is listed once, however often it advertises.
					if (mDevices.contains(device))
						return;
					mDevices.add(device);
					// Each row shows the name, or a fallback string when the device reports none,
					// with the address on the line below.
					mAdapter.add((device.getName() != null ? device.getName() : getString(R.string.not_available)) + "\n" + device.getAddress());
				}
			});
		}
	};
}
