/*
 * Wraps the Android GATT client for several devices at once, keyed by MAC address. connect opens a
 * BluetoothGatt or reuses one held in mGatts. When the callback reports a connection, the device
 * joins mOnlineDevices and service discovery starts. Only after discovery has stored the services
 * can read, write and enableNotifications find a characteristic. Every callback result becomes a
 * package-limited broadcast carrying the address and, for characteristic events, the UUID and
 * value. The public static flags are shared with other classes, and the callback sets them.
 */
package com.mitano.btfinder.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.mitano.btfinder.model.OnlineBleDeviceInfo;
import com.mitano.btfinder.model.ServiceType;
import com.mitano.btfinder.util.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * BLE的GATT层：每个地址一个连接，已连接的设备及其服务放在在线列表里，
 * GATT回调以广播(com.ble.*)交给BleManager
 * 
 */
public class BleClass
{
	private final static String TAG = BleClass.class.getName() + "tiger";

	/** 通知开关描述符(Client Characteristic Configuration) */
	private static final UUID CLIENT_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Null when the system has no Bluetooth service; connect then refuses every address.
	 */
	public static BluetoothAdapter mAdapter;
	public static boolean connectedok = false;
	/** 重连之后链路上又有数据时为true，断开时为false */
	public static boolean rssiConnectOK = false;
	/** 断开提示之后为false，设备连上时恢复为true */
	public static boolean allowedShowMsg = true;
	public static boolean alloweddelHW = false;
	public static boolean connectnotreally = false;
	public static boolean haveNewVerison = false;

	private static BleClass mInstance;

	private Context mContext;

	/**
	 * Holds one BluetoothGatt per address. Entries stay after a remote disconnect so that connect
	 * can reuse them; only disconnect and resetBluetooth remove them.
	 */
	private Map<String, BluetoothGatt> mGatts = new ConcurrentHashMap<String, BluetoothGatt>();

	/**
	 * Holds the devices whose link is up. Copy-on-write lets lookups iterate while a callback adds
	 * or removes entries.
	 */
	private List<OnlineBleDeviceInfo> mOnlineDevices = new CopyOnWriteArrayList<OnlineBleDeviceInfo>();

	private BleClass(Context context)
	{
		mContext = context;
		resetBluetooth();
	}

