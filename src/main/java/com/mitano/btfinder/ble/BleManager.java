/*
 * Keeps one shared BleManager that sits between the app and BleClass, which does the actual GATT
 * work. Calls go out through connect, disconnect, notification-enable, read and write methods,
 * each keyed by a device address. Results come back as local broadcasts that the inner receiver
 * turns into calls on every registered OnBleManagerListener. When services are discovered, it
 * enables the RSSI, electricity, key and whitelist notifications in that order, spaced over time
 * with three Handlers. The instance is built lazily on first getInstance(); the constructor
 * registers the receiver, and it stays registered until unregisterReceiver() is called.
 */
package com.mitano.btfinder.ble;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mitano.btfinder.MyApplication;
import com.mitano.btfinder.server.ble.DeviceService;
import com.mitano.btfinder.util.LogUtil;
import com.mitano.btfinder.util.SharedPreferencesUtils;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * BLE连接管理类
 * 
 */
public class BleManager
{
	/**
	 * Log tag: the fully qualified class name with a fixed suffix appended.
	 */
	public final static String TAG = BleManager.class.getName()+"tiger";

	/**
	 * Obtained once in the constructor; the pass-through methods use it, while the
	 * notify/read/write helpers fetch BleClass.getInstance(application) again on each call.
	 */
	private BleClass mBleClass;

	/**
	 * Copy-on-write list: each dispatch loop iterates over a snapshot, so a listener can add or
	 * remove itself from inside a callback without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<OnBleManagerListener> mOnBleManagerListeners;

	private Application application = MyApplication.getInstance();

	/**
	 * Created as a field initializer, so it exists before the constructor registers it.
	 */
	private BleDeviceBroadcastReceiver mBroadcastReceiver = new BleDeviceBroadcastReceiver();

	/**
	 * Lazily created singleton; see getInstance().
	 */
	private static BleManager mInstance;
	
	public static  Boolean isbinded;

	/**
	 * Service UUID used by the key, RSSI, call and update commands; the elec pair below serves the
	 * electricity, battery and whitelist operations.
	 */
	public static final String SERVER_UUID = "0000fe20-0000-1000-8000-00805f9b34fb";
	public static final String ELEC_SERVER_UUID = "0000fe25-0000-1000-8000-00805f9b34fb";
	public static final String ELEC_CHARACTER_UUID = "0000fe26-0000-1000-8000-00805f9b34fb";

	private DeviceService deviceService;

	/**
	 * 注册BLE事件广播接收器
	 */
	private BleManager()
	{
		LogUtil.i(TAG, "++++++ BleManager()");
		// Action strings here must match, character for character, those the broadcasts are sent
		// with and those tested in BleDeviceBroadcastReceiver.onReceive, including the spelling
		// "NOTIICATION".
		IntentFilter intentFilter = new IntentFilter(
				"com.ble.DEVICE_CONNECTED");
		intentFilter.addAction("com.ble.DEVICE_CONNECTED_FAILED");
		intentFilter.addAction("com.ble.DEVICE_DISCONNECTED");
		intentFilter.addAction("com.ble.SERVICES_DISCOVERED");
		intentFilter.addAction("com.ble.NOTIICATION");
		intentFilter.addAction("com.ble.WRITE_SUCCESS");
		// 注册一个读取数据监听器
		intentFilter.addAction("com.ble.READ_SUCCESS");
		intentFilter.addAction("com.ble.WRITE_DESCRIPTOR_SUCCESS");
		// From API 33 (TIRAMISU) the receiver is registered as not exported, so only broadcasts
		// from inside this app reach it; older releases use the two-argument overload, which has
		// no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			application.registerReceiver(mBroadcastReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else
		{
			application.registerReceiver(mBroadcastReceiver, intentFilter);
		}
		// The listener list is only created after registration, so a broadcast delivered during
		// construction could find it null; the null checks in the dispatch methods cover that
		// case.
		mOnBleManagerListeners = new CopyOnWriteArrayList<OnBleManagerListener>();
		// The application context is passed so BleClass never holds an Activity.
		mBleClass = BleClass.getInstance(application.getApplicationContext());
	}

