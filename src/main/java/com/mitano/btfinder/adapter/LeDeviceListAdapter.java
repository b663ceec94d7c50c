/*
 * Backs a list view of scanned Bluetooth LE devices: addDevice appends entries to an in-memory
 * list, getView binds each entry's name, address and signal icon, and clear empties the list. None
 * of these methods calls notifyDataSetChanged, so callers must do it after adding or clearing.
 */
package com.mitano.btfinder.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.ble.BleDevice;
import com.mitano.btfinder.util.LogUtil;

import java.util.ArrayList;

public class LeDeviceListAdapter extends BaseAdapter {

	private static final String TAG = LeDeviceListAdapter.class.getName()+"tiger";
	private ArrayList<BleDevice> mLeDevices;
	private LayoutInflater mInflator;

	public LeDeviceListAdapter(Activity activity) {
		super();

		mLeDevices = new ArrayList<>();
		this.mInflator = activity.getLayoutInflater();
	}

	/**
	 * @param bleDevice
	 *            带蓝牙设备对象
	 * @return 检测成功成功，返回true，否则返回false
	 */
	public boolean addDevice(BleDevice bleDevice) {
		// Rejects the device when an equal object is already listed, and also when any entry has
		// the same hardware address, so a new BleDevice object for a listed device is not added
		// twice.
		if (!mLeDevices.contains(bleDevice)) {
			int size = mLeDevices.size();

			for (int i = 0; i < size; i++) {
				BleDevice leDevice = mLeDevices.get(i);
				if (leDevice.getDevice().getAddress().equals(bleDevice.getDevice().getAddress())) {
					LogUtil.i(TAG, "=====>列表中包含设备");
					return false;
				}
			}

			mLeDevices.add(bleDevice);
			return true;
		}
		return false;
	}


    /**
     * Only the contains check applies here, so a BleDevice whose address is already listed is
     * still appended; flag is not read.
     */
    public boolean addDevice(BleDevice bleDevice, boolean flag) {
        if (!mLeDevices.contains(bleDevice)) {
            int size = mLeDevices.size();

            for (int i = 0; i < size; i++) {
                BleDevice leDevice = mLeDevices.get(i);
            }

            mLeDevices.add(bleDevice);
            return true;
        }
        return false;
    }

	public BleDevice getDevice(int position) {
		return mLeDevices.get(position);
	}

	public void clear() {
		mLeDevices.clear();
	}

	@Override
	public int getCount() {
		return mLeDevices.size();
	}

	@Override
	public Object getItem(int i) {
		return mLeDevices.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position serves as the id.
		return i;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;

		// Reuses a recycled row and its holder instead of inflating and looking up the views
		// again.
		if (view == null) {
			view = mInflator.inflate(R.layout.item_dev_list, null);
			viewHolder = new ViewHolder();

			viewHolder.deviceName = (TextView) view.findViewById(R.id.tv_device_name);
			viewHolder.signalIcon = (ImageView) view.findViewById(R.id.iv_signal_value);
			viewHolder.deviceAddress = (TextView) view.findViewById(R.id.tv_device_addr);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		BleDevice bleDevice = mLeDevices.get(i);
		final String deviceName = bleDevice.getDevice().getName();
		String deviceadd = bleDevice.getDevice().getAddress();

		// A null or empty name falls back to a placeholder label.
		if (deviceName != null && deviceName.length() > 0) {
			viewHolder.deviceName.setText(deviceName);
		} else {
			viewHolder.deviceName.setText("unknown_device");
		}

		viewHolder.deviceAddress.setText(deviceadd);
		int rssi = bleDevice.getRssi();
		viewHolder.signalIcon.setBackgroundResource(signalLevel(rssi));
		return view;
	}

	class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
		ImageView signalIcon;
	}

	/**
	 * Maps RSSI to an icon by its magnitude: 13..36 gives img_signal_5, then bands of 23 step down
	 * to img_signal_1 at 106..128. For example, rssi -50 gives abs 50, which lies in 37..59 and
	 * yields img_signal_4. Magnitudes above 128 or below 13, including any positive RSSI, give
	 * img_signal_0.
	 */
	public int signalLevel(int rssi){
		int abs = -rssi;
		if (13 <= abs && abs <= 36) {
			return R.mipmap.img_signal_5;
		}else if(36 < abs && abs <= 59){
			return R.mipmap.img_signal_4;
		}else if(59 < abs && abs <= 82){
			return R.mipmap.img_signal_3;
		}else if(82 < abs && abs <= 105){
			return R.mipmap.img_signal_2;
		}else if(105 < abs && abs <= 128){
			return R.mipmap.img_signal_1;
		}else if(abs > 128){
			return R.mipmap.img_signal_0;
		}
		return R.mipmap.img_signal_0;
	}
}