	public static synchronized BleClass getInstance(Context context)
	{
		if (mInstance == null)
		{
			// The application context is held, so the singleton never keeps an activity alive.
			mInstance = new BleClass(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * 蓝牙开关变化之后：旧的GATT连接作废，重新取适配器
	 */
	public void resetBluetooth()
	{
		// Every old client is closed before the map is cleared. The online list is left alone
		// here; clearOnlineBleDevice clears it.
		for (BluetoothGatt gatt : mGatts.values())
		{
			gatt.close();
		}
		mGatts.clear();
		BluetoothManager bluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
	}

	public void clearOnlineBleDevice()
	{
		mOnlineDevices.clear();
	}

	public boolean isOnlineByAddress(String address)
	{
		return getOnlineDevice(address) != null;
	}

	/**
	 * Scans the list in order by exact, case-sensitive address string and returns the first match.
	 * Null means the device is not online.
	 */
	private OnlineBleDeviceInfo getOnlineDevice(String address)
	{
		for (OnlineBleDeviceInfo info : mOnlineDevices)
		{
			if (info.getAddress().equals(address))
				return info;
		}
		return null;
	}

	/**
	 * @return true 只是发出了连接请求，连接结果以广播通知
	 */
	public boolean connect(String address)
	{
		LogUtil.i(TAG, "++++++ connect address=" + address);
		// Refuses a missing adapter, a null address or a malformed one. For example, lower-case
		// hex fails checkBluetoothAddress, which requires upper case.
		if (mAdapter == null || address == null
				|| !BluetoothAdapter.checkBluetoothAddress(address))
			return false;
		// A device that is already online counts as success, and no new connection is started.
		if (isOnlineByAddress(address))
			return true;
		BluetoothGatt gatt = mGatts.get(address);
		// A client kept from an earlier session is reconnected rather than replaced, so one
		// address never has two clients in the map.
		if (gatt != null)
			return gatt.connect();
		BluetoothDevice device = mAdapter.getRemoteDevice(address);
		// With autoConnect false this is a direct attempt. The outcome arrives later in
		// onConnectionStateChange.
		gatt = device.connectGatt(mContext, false, mGattCallback);
		if (gatt == null)
			return false;
		mGatts.put(address, gatt);
		return true;
	}

	/**
	 * 主动断开：先移出在线列表，所以不发断开广播
	 */
	public void disconnect(String address)
	{
		LogUtil.i(TAG, "++++++ disconnect address=" + address);
		// remove(null) changes nothing when the device was not online, so this also works for a
		// connection still pending.
		mOnlineDevices.remove(getOnlineDevice(address));
		BluetoothGatt gatt = mGatts.remove(address);
		if (gatt != null)
		{
			gatt.disconnect();
			// The client has already left mGatts, so the next connect for this address builds a
			// new one.
			gatt.close();
		}
	}

	public void disconnectAll()
	{
		// Iterates the ConcurrentHashMap key set while disconnect removes keys from it; that
		// iterator tolerates the change.
		for (String address : mGatts.keySet())
		{
			disconnect(address);
		}
	}

	/**
	 * Calls BluetoothDevice.removeBond through reflection; any lookup or invocation failure is
	 * thrown to the caller. It needs a non-null mAdapter.
	 */
	public boolean removeBond(String address) throws Exception
	{
		BluetoothDevice device = mAdapter.getRemoteDevice(address);
		Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
		return (Boolean) removeBondMethod.invoke(device);
	}

	/**
	 * Walks the stored discovery result. It returns null when the device is offline, when services
	 * are not yet discovered, or when either UUID is absent. UUID.fromString throws on a malformed
	 * string.
	 */
	private BluetoothGattCharacteristic getCharacteristic(OnlineBleDeviceInfo info,
			String service, String characteristic)
	{
		if (info == null)
			return null;
		for (ServiceType serviceType : info.getBluetoothGattServices())
		{
			if (!serviceType.getService().getUuid().equals(UUID.fromString(service)))
				continue;
			for (BluetoothGattCharacteristic c : serviceType.getCharacteristics())
			{
				if (c.getUuid().equals(UUID.fromString(characteristic)))
					return c;
			}
		}
		return null;
	}

	public boolean write(String address, String service, String characteristic, byte[] value)
	{
		OnlineBleDeviceInfo info = getOnlineDevice(address);
		BluetoothGattCharacteristic c = getCharacteristic(info, service, characteristic);
		if (c == null)
			return false;
		c.setValue(value);
		// Returns only whether the write was started. Its outcome arrives later, as WRITE_SUCCESS
		// or as no broadcast at all.
		return info.getBluetoothGatt().writeCharacteristic(c);
	}

	public boolean read(String address, String service, String characteristic)
	{
		OnlineBleDeviceInfo info = getOnlineDevice(address);
		BluetoothGattCharacteristic c = getCharacteristic(info, service, characteristic);
		if (c == null)
			return false;
		// Returns only whether the read was started. The value arrives later in a READ_SUCCESS
		// broadcast.
		return info.getBluetoothGatt().readCharacteristic(c);
	}

	public boolean enableNotifications(String address, String service,
			String characteristic, boolean enable)
	{
		OnlineBleDeviceInfo info = getOnlineDevice(address);
		BluetoothGattCharacteristic c = getCharacteristic(info, service, characteristic);
		// Both steps are needed. The local flag routes incoming values to onCharacteristicChanged,
		// and the descriptor write asks the peripheral to send them.
		if (c == null || !info.getBluetoothGatt().setCharacteristicNotification(c, enable))
			return false;
		BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG);
		if (descriptor == null)
			return false;
		descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		// Success arrives as WRITE_DESCRIPTOR_SUCCESS, carrying the descriptor's characteristic.
		return info.getBluetoothGatt().writeDescriptor(descriptor);
	}

	/**
	 * BleManager的接收器不导出(API 33+)，所以广播限定本应用的包
	 */
	private void broadcast(String action, String address, BluetoothGattCharacteristic characteristic)
	{
		Intent intent = new Intent(action);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("address", address);
		// Connection and discovery broadcasts pass null and so carry only the address.
		if (characteristic != null)
		{
			// 链路上有数据往来
			rssiConnectOK = true;
			byte[] value = characteristic.getValue();
			StringBuilder hex = new StringBuilder();
			if (value != null)
			{
				// Writes two upper-case hex digits per byte, so {0x01, (byte) 0xAB} becomes
				// "01AB". A null value gives an empty string and a null byte-array extra.
				for (byte b : value)
					hex.append(String.format("%02X", b));
			}
			intent.putExtra("characteristic", characteristic.getUuid().toString());
			intent.putExtra("value", hex.toString());
			intent.putExtra("valueByteArray", value);
		}
		mContext.sendBroadcast(intent);
	}

	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			String address = gatt.getDevice().getAddress();
			LogUtil.i(TAG, "++++++ onConnectionStateChange address=" + address
					+ " status=" + status + " newState=" + newState);
			// The device is added only once, even if CONNECTED is reported again. Discovery starts
			// after the broadcast, so listeners learn of the link before any services are known.
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				if (!isOnlineByAddress(address))
					mOnlineDevices.add(new OnlineBleDeviceInfo(address, gatt));
				connectedok = true;
				allowedShowMsg = true;
				broadcast("com.ble.DEVICE_CONNECTED", address, null);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				rssiConnectOK = false;
				// Broadcasts only if the device was in the online list. A failed first attempt, or
				// a link ended through disconnect here, stays silent.
				if (mOnlineDevices.remove(getOnlineDevice(address)))
					broadcast("com.ble.DEVICE_DISCONNECTED", address, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			String address = gatt.getDevice().getAddress();
			OnlineBleDeviceInfo info = getOnlineDevice(address);
			// The result is dropped if discovery failed or the device went offline in the
			// meantime.
			if (status != BluetoothGatt.GATT_SUCCESS || info == null)
				return;
			List<ServiceType> list = new ArrayList<ServiceType>();
			for (BluetoothGattService service : gatt.getServices())
			{
				ServiceType serviceType = new ServiceType(service);
				for (BluetoothGattCharacteristic c : service.getCharacteristics())
					serviceType.addCharacteristics(c);
				list.add(serviceType);
			}
			// Each service is wrapped with its characteristics; from here on getCharacteristic can
			// find them.
			info.addServiceAll(list);
			broadcast("com.ble.SERVICES_DISCOVERED", address, null);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic)
		{
			broadcast("com.ble.NOTIICATION", gatt.getDevice().getAddress(), characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status)
		{
			// Failed reads, writes and descriptor writes send no broadcast, so a caller waiting
			// for a result hears nothing on failure.
			if (status == BluetoothGatt.GATT_SUCCESS)
				broadcast("com.ble.READ_SUCCESS", gatt.getDevice().getAddress(), characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
				broadcast("com.ble.WRITE_SUCCESS", gatt.getDevice().getAddress(), characteristic);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
				broadcast("com.ble.WRITE_DESCRIPTOR_SUCCESS", gatt.getDevice().getAddress(),
						descriptor.getCharacteristic());
		}
	};
}