	/**
	 * Undoes the constructor's registration; calling it twice, or after the receiver is already
	 * gone, makes Context throw IllegalArgumentException.
	 */
	public void unregisterReceiver()
	{
		application.unregisterReceiver(mBroadcastReceiver);
	}

	public boolean isOnlineByAddress(String address)
	{
		boolean ret = mBleClass.isOnlineByAddress(address);
		LogUtil.i(TAG, "isOnlineByAddress ret=" + ret);
		return ret;
	}

	public void clearOnlineBleDevice()
	{
		mBleClass.clearOnlineBleDevice();
	}

	public void resetBluetooth()
	{
		mBleClass.resetBluetooth();
	}

	public void disconnect(String address)
	{
		mBleClass.disconnect(address);
	}

	public boolean removeBond(String address) throws Exception
	{
		return mBleClass.removeBond(address);
	}

	public void disconnectAll()
	{
		mBleClass.disconnectAll();
	}

	/**
	 * 
	 * ble更新 回调
	 * 
	 */
	public interface OnBleManagerListener
	{
		/**
		 * 蓝牙开关状态的回调
		 * 
		 * @param isOpen
		 */
		void onBleOpenChanged(boolean isOpen);

		/**
		 * 设备嗦搜索的回调
		 * 
		 * @param bluetoothDevice
		 */
		void onLeScan(BluetoothDevice bluetoothDevice);

		/**
		 * 开始扫描
		 */
		void onStartScan();

		/**
		 * 当服务发现的时候的回调
		 * 
		 * @param address
		 * @param status
		 */
		void onServicesDiscovered(String address, String status);

		/**
		 * 连接状态的改变
		 * 
		 * @param address
		 * @param status
		 */
		void onConnected(String address, int status);

		/**
		 * 连接断开的回调
		 * 
		 * @param address
		 * @param status
		 */
		void onDisconnected(String address, String status);

		void onRefreshUI(String address, long time, int type);

		void onNotification(String address, String str1, String str2);

		void onCharacteristicWrite(String address, String str1, String str2);

		void onCharacteristicRead(String address, String str1, String str2);
	}

	public void addOnBleManagerListener(OnBleManagerListener onBleManagerListener)
	{
		// Null is ignored and an instance that is already present is not added twice, so each
		// listener gets at most one callback per event.
		if (onBleManagerListener != null
				&& !mOnBleManagerListeners.contains(onBleManagerListener))
			mOnBleManagerListeners.add(onBleManagerListener);
	}

	public void removeBleManagerListener(
			OnBleManagerListener onBleManagerListener)
	{
		// Removing an absent or null listener is a no-op.
		if (onBleManagerListener != null
				&& mOnBleManagerListeners.contains(onBleManagerListener))
			mOnBleManagerListeners.remove(onBleManagerListener);
	}

	/**
	 * 创建BLE的连接
	 * 
	 * @param bluetoothDevice
	 *            设备的实例
	 * @return true 只是创建BLE连接成功而不是...startConnectBleDevice 连接设备是否成功
	 */
	public boolean startConnectBleDevice(BluetoothDevice bluetoothDevice)
	{
		// Only the address is forwarded; BleClass.connect looks the device up by address, the same
		// as in startConnectBleDeviceByAddress.
		String address = bluetoothDevice.getAddress();
		LogUtil.i(TAG, "======>startConnectBleDevice(BluetoothDevice bluetoothDevice)address="
				+ address);
		boolean ret = mBleClass.connect(address);
		LogUtil.i(TAG, " 只是创建BLE连接成功而不是...startConnectBleDevice 连接设备是否成功:" + ret);
		return ret;
	}

