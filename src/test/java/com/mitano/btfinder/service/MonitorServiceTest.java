package com.mitano.btfinder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.mitano.btfinder.BTActivitysManager;
import com.mitano.btfinder.R;
import com.mitano.btfinder.activity.BindActivity;
import com.mitano.btfinder.activity.MyNotificationActivity;
import com.mitano.btfinder.ble.BleClass;
import com.mitano.btfinder.ble.BleManager;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.dao.ormlite.DatabaseHelper;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;
import com.mitano.btfinder.util.AwakenUtil;
import com.mitano.btfinder.util.Constant;
import com.mitano.btfinder.util.SharedPreferencesUtils;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * MonitorService's background jobs and the update check. The test is the host: it creates the
 * service the app asks for and hands its binder to the screens that bind it. Robolectric's
 * Bluetooth shadows are the tag, the media shadow plays the alarm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MonitorServiceTest.AMap.class)
public class MonitorServiceTest {
	private static final String ADDR = "C0:11:22:33:44:55";
	private Application app;
	private ServiceController<MonitorService> controller;
	private MonitorService.LocalBinder binder;
	private final TimeZone zone = TimeZone.getDefault();

	/** AMap, whose fixes the test delivers: it keeps the listener the service gives it. */
	@Implements(AMapLocationClient.class)
	public static class AMap {
		static AMapLocationListener listener;

		@Implementation
		protected void __constructor__(Context context) {
		}

		@Implementation
		protected void setLocationListener(AMapLocationListener l) {
			listener = l;
		}

		@Implementation
		protected void setLocationOption(AMapLocationClientOption option) {
		}

		@Implementation
		protected void startLocation() {
		}

		@Implementation
		protected void onDestroy() {
		}
	}

	@Before
	public void setUp() {
		// Singletons from an earlier test hold that test's application.
		ReflectionHelpers.setStaticField(BleManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(BleClass.class, "mInstance", null);
		ReflectionHelpers.setStaticField(BTActivitysManager.class, "instance", null);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(DeviceImpl.class, "deviceService", null);
		ReflectionHelpers.setStaticField(MonitorService.class, "mediaPlayer", null);
		BleClass.allowedShowMsg = true;
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		Device device = new Device();
		device.setAddress(ADDR);
		device.setDeviceName("Keys");
		DeviceImpl.getInstance(app).create(device);
		// MyApplication asked for the service; Android would now create it and bind it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
		controller = Robolectric.buildService(MonitorService.class, started).create();
		binder = (MonitorService.LocalBinder) controller.get().onBind(started);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MonitorService.class), binder);
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy();
		TimeZone.setDefault(zone);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private BluetoothDevice tag() {
		return BleClass.mAdapter.getRemoteDevice(ADDR);
	}

	/** Two passes of the retry loop: the first opens the GATT link, the second connects it. */
	private void online() {
		idle(300);
		idle(2500);
		assertTrue(BleManager.getInstance().isOnlineByAddress(ADDR));
	}

	private void drop() {
		shadowOf(tag()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
				BluetoothProfile.STATE_DISCONNECTED);
		idle(0);
	}

	/** The tag sends a notification on its characteristic 0xFEnn. */
	private void tagSends(String id, int value) {
		BluetoothGatt gatt = shadowOf(tag()).getBluetoothGatts().get(0);
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
				UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		c.setValue(new byte[] {(byte) value});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
		idle(0);
	}

	private Notification notice(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(id);
	}

	private String ongoing() {
		return notice(1000).extras.getString(Notification.EXTRA_TEXT);
	}

	/** Waits for the 8 s disconnect timer (a real timer) to post its alarm, then runs it. */
	private void awaitTimer() throws InterruptedException {
		for (int i = 0; i < 150 && !"断开连接".equals(ongoing()); i++)
			Thread.sleep(100);
		assertEquals("断开连接", ongoing());
		idle(300);
	}

	private boolean ringing() {
		boolean vibrating = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
		assertEquals(vibrating, binder.isPlaying());
		return vibrating;
	}

