/*
 * Pairs a scanned BluetoothDevice with the RSSI it was seen at. Both values are fixed at
 * construction.
 */
package com.mitano.btfinder.ble;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的设备及其信号强度
 */
public class BleDevice
{
	private BluetoothDevice device;
	private int rssi;

	public BleDevice(BluetoothDevice device, int rssi)
	{
		this.device = device;
		this.rssi = rssi;
	}

	public BluetoothDevice getDevice()
	{
		return device;
	}

	public int getRssi()
	{
		return rssi;
	}
}