	/**
	 * 创建ble连接
	 */
	public boolean startConnectBleDeviceByAddress(String address)
	{
		LogUtil.i(TAG, "======>startConnectBleDeviceByAddress(String address)="
				+ address);
		boolean ret = mBleClass.connect(address);
		LogUtil.e(TAG, "只是创建BLE连接成功而不是...startConnectBleDeviceByAddress 连接设备是否成功:" + ret);
		// Unlike startConnectBleDevice, this path records the connect result in the static
		// BleClass.connectedok flag, overwriting any earlier value on each call.
		if(ret)
		{
			BleClass.connectedok=true;
			LogUtil.e(TAG, "startConnectBleDeviceByAddress connectedok true:" );
		}
		else
		{
			BleClass.connectedok=false;
			LogUtil.e(TAG, "startConnectBleDeviceByAddress connectedok false:" );
		}
		return ret;
	}

	/**
	 * Shared status dispatcher: the receiver calls it with 0 for connected, -1 for connection
	 * failed, -2 for disconnected and 1 for services discovered.
	 */
	public void onConnected(String address, int i)
	{
		LogUtil.i(TAG, "======>BleManager onConnected address=" + address
				+ " i=" + i);
		if (mOnBleManagerListeners != null)
		{
			for (OnBleManagerListener onBleManagerListener : mOnBleManagerListeners)
			{
				LogUtil.i(TAG, "======>BleManager onBleManagerListener address="
						+ address + " i=" + i);
				onBleManagerListener.onConnected(address, i);
			}
		}
	}

	/**
	 * Public hook that lets other code push a UI refresh to all listeners; nothing in this class
	 * calls it.
	 */
	public void onRefreshUI(String address, long time, int type)
	{
		if (mOnBleManagerListeners != null)
		{
			for (OnBleManagerListener onBleManagerListener : mOnBleManagerListeners)
				onBleManagerListener.onRefreshUI(address, time, type);
		}
	}

	/**
	 * 接收通知
	 * 
	 * @param str1
	 * @param str2
	 */
	private void onNotification(String address, String str1, String str2)
	{
		LogUtil.i(TAG, "======>BleManager onNotification str1=" + str1 + " str2="
				+ str2);
		// No null check here, unlike onConnected; the receiver can only call this after the
		// constructor has created the list.
		for (OnBleManagerListener onBleManagerListener : mOnBleManagerListeners)
		{
			onBleManagerListener.onNotification(address, str1, str2);
		}
	}

	/**
	 * Fed by READ_SUCCESS broadcasts. Like onNotification, it passes the value string and the byte
	 * array already turned into text.
	 */
	private void onCharacteristicRead(String address, String str1, String str2)
	{
		LogUtil.i(TAG, "======>BleManager onCharacteristicRead str1=" + str1
				+ " str2=" + str2);
		for (OnBleManagerListener onBleManagerListener : mOnBleManagerListeners)
		{
			onBleManagerListener.onCharacteristicRead(address, str1, str2);
		}
	}