	/** The alarm screen the service opened, if any, as Android would start it. */
	private MyNotificationActivity alarmScreen(String content) {
		Intent intent;
		do // the firmware prompt may come in between
			intent = shadowOf(app).getNextStartedActivity();
		while (intent != null && !intent.getComponent().getClassName().equals(MyNotificationActivity.class.getName()));
		if (content == null) {
			assertNull(intent);
			assertFalse(ringing());
			return null;
		}
		assertEquals(MyNotificationActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(content, intent.getStringExtra("content"));
		assertTrue(ringing());
		MyNotificationActivity screen = Robolectric.buildActivity(MyNotificationActivity.class, intent).setup().get();
		idle(0);
		return screen;
	}

	/** Moves the default time zone so that the local time is 12:00 now; returns today's day name. */
	private String noon() {
		long ms = System.currentTimeMillis() % 86400000L;
		TimeZone.setDefault(new SimpleTimeZone((int) (43200000L - ms), "noon"));
		return String.valueOf("日一二三四五六".charAt(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1));
	}

	private void sleepHours(String start, String end, String days) {
		SharedPreferencesUtils.editSleepStartTime(app, start);
		SharedPreferencesUtils.editSleepEndTime(app, end);
		SharedPreferencesUtils.editSleepWeek(app, days);
		SharedPreferencesUtils.editAwakenSleep(app, 0);
	}

	@Test
	public void monitoringKeepsSavedTagsConnected() {
		String other = "C0:11:22:33:44:66";
		Device device = new Device();
		device.setAddress(other);
		DeviceImpl.getInstance(app).create(device);
		BleManager ble = BleManager.getInstance();
		assertEquals("物品守护中", ongoing());
		idle(300);
		assertEquals(1, shadowOf(BleClass.mAdapter.getRemoteDevice(other)).getBluetoothGatts().size());
		assertNull(notice(1002)); // the reconnect notice is off by default
		SharedPreferencesUtils.editPhoneReconnectTip(app, 1);
		idle(2500);
		assertTrue(ble.isOnlineByAddress(ADDR) && ble.isOnlineByAddress(other));
		assertEquals("进行重连", notice(1002).extras.getString(Notification.EXTRA_TEXT));

		// Bluetooth off and on again: the tags are dropped and the loop connects them again.
		shadowOf(BleClass.mAdapter).setEnabled(false);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		idle(0);
		assertEquals("系统蓝牙未开启,防丢器将不正常工作", ongoing());
		SharedPreferencesUtils.editPhoneReconnectTip(app, 0);
		shadowOf(BleClass.mAdapter).setEnabled(true);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		idle(0);
		assertEquals("物品守护中", ongoing());
		assertFalse(ble.isOnlineByAddress(ADDR) || ble.isOnlineByAddress(other));
		idle(5000);
		assertTrue(ble.isOnlineByAddress(ADDR) && ble.isOnlineByAddress(other));
		assertNull(notice(1002));

		// The service stopped, its loop connects no tag any more.
		controller.destroy();
		controller = null;
		String later = "C0:11:22:33:44:77";
		Device added = new Device();
		added.setAddress(later);
		DeviceImpl.getInstance(app).create(added);
		idle(5000);
		assertTrue(shadowOf(BleClass.mAdapter.getRemoteDevice(later)).getBluetoothGatts().isEmpty());
	}

	@Test
	public void disconnectAlarmAfterEightSeconds() throws Exception {
		SharedPreferencesUtils.editPhoneTipDuration(app, 20000);
		Constant.mLatitude = 31.23;
		Constant.mLongitude = 121.47;
		online();
		drop();
		awaitTimer();
		Device device = DeviceImpl.getInstance(app).getByAddress(ADDR);
		assertEquals(0, (int) ReflectionHelpers.getField(device, "status"));
		assertTrue(System.currentTimeMillis() - device.getDisconnectTime() < 5000);
		assertEquals(31.23, device.getLatitude(), 0);
		assertEquals(121.47, device.getLongitude(), 0);
		MyNotificationActivity screen = alarmScreen("防丢设备与手机断开连接...");
		// a second play while the alert sounds; a call the player's state does not allow would stop it
		MediaPlayer player = ReflectionHelpers.getStaticField(MonitorService.class, "mediaPlayer");
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		binder.play();
		assertTrue(ringing());
		screen.findViewById(R.id.tv_iknow).performClick();
		assertFalse(ringing());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void disconnectAlarmStaysSilent() throws Exception {
		online();
		// The tag comes back within 8 s and its link carries data again.
		drop();
		idle(2500);
		tagSends("fe24", -60);
		Thread.sleep(8500);
		idle(300);
		assertEquals("物品守护中", ongoing());
		alarmScreen(null);

		// A quiet period.
		drop();
		binder.setSleepTime(60000);
		awaitTimer();
		alarmScreen(null);
		binder.cancelSleepTime();

		// A quiet Wi-Fi area in range.
		online();
		drop();
		SharedPreferencesUtils.editIsDisturbArea(app, 1);
		SharedPreferencesUtils.editIsDisturbAreaCommpanyWifi(app, "Lab#Office");
		ScanResult office = new ScanResult();
		office.SSID = "\"Office\"";
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
				.setScanResults(Collections.singletonList(office));
		awaitTimer();
		alarmScreen(null);
		SharedPreferencesUtils.editIsDisturbArea(app, 0);

		// Two drops with a connect between: the first alarms, the second is silent.
		online();
		drop();
		shadowOf(tag()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
				BluetoothProfile.STATE_CONNECTED);
		idle(0);
		Thread.sleep(1500);
		drop();
		awaitTimer();
		alarmScreen("防丢设备与手机断开连接...").findViewById(R.id.tv_iknow).performClick();
		Thread.sleep(3000);
		idle(300);
		alarmScreen(null);
	}

	@Test
	public void quietPeriodCountsDownInTheBar() {
		online();
		BindActivity home = Robolectric.buildActivity(BindActivity.class).setup().get();
		idle(0);
		View bell = home.findViewById(R.id.iv_bar_right);
		TextView bar = (TextView) home.findViewById(R.id.tv_bar_right);
		bell.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_half_hour).performClick();
		idle(60000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, bell.getVisibility());
		assertEquals("临时勿扰剩余:00:29", bar.getText().toString());
		// Alarms stay silent meanwhile.
		tagSends("fe23", 1);
		idle(3500);
		alarmScreen(null);
		idle(29 * 60000);
		assertEquals(0, SharedPreferencesUtils.getTempSuddenly(app));
		assertEquals(View.VISIBLE, bell.getVisibility());
		assertEquals(View.GONE, bar.getVisibility());

		bell.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_one_hour).performClick();
		idle(1000);
		assertEquals("临时勿扰剩余:00:59", bar.getText().toString());
		bar.performClick();
		assertEquals(0, SharedPreferencesUtils.getTempSuddenly(app));
		assertEquals(View.VISIBLE, bell.getVisibility());
	}

