/*
 * Runs the tag jobs through real screens with Robolectric's Bluetooth shadows playing the tag: the
 * home pager of saved tags, scanning and adding a tag, and a tag page reacting to connection,
 * notifications and disconnection. setUp clears the BLE, database and DeviceImpl singletons,
 * grants the Bluetooth and location permissions, declares BLE support, turns the adapter on and
 * then creates BleManager. tag() adds the two GATT services to the connection the app opened.
 * notify() pushes a one-byte value through the app's own GATT callback, and idle() runs whatever
 * that posts to the main looper. Device rows saved through DeviceImpl are shared state that every
 * screen reads.
 */
package com.mitano.btfinder.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mitano.btfinder.MyApplication;
import com.mitano.btfinder.R;
import com.mitano.btfinder.activity.BindActivity;
import com.mitano.btfinder.activity.ConnectingActivity;
import com.mitano.btfinder.activity.LocationMapActivity;
import com.mitano.btfinder.activity.ScanActivity;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.dao.ormlite.DatabaseHelper;
import com.mitano.btfinder.fragment.DeviceFragment;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;
import com.mitano.btfinder.util.SharedPreferencesUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The tag jobs through the app's screens, with Robolectric's Bluetooth shadows as the tag. */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
	/**
	 * The default tag address; the other addresses used here differ from it only in the last byte.
	 */
	private static final String TAG = "C0:11:22:33:44:55";
	private Application app;
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		// Singletons from an earlier test hold that test's application.
		ReflectionHelpers.setStaticField(BleManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(BleClass.class, "mInstance", null);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(DeviceImpl.class, "deviceService", null);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
		// BLE support is declared on the shadow package manager before any screen checks for it.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BleManager.getInstance(); // on the main thread, as MonitorService does at start
	}

	/**
	 * Expands a 16-bit id into the Bluetooth base UUID: for example, fe24 becomes
	 * 0000fe24-0000-1000-8000-00805f9b34fb.
	 */
	private static UUID uuid(String shortId) {
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of one view on each tag page of the home screen, by the page's address. */
	private static Map<String, String> pageTexts(BindActivity home, int id) {
		// A TreeMap keeps the entries sorted by address, so toString yields a fixed string to
		// compare against.
		Map<String, String> texts = new TreeMap<>();
		for (Fragment page : home.getSupportFragmentManager().getFragments()) {
			// Every fragment is cast to DeviceFragment, so any other fragment on the home screen
			// would throw ClassCastException here.
			texts.put(((DeviceFragment) page).getAddress(), ((TextView) page.getView().findViewById(id)).getText().toString());
		}
		return texts;
	}

	private Device save(String address, String name) {
		Device device = new Device();
		device.setAddress(address);
		device.setDeviceName(name);
		DeviceImpl.getInstance(app).create(device);
		return device;
	}

	/** The tag's GATT connection as the app opened it, with the tag's two services. */
	private BluetoothGatt tag(String address) {
		// This must run after the app opened the connection, because get(0) takes the first GATT
		// the app created for that device.
		BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().get(0);
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		// In each row the first id is the service and the rest are its characteristics; fe25 is
		// both a service and one of its own characteristics.
		String[][] services = {{"fe20", "fe21", "fe23", "fe24", "fe2a"}, {"fe25", "fe25", "fe26"}};
		for (String[] ids : services) {
			BluetoothGattService service = new BluetoothGattService(uuid(ids[0]),
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			for (int i = 1; i < ids.length; i++) {
				BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(ids[i]),
						BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
								| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
						BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
				// Each characteristic gets a 2902 descriptor, so enabling notifications has
				// something to write to, and notifications() reads it back.
				c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
				service.addCharacteristic(c);
				// Marking the characteristic as allowed makes the app's notification request on it
				// succeed in the shadow.
				shadow.allowCharacteristicNotification(c);
			}
			shadow.addDiscoverableService(service);
		}
		return gatt;
	}

	private BluetoothGattCharacteristic ch(BluetoothGatt gatt, String service, String id) {
		return gatt.getService(uuid(service)).getCharacteristic(uuid(id));
	}

	private byte[] notifications(BluetoothGatt gatt, String service, String id) {
		// This returns null until the app writes the descriptor, so null means notifications are
		// not yet enabled on that characteristic.
		return ch(gatt, service, id).getDescriptor(uuid("2902")).getValue();
	}

	private void notify(BluetoothGatt gatt, String service, String id, int first) {
		BluetoothGattCharacteristic c = ch(gatt, service, id);
		// Only the first byte is sent. Negative inputs such as -60 keep their sign when cast to a
		// byte.
		c.setValue(new byte[] {(byte) first});
		// The app's own callback is called directly, as a real notification would arrive, and
		// idling then applies the UI updates it posts.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
		idle();
	}

	@Test
	public void homePagesSavedTagsWithDotsAndTitle() {
		BindActivity empty = Robolectric.buildActivity(BindActivity.class).setup().get();
		// With no saved tags, the add-tag panel is shown.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.ll_bind_add).getVisibility());

		save(TAG, "钥匙");
		save("C0:11:22:33:44:66", "钱包");
		// Both bounds lie outside the real times of a day, so the result does not depend on when
		// the test runs.
		SharedPreferencesUtils.editSleepStartTime(app, "-1:00"); // asleep all day, every day
		SharedPreferencesUtils.editSleepEndTime(app, "24:00");
		SharedPreferencesUtils.editSleepWeek(app, "日一二三四五六");
		ActivityController<BindActivity> controller = Robolectric.buildActivity(BindActivity.class).setup();
		BindActivity home = controller.get();
		TextView title = (TextView) home.findViewById(R.id.toolbar_title);
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.point_group);
		ViewPager pages = (ViewPager) home.findViewById(R.id.vp_dev);
		assertEquals(View.GONE, home.findViewById(R.id.ll_bind_add).getVisibility());
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals(2, dots.getChildCount());
		// The title follows the current page: it shows the first saved tag, and after the swipe it
		// shows the second.
		assertEquals("钥匙", title.getText().toString());
		assertEquals("设备正处于休眠状态", ((TextView) home.findViewById(R.id.tv_dev_status)).getText().toString());
		pages.setCurrentItem(1);
		idle();
		assertEquals("钱包", title.getText().toString());
		// Only the dot for the current page is enabled.
		assertTrue(dots.getChildAt(1).isEnabled());
		assertFalse(dots.getChildAt(0).isEnabled());

		// awake now, the screen made again (as on rotation) finds each page's tag
		SharedPreferencesUtils.editSleepWeek(app, "");
		controller.recreate();
		idle();
		// Both pages, not just the current one, name their own tag in the status, which shows each
		// recreated fragment is still tied to its address.
		assertEquals("{C0:11:22:33:44:55=!!已与钥匙断开连接, C0:11:22:33:44:66=!!已与钱包断开连接}",
				pageTexts(controller.get(), R.id.tv_dev_status).toString());
	}

	@Test
	public void addTagScansConnectsAndSaves() throws Exception {
		save("C0:11:22:33:44:77", "旧");
		ActivityController<ScanActivity> scanning = Robolectric.buildActivity(ScanActivity.class).setup();
		ScanActivity scan = scanning.get();
		// a scan started again (here on resume) runs its own 50 s, not the rest of the last one's
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		scanning.pause().resume();
		// 30 s before the restart plus 30 s after it makes 60 s, past a single 50 s scan, yet the
		// label still reads searching, so the restart began a new timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("搜索中", ((TextView) scan.findViewById(R.id.tv_searching)).getText().toString());
		// getSingleLeScanCallback requires exactly one active callback, so the restart must have
		// stopped the earlier scan.
		BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
		byte[] open = new byte[31];
		byte[] bound = new byte[31];
		// Only byte 22 differs between the two payloads: the bound payload has 110 there and the
		// open payload has 0.
		bound[22] = 110;
		callback.onLeScan(adapter.getRemoteDevice(TAG), -50, open);
		callback.onLeScan(adapter.getRemoteDevice("C0:11:22:33:44:66"), -50, bound);
		callback.onLeScan(adapter.getRemoteDevice("C0:11:22:33:44:77"), -90, bound);
		idle();
		ListView list = (ListView) scan.findViewById(R.id.rv_device_list);
		// Three advertisers are reported but only two rows are expected. Row 0 is the first
		// reported, and at -50 it shows img_signal_4.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(TAG, ((TextView) row.findViewById(R.id.tv_device_addr)).getText().toString());
		assertEquals(R.mipmap.img_signal_4,
				shadowOf(row.findViewById(R.id.iv_signal_value).getBackground()).getCreatedFromResId());

		// The click opens exactly one GATT connection to the tag and starts the naming screen with
		// its address.
		list.performItemClick(row, 0, 0);
		Intent next = started(scan);
		assertEquals(ConnectingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(TAG, next.getStringExtra("address"));
		assertEquals(1, shadowOf(adapter.getRemoteDevice(TAG)).getBluetoothGatts().size());

		ConnectingActivity naming = Robolectric.buildActivity(ConnectingActivity.class, next).setup().get();
		naming.findViewById(R.id.tv_bar_right).performClick();
		// Pressing done with an empty name is refused with a toast.
		assertEquals("请输入设备名称", ShadowToast.getTextOfLatestToast());

		// signed in on the stand-in server, a preset name and "完成" save the tag
		HttpURLConnection regist = (HttpURLConnection) new URL(MyApplication.SERVER_URL + "regist").openConnection();
		regist.setDoOutput(true);
		regist.getOutputStream().write("{\"username\":\"13900000009\",\"password\":\"abc123\"}".getBytes("UTF-8"));
		assertEquals(200, regist.getResponseCode());
		SharedPreferencesUtils.editUserName(app, "13900000009");
		// A new naming screen built from the same intent sees the signed-in user, and the
		// preset-name button fills in the name the saved row is expected to carry.
		naming = Robolectric.buildActivity(ConnectingActivity.class, next).setup().get();
		naming.findViewById(R.id.bt_item_name_key).performClick();
		naming.findViewById(R.id.tv_bar_right).performClick();
		// started() waits here because saving passes through worker and network threads before the
		// home screen is started.
		assertEquals(BindActivity.class.getName(), started(naming).getComponent().getClassName());
		assertEquals("钥匙", DeviceImpl.getInstance(app).getByAddress(TAG).getDeviceName());
	}

	/** Lets worker and Volley threads finish and the main looper run what they post. */
	private Intent started(Activity activity) throws InterruptedException {
		// Polls at most 100 times, each time sleeping 20 ms and advancing the looper by 100 ms,
		// which gives background work about 2 s of real time; it returns null if nothing has
		// started by then.
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(activity).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void tagPageFollowsTheTag() {
		save(TAG, "钥匙");
		BindActivity home = Robolectric.buildActivity(BindActivity.class).setup().get();
		TextView status = (TextView) home.findViewById(R.id.tv_dev_status);
		TextView call = (TextView) home.findViewById(R.id.btn_dev_call);
		View lastLocation = home.findViewById(R.id.btn_dev_look_last_Location);
		// While the tag is disconnected, the last-location button is shown.
		assertEquals(View.VISIBLE, lastLocation.getVisibility());

		// The connection must be started before tag(), which takes the GATT this call opens.
		assertTrue(BleManager.getInstance().startConnectBleDeviceByAddress(TAG));
		BluetoothGatt gatt = tag(TAG);
		shadowOf(gatt).notifyConnection(TAG);
		idle();
		assertEquals(View.VISIBLE, call.getVisibility());
		// Once connected, the call button appears and the last-location button hides.
		assertEquals(View.GONE, lastLocation.getVisibility());
		// RSSI first, then battery, key and list notifications in turn
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifications(gatt, "fe20", "fe24"));
		// Only fe24 is enabled right after connecting; the other three are enabled once 1300 ms of
		// looper time have passed, so the writes are spread out over time.
		assertNull(notifications(gatt, "fe25", "fe25"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifications(gatt, "fe25", "fe25"));
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifications(gatt, "fe20", "fe23"));
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifications(gatt, "fe25", "fe26"));

		notify(gatt, "fe20", "fe24", -60);
		// A value of -60 on fe24 is expected to produce the high-signal text.
		assertEquals(home.getString(R.string.signal_power_high), status.getText().toString());
		notify(gatt, "fe25", "fe25", 15);
		// A battery value of 15 switches the status to the charge warning.
		assertEquals("低电量，请充电！", status.getText().toString());
		notify(gatt, "fe25", "fe26", 105);
		// 105 on fe26 marks the row as bound, and the app responds by setting {3, 0, 0, 2} on
		// fe21.
		assertEquals(1, DeviceImpl.getInstance(app).getByAddress(TAG).getBind());
		assertArrayEquals(new byte[] {3, 0, 0, 2}, ch(gatt, "fe20", "fe21").getValue());

		call.performClick();
		// Calling the tag writes {2, 1, 1, 20}, and the button changes to its stop-calling label.
		assertArrayEquals(new byte[] {2, 1, 1, 20}, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals(home.getString(R.string.stop_call_device), call.getText().toString());

		shadowOf(gatt).notifyDisconnection(TAG);
		idle();
		// After disconnection the page reverts: last location is shown again, the call button gets
		// its first label back, and the map intent carries the tag's address.
		assertTrue(status.getText().toString().contains("断开连接"));
		assertEquals(View.VISIBLE, lastLocation.getVisibility());
		assertEquals(home.getString(R.string.call_device), call.getText().toString());
		lastLocation.performClick();
		Intent map = shadowOf(home).getNextStartedActivity();
		assertEquals(LocationMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(TAG, map.getStringExtra("address"));
	}

	@Test
	public void tagPageShowsOnlyItsOwnTagsReadings() {
		String other = "C0:11:22:33:44:66";
		save(TAG, "钥匙");
		save(other, "钱包");
		BindActivity home = Robolectric.buildActivity(BindActivity.class).setup().get();
		TextView status = (TextView) home.findViewById(R.id.tv_dev_status);
		TextView battery = (TextView) home.findViewById(R.id.tv_electricity_value);
		View lastLocation = home.findViewById(R.id.btn_dev_look_last_Location);
		// The current page belongs to TAG, so readings from the other tag must leave its status
		// and battery text unchanged.
		String shown = status.getText().toString();
		String level = battery.getText().toString();

		assertTrue(BleManager.getInstance().startConnectBleDeviceByAddress(other));
		BluetoothGatt gatt = tag(other);
		shadowOf(gatt).notifyConnection(other);
		idle();
		notify(gatt, "fe20", "fe24", -60);
		notify(gatt, "fe25", "fe25", 9);
		assertEquals(View.VISIBLE, lastLocation.getVisibility());
		// TAG is still disconnected, so the current page keeps the buttons it had before any
		// connection.
		assertEquals(View.GONE, home.findViewById(R.id.btn_dev_call).getVisibility());
		assertEquals(shown, status.getText().toString());
		assertEquals(level, battery.getText().toString());

		assertTrue(BleManager.getInstance().startConnectBleDeviceByAddress(TAG));
		gatt = tag(TAG);
		shadowOf(gatt).notifyConnection(TAG);
		idle();
		notify(gatt, "fe25", "fe25", 85);
		notify(gatt, "fe25", "fe25", 12);
		// After 85 and then 12, the text follows the latest value, and 12 adds the charge prompt.
		assertEquals("电量: 12%请充电！", battery.getText().toString());
		// pages made again show each tag's own last level
		BindActivity again = Robolectric.buildActivity(BindActivity.class).setup().get();
		// A new home screen shows each tag's stored level on its own page, keyed by address.
		assertEquals("{C0:11:22:33:44:55=电量:12%, C0:11:22:33:44:66=电量:100%}",
				pageTexts(again, R.id.tv_electricity_value).toString());
	}
}