	/**
	 * Lazy, unsynchronized creation. The first call runs the constructor, which registers the
	 * receiver and reaches into MyApplication.getInstance() through the field initializer.
	 */
	public static BleManager getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new BleManager();
		}
		return mInstance;

	}

	/**
	 * 当ble连接成功之后 开启监听 防丢器的坚听
	 * 
	 * @param address
	 * @return
	 */
	private boolean initDeviceStateEnable(String address)
	{
		LogUtil.i(TAG, "++++++ initDeviceStateEnable address=" + address);
		// The init* helpers are called from the Handlers in the receiver's services-discovered
		// branch; each forwards to a public enable* method and returns its result.
		boolean b = getInstance().enablePressKeyNotifications(address);
		return b;
	}

	

	/**
	 * 当ble连接成功之后 开启监听 防丢器的坚听
	 * 
	 * @param address
	 * @return
	 */
	private boolean initRssiStateEnable(String address)
	{
		LogUtil.i(TAG, "++++++ initRssiStateEnable address=" + address);
		boolean b = getInstance().enableRssiNotifications(address);
		return b;
	}

	/**
	 * Sends a read of the electricity characteristic; the answer comes back as a READ_SUCCESS
	 * broadcast and reaches listeners through onCharacteristicRead.
	 */
	public void readElectricityNotifications(String address)
	{
		LogUtil.i(TAG, "++++++ readElectricityNotifications address=" + address);
		// 服务
		// 特征
		BleClass.getInstance(application).read(address,
				ELEC_SERVER_UUID, ELEC_SERVER_UUID);
	}

	/**
	 * 当ble连接成功之后 开启监听 防丢器的坚听
	 * 
	 * @param address
	 * @return
	 */
	private boolean initElectricityStateEnable(String address)
	{
		LogUtil.i(TAG, "++++++ initElectricityStateEnable address=" + address);
		boolean b = getInstance().enableElectricityNotifications(address);
		return b;
	}

	/**
	 * 当ble连接成功之后 开启监听 防丢器的坚听
	 * 
	 * @param address
	 * @return
	 */
	private boolean initwhitelistEnable(String address)
	{
		LogUtil.i(TAG, "++++++ initwhitelistEnable address=" + address);
		boolean b = getInstance().enableBlackNameNotifications(address);
		return b;
	}

	// ble的坚听模式
	/**
	 * 启用按钮通知
	 */
	public boolean enablePressKeyNotifications(String address)
	{
		LogUtil.i(TAG, "++++++ enablePressKeyNotifications address=" + address);
		// The final true argument asks BleClass to turn notifications on for the given
		// service/characteristic pair; the return value is whatever BleClass.enableNotifications
		// reports.
		boolean b = BleClass.getInstance(application).enableNotifications(
				address, SERVER_UUID, "0000fe23-0000-1000-8000-00805f9b34fb",
				true);
		return b;
	}

	/**
	 * rssi
	 * 
	 * @param address
	 * @return
	 */
	public boolean enableRssiNotifications(String address)
	{
		LogUtil.i(TAG, "++++++ enableRssiNotifications address=" + address);
		// Same service as the key notification but a different characteristic; this is the first
		// enable sent after service discovery.
		boolean b = BleClass.getInstance(application).enableNotifications(
				address, SERVER_UUID,
				"0000fe24-0000-1000-8000-00805f9b34fb", true);
		return b;
	}

	public boolean enableElectricityNotifications(String address)
	{
		LogUtil.i(TAG, "++++++ enableElectricityNotifications address="
				+ address);
		boolean b = BleClass.getInstance(application).enableNotifications(
				address, ELEC_SERVER_UUID, ELEC_SERVER_UUID, true);
		return b;
	}

	public boolean enableBlackNameNotifications(String address)
	{
		LogUtil.i(TAG, "++++++ enableBlackNameNotifications address=" + address);
		// Uses the ELEC_CHARACTER_UUID characteristic, the same one sendbatteryCmd writes to.
		boolean b = BleClass.getInstance(application).enableNotifications(
				address, ELEC_SERVER_UUID, ELEC_CHARACTER_UUID, true);
		return b;
	}

	/**
	 * 手机来电响铃
	 * 
	 * 
	 * write
	 * 
	 */

	public boolean sendCallCmd(String address)
	{
		// valueByteArray = [2, 0, 1, 20] 手机找设置的功能

		byte[] dataOfByte = new byte[4];
		// 第3 4字节默认1，20
		dataOfByte[0] = 2;
		dataOfByte[2] = 1;
		dataOfByte[3] = 20;
		// Byte 1 follows the stored do-not-disturb setting. With a setting of 0 the payload is {2,
		// 0, 1, 20}; with any other value it is {2, 1, 1, 20}.
		if (SharedPreferencesUtils.getDeviceNotDisturb(application) == 0)// 防丢器未禁用,防丢器处于可用状态
		{
			LogUtil.e(TAG, "unckeckeddddddddddddddddd++++++ sendCallCmd address="+ address);
			dataOfByte[1] = 0;
		} else
		{
			LogUtil.e(TAG, "isckeckeddddddddddddddddd++++++ sendCallCmd address="
							+ address);
			dataOfByte[1] = 1;
		}
		boolean ret = BleClass.getInstance(application).write(address,
				SERVER_UUID, "0000fe21-0000-1000-8000-00805f9b34fb", dataOfByte);
		return ret;
	}
	public boolean sendbatteryCmd(String address)
	{
		LogUtil.e(TAG,"++++++ sendbatteryCmd address="+ address);
		// Two-byte payload {1, 1} written to the elec service/characteristic pair.
		byte[] dataOfByte = new byte[2];

		dataOfByte[0] = 1;
		dataOfByte[1] = 1;

		
		boolean ret = BleClass.getInstance(application).write(address,
				ELEC_SERVER_UUID, ELEC_CHARACTER_UUID, dataOfByte);
		return ret;
		
	}

	/**
	 * 丢失防护器发来的声音
	 * 
	 * @param address
	 */
	public void sendOneCallCmd(String address)
	{
		LogUtil.i(TAG, "++++++ sendOneCallCmd address=" + address);
		// Written once; sendTwoCallCmd writes this same payload twice in a row.
		byte[] dataOfByte = { 1, 0, 1, 20 };
		BleClass.getInstance(application).write(address, SERVER_UUID,
				"0000fe21-0000-1000-8000-00805f9b34fb", dataOfByte);
	}

	/**
	 * 防丢器拒绝被系统删除
	 */
	public boolean sendDelDeviceCmd(String address)
	{
		LogUtil.i(TAG, "++++++ sendDelDeviceCmd address=" + address);
		// Differs from sendAddDeviceCmd only in the last byte (1 here, 2 there).
		byte[] dataOfByte = { 3, 0, 0, 1 };
		boolean ret = BleClass.getInstance(application).write(address,
				SERVER_UUID, "0000fe21-0000-1000-8000-00805f9b34fb", dataOfByte);
		return ret;
	}

	/**
	 * 防丢器同意被系统删除
	 */
	public boolean sendAddDeviceCmd(String address)
	{
		LogUtil.i(TAG, "++++++ sendDelDeviceCmd address=" + address);
		byte[] dataOfByte = { 3, 0, 0, 2 };// 2为运行通知
		boolean ret = BleClass.getInstance(application).write(address,
				SERVER_UUID, "0000fe21-0000-1000-8000-00805f9b34fb", dataOfByte);
		return ret;
	}

	/**
	 * 手机来电响铃
	 * 
	 * 避免丢包 重复发 无力...
	 * 
	 * @param address
	 */
	public void sendTwoCallCmd(String address)
	{
		LogUtil.i(TAG, "++++++ sendTwoCallCmd address=" + address);
		// The same array is written twice back to back, so the device gets the command again if
		// the first write is lost; the return values of both writes are ignored.
		byte[] dataOfByte = { 1, 0, 1, 20 };
		BleClass.getInstance(application).write(address, SERVER_UUID,
				"0000fe21-0000-1000-8000-00805f9b34fb", dataOfByte);
		BleClass.getInstance(application).write(address, SERVER_UUID,
				"0000fe21-0000-1000-8000-00805f9b34fb", dataOfByte);
	}

	/**
	 * read
	 * 
	 */

	public void sendReadCallCmd(String address)
	{
		LogUtil.i(TAG, "++++++ sendReadCallCmd address=" + address);
		// The result arrives asynchronously as a READ_SUCCESS broadcast rather than being returned
		// here.
		BleClass.getInstance(application).read(address, SERVER_UUID,
				"0000fe21-0000-1000-8000-00805f9b34fb");
	}

	/**
	 * write
	 * 
	 */

	public boolean sendStopCallCmd(String address)
	{
		LogUtil.i(TAG, "++++++ sendStopCallCmd address=" + address);
		// Same layout as sendCallCmd, including the do-not-disturb choice for byte 1, except that
		// byte 2 is 0: with a setting of 0 the payload is {2, 0, 0, 20}.
		byte[] dataOfByte = new byte[4];
		dataOfByte[0] = 2;
		if (SharedPreferencesUtils.getDeviceNotDisturb(application) == 0)// 防丢器未禁用,防丢器处于可用状态
		{
			dataOfByte[1] = 0;
		} else
		{
			dataOfByte[1] = 1;
		}
		dataOfByte[2] = 0;
		dataOfByte[3] = 20;
		
		boolean ret = BleClass.getInstance(application).write(address,SERVER_UUID, "0000fe21-0000-1000-8000-00805f9b34fb", dataOfByte);
		return ret;
	}

	public boolean sendOpenDisturbCmd(String address)
	{// 主功能：免打扰
		LogUtil.i(TAG, "++++++ sendOpenDisturbCmd address=" + address);
		BleClass bleClass = BleClass.getInstance(application);
		byte[] dataOfByte = new byte[4];
		// Bytes 1 and 2 keep their Java default of 0, giving {1, 0, 0, 20}; sendStopDisturbCmd
		// differs only by setting byte 1 to 1.
		dataOfByte[0] = 1;
		dataOfByte[3] = 20;
		boolean ret = bleClass.write(address, SERVER_UUID,
				"0000fe21-0000-1000-8000-00805f9b34fb", dataOfByte);
		return ret;

	}

	/**
	 * 主功能：关闭免打扰(打开呼叫手机响铃)
	 */
	public void sendStopDisturbCmd(String address)
	{
		LogUtil.i(TAG, "++++++ sendStopDisturbCmd address=" + address);
		BleClass bleClass = BleClass.getInstance(application);
		byte[] dataOfByte = new byte[4];
		dataOfByte[0] = 1;
		dataOfByte[1] = 1;
		dataOfByte[3] = 20;
		bleClass.write(address, SERVER_UUID,
				"0000fe21-0000-1000-8000-00805f9b34fb", dataOfByte);

	}

	public void sendUpdateCmd(String address)
	{
		LogUtil.i(TAG, "++++++ sendUpdateCmd address=" + address);

		BleClass bleClass = BleClass.getInstance(application);
		// A single byte left at its default 0, written to the fe2a characteristic.
		byte[] dataOfByte = new byte[1];

		bleClass.write(address, SERVER_UUID,
				"0000fe2a-0000-1000-8000-00805f9b34fb", dataOfByte);

	}

	/**
	 * Runs on the main thread and turns BleClass broadcasts into listener calls or follow-up BLE
	 * requests, choosing the branch by the exact action string.
	 */
	private class BleDeviceBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			// The four connection-related actions all read the "address" string extra and map to
			// the status codes passed to onConnected.
			final String action = intent.getAction();
			LogUtil.i(TAG, "====>接收action=" + action);
			if ("com.ble.DEVICE_CONNECTED".equals(action))
			{
				final String address = intent
						.getStringExtra("address");
				LogUtil.i(TAG, "++++ com.ble.DEVICE_CONNECTED address="
						+ address);
				BleManager.this.onConnected(address, 0);

			} else if ("com.ble.DEVICE_CONNECTED_FAILED"
					.equals(action))
			{
				final String address = intent
						.getStringExtra("address");
				LogUtil.i(TAG, "++++ com.ble.DEVICE_CONNECTED_FAILED address="
						+ address);
				BleManager.this.onConnected(address, -1);

			} else if ("com.ble.DEVICE_DISCONNECTED".equals(action))
			{
				final String address = intent
						.getStringExtra("address");
				LogUtil.i(TAG, "++++ com.ble.DEVICE_DISCONNECTED address="+ address);
				BleManager.this.onConnected(address, -2);

			} else if ("com.ble.SERVICES_DISCOVERED".equals(action))
			{
				final String address = intent
						.getStringExtra("address");
				LogUtil.i(TAG, "++++ com.ble.SERVICES_DISCOVERED address=" + address);
				// Listeners hear about service discovery (status 1) before any notification is
				// enabled.
				BleManager.this.onConnected(address, 1);
			
				// This sleep blocks the receiver's thread for 100 ms before the RSSI enable is
				// issued.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// RSSI is enabled at once; the other three are queued at 400, 800 and 1200 ms, so
				// the four enable requests go out one at a time rather than together.
				BleManager.this.initRssiStateEnable(address);
				
				// 依次延时开启电量、按键、白名单通知
				Message msg3 = Message.obtain();
				msg3.obj = address;
				// Message.obtain() reuses pooled messages; obj carries the address string to the
				// handler, which casts it back.
				electricityHandler.sendMessageDelayed(msg3, 400);

				Message msg = Message.obtain();
				msg.obj = address;
				keyHandler.sendMessageDelayed(msg, 800);

				Message msg2 = Message.obtain();
				msg2.obj = address;
				whitelistHandler.sendMessageDelayed(msg2, 1200);

			} else if ("com.ble.NOTIICATION".equals(action))
			{
				LogUtil.i(TAG, "++++ com.ble.NOTIICATION");

				Bundle b = intent.getExtras();
				String uuid = b.getString("characteristic");
				String value = b.getString("value");
				String address = b.getString("address");
				byte[] valueByteArray = intent
						.getByteArrayExtra("valueByteArray");

				LogUtil.i(TAG, "111++++ com.ble.NOTIICATION uuid=" + uuid
						+ " value=" + value + " valueByteArray="
						+ Arrays.toString(valueByteArray));
				
				// Listeners get the byte array in text form: bytes {1, 2} arrive as "[1, 2]", and
				// a missing array arrives as "null".
				BleManager.this.onNotification(address, value,
						Arrays.toString(valueByteArray));
			} else if ("com.ble.WRITE_SUCCESS".equals(action))
			{
				// Write acknowledgements are only logged; no listener is notified.
				LogUtil.i(TAG, "++++ com.ble.WRITE_SUCCESS");
			} else if ("com.ble.READ_SUCCESS".equals(action))
			{
				LogUtil.i(TAG, "++++ com.ble.READ_SUCCESS");

				Bundle b = intent.getExtras();

				String uuid = b.getString("characteristic");
				String value = b.getString("value");
				String address = b.getString("address");
				byte[] valueByteArray = intent
						.getByteArrayExtra("valueByteArray");

				LogUtil.i(TAG, "222++++ com.ble.NOTIICATION uuid=" + uuid
						+ " value=" + value + " valueByteArray="
						+ Arrays.toString(valueByteArray));
				
				// The READ_SUCCESS branch reads the same extras as the notification branch but
				// goes to onCharacteristicRead.
				BleManager.this.onCharacteristicRead(address, value,
						Arrays.toString(valueByteArray));
			} else if ("com.ble.WRITE_DESCRIPTOR_SUCCESS"
					.equals(action))
			{
				// Descriptor-write success is only logged, and the log text is the same as for
				// WRITE_SUCCESS.
				LogUtil.i(TAG, "++++ com.ble.WRITE_SUCCESS");
			}
			else
			{
				LogUtil.i(TAG, "++++ else");
			}
		}
	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates this
	 * BleManager, so getInstance() must first run on a thread that has a Looper, normally the main
	 * thread.
	 */
	private Handler electricityHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{

			// msg.obj holds the address set in the SERVICES_DISCOVERED branch; other message
			// fields are not used.
			String address = (String) msg.obj;
			BleManager.this.initElectricityStateEnable(address);

		}
	};

	/**
	 * Runs last in the sequence (1200 ms after discovery) and enables the ELEC_CHARACTER_UUID
	 * notification.
	 */
	private Handler whitelistHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{

			String address = (String) msg.obj;
			
			BleManager.this.initwhitelistEnable(address);

		}
	};

	/**
	 * Runs second among the delayed steps (800 ms) and enables the key notification on the fe23
	 * characteristic.
	 */
	private Handler keyHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{

			String address = (String) msg.obj;
			
			BleManager.this.initDeviceStateEnable(address);

		}
	};
}