	@Test
	public void tagButtonHeldThreeSecondsRingsThePhone() {
		online();
		tagSends("fe23", 1); // a short press
		idle(1000);
		tagSends("fe23", 0);
		idle(3000);
		alarmScreen(null);

		tagSends("fe23", 1); // held
		idle(3200);
		alarmScreen("防丢设备正呼叫手机");
		idle(5000); // the default alert duration
		assertFalse(ringing());

		sleepHours("11:00", "13:00", noon());
		tagSends("fe23", 1);
		idle(3200);
		alarmScreen(null);
		assertEquals(1, SharedPreferencesUtils.getAwakenSleep(app)); // woken
	}

	@Test
	public void sleepScheduleWindow() {
		String today = noon();
		String others = "日,一,二,三,四,五,六".replace(today, "");
		sleepHours("11:00", "13:30", today + ",");
		online();
		BindActivity home = Robolectric.buildActivity(BindActivity.class).setup().get();
		idle(0);
		TextView status = (TextView) home.findViewById(R.id.tv_dev_status);
		assertEquals("设备正处于休眠状态", status.getText().toString());
		tagSends("fe24", -60);
		assertEquals("休眠中,距醒来还有1小时30分钟", status.getText().toString());

		// hours that pass midnight: asleep from the start on, and up to the end the next day
		sleepHours("11:30", "07:30", today);
		assertTrue(AwakenUtil.isDeviceSleep(app));
		assertEquals("19小时30分钟", AwakenUtil.getRemainSleepTime(app));
		sleepHours("22:00", "12:30", today);
		assertTrue(AwakenUtil.isDeviceSleep(app));
		sleepHours("22:00", "11:30", today);
		assertFalse(AwakenUtil.isDeviceSleep(app));

		sleepHours("11:00", "13:30", others);
		assertFalse(AwakenUtil.isDeviceSleep(app));
		sleepHours("12:01", "13:30", today);
		assertFalse(AwakenUtil.isDeviceSleep(app));
		sleepHours("11:00", "13:30", today);
		SharedPreferencesUtils.editAwakenSleep(app, 1);
		assertFalse(AwakenUtil.isDeviceSleep(app));
	}

	@Test
	public void locationFixesFeedTheRecords() {
		AMapLocation fix = new AMapLocation("lbs");
		fix.setErrorCode(0);
		fix.setLatitude(22.54);
		fix.setLongitude(114.06);
		AMap.listener.onLocationChanged(fix);
		AMapLocation failed = new AMapLocation("lbs");
		failed.setErrorCode(12);
		AMap.listener.onLocationChanged(failed);
		AMap.listener.onLocationChanged(null);
		assertEquals(22.54, Constant.mLatitude, 0);
		assertEquals(114.06, Constant.mLongitude, 0);

		// A tag found again (services discovered) takes the coordinates into its record.
		idle(300);
		shadowOf(shadowOf(tag()).getBluetoothGatts().get(0)).addDiscoverableService(new BluetoothGattService(
				UUID.fromString(BleManager.SERVER_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY));
		online();
		Device device = DeviceImpl.getInstance(app).getByAddress(ADDR);
		assertEquals(1, (int) ReflectionHelpers.getField(device, "status"));
		assertEquals(22.54, device.getLatitude(), 0);
		assertEquals(114.06, device.getLongitude(), 0);
	}

	@Test
	public void updateCheckAtStartLogsTheAnswer() {
		Robolectric.buildActivity(BindActivity.class).setup();
		idle(0);
		String tag = BindActivity.class.getName() + "tiger";
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			log.append(item.msg).append('\n');
		assertTrue(log.toString(), log.toString().contains("UmengUpdateAgent arg0=2\nis not wifi network\n"));
	}
}
