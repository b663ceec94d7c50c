/*
 * Exercises the per-tag screens (settings, phone alert, declare-lost and last location) against
 * one Device row that setUp saves under a fixed address. Each test first clears the static
 * singletons so that BleManager, BleClass, DatabaseHelper and DeviceImpl are rebuilt for this
 * test's application and database. Screens receive the tag through the name and address extras
 * that forTag puts in an intent. connectTag fakes a connected GATT peer so the commands the
 * settings screen writes can be read back from the shadow. idle drains the main looper after
 * clicks and dialog buttons, so work the screens post to the main thread finishes before the
 * assertions run.
 */
package com.mitano.btfinder.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.ble.BleClass;
import com.mitano.btfinder.ble.BleManager;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.dao.ormlite.DatabaseHelper;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;
import com.mitano.btfinder.util.AwakenUtil;
import com.mitano.btfinder.util.SharedPreferencesUtils;

import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Tag settings, phone alert settings, declare lost and last location, through their screens. */
@RunWith(RobolectricTestRunner.class)
public class TagSettingsTest {
	/**
	 * One fixed address shared by setUp, record and forTag; every screen in these tests opens for
	 * this tag.
	 */
	static final String TAG = "C0:11:22:33:44:88";
	Application app;

	@Before
	public void setUp() {
		// Singletons from an earlier test hold that test's application and database.
		for (Class<?> c : new Class<?>[] {BleManager.class, BleClass.class})
			ReflectionHelpers.setStaticField(c, "mInstance", null);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(DeviceImpl.class, "deviceService", null);
		app = RuntimeEnvironment.getApplication();
		Device device = new Device();
		device.setAddress(TAG);
		device.setDeviceName("钥匙");
		// Each test starts with only this row, and record() reads it back by address to see what a
		// screen stored.
		DeviceImpl.getInstance(app).create(device);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The row is fetched through DeviceImpl on every call; the test keeps no copy of it.
	 */
	static Device record() {
		return DeviceImpl.getInstance(RuntimeEnvironment.getApplication()).getByAddress(TAG);
	}

	static Intent forTag(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("name", "钥匙").putExtra("address", TAG);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Text of the latest toast, plain or the app's warning toast. */
	static String toast() {
		// A custom warning toast has its own view containing tv_toast_text. When the latest toast
		// has no view, its text comes from ShadowToast instead.
		View v = ShadowToast.getLatestToast().getView();
		return v == null ? ShadowToast.getTextOfLatestToast() : ((TextView) v.findViewById(R.id.tv_toast_text)).getText().toString();
	}

	static void ok() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click lets the dialog's button handler and anything it posts run before
		// the next assertion.
		idle();
	}

	/** The tag as a connected GATT peer with its command characteristic FE21. */
	static BluetoothGatt connectTag() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter must be enabled and BLUETOOTH_CONNECT granted before the connect call, which
		// is expected to return true.
		shadowOf(adapter).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		assertTrue(BleManager.getInstance().startConnectBleDeviceByAddress(TAG));
		// The connect call opened exactly one GATT connection on the remote device, and get(0)
		// takes it.
		BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(TAG)).getBluetoothGatts().get(0);
		// Only one service with the FE21 write characteristic is offered, which is enough for the
		// commands these tests read back.
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleManager.SERVER_UUID), 0);
		service.addCharacteristic(new BluetoothGattCharacteristic(
				UUID.fromString("0000fe21-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		shadowOf(gatt).addDiscoverableService(service);
		// Services are added before the connection is reported, so they are already available when
		// the app reacts to the connection.
		shadowOf(gatt).notifyConnection(TAG);
		idle();
		return gatt;
	}

	@Test
	public void settingsSwitchesScheduleModeAndLinks() {
		BluetoothGatt gatt = connectTag();
		ActivityController<DevSettingsActivity> c = Robolectric.buildActivity(DevSettingsActivity.class, forTag(DevSettingsActivity.class)).setup();
		DevSettingsActivity s = c.get();
		assertEquals("钥匙", text(s, R.id.toolbar_title));
		// anti-lost alert: the tag's command and the setting
		s.findViewById(R.id.cb_device_alert).performClick();
		// The first click writes {1, 0, 0, 20} and stores 0; the second writes {1, 1, 0, 20} and
		// stores 1. Only the second byte follows the switch.
		assertArrayEquals(new byte[] {1, 0, 0, 20}, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals(0, SharedPreferencesUtils.getDeviceNotDisturb(app));
		s.findViewById(R.id.cb_device_alert).performClick();
		assertArrayEquals(new byte[] {1, 1, 0, 20}, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals(1, SharedPreferencesUtils.getDeviceNotDisturb(app));
		// sleep hours and days
		s.findViewById(R.id.cb_device_sleep).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.ll_sleep).getVisibility());
		s.findViewById(R.id.ll_sleep).performClick();
		NumberPicker startHour = ShadowAlertDialog.getLatestDialog().findViewById(R.id.np_start_hour);
		// Setting the picker to its maximum is expected to produce 23:00, which means the
		// start-hour picker tops out at 23.
		startHour.setValue(startHour.getMaxValue());
		ok();
		assertEquals("23:00", text(s, R.id.tv_sleep_start));
		s.findViewById(R.id.ll_repeat).performClick();
		// Accepting the repeat dialog without changing anything is expected to show the every-day
		// label.
		ok();
		assertEquals("每天", text(s, R.id.tv_sleep_repeat));
		// look-for mode hides the tracker panel and is kept
		s.findViewById(R.id.rb_look_for).performClick();
		// Look-for mode is stored as 1.
		assertEquals(1, SharedPreferencesUtils.getDeviceMode(app));
		assertEquals(View.GONE, s.findViewById(R.id.ll_tracker).getVisibility());
		// links open for this tag
		int[] links = {R.id.tv_phone_alert, R.id.tv_declare_lost, R.id.tv_location};
		Class<?>[] screens = {PhoneTipSettingActivity.class, DeclareLostActivity.class, LocationMapActivity.class};
		for (int i = 0; i < links.length; i++) {
			// Each link must carry the tag's address forward so the next screen opens for the same
			// tag.
			s.findViewById(links[i]).performClick();
			Intent next = shadowOf(s).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(TAG, next.getStringExtra("address"));
		}

		// A second screen for the same tag reads the stored hours back. The end time 07:00 was
		// never set in this test, so it is the value a fresh install has.
		DevSettingsActivity again = Robolectric.buildActivity(DevSettingsActivity.class, forTag(DevSettingsActivity.class)).setup().get();
		assertEquals("23:00", text(again, R.id.tv_sleep_start));
		assertEquals("07:00", text(again, R.id.tv_sleep_end));
		assertTrue(((android.widget.RadioButton) again.findViewById(R.id.rb_look_for)).isChecked());
		assertEquals(View.GONE, again.findViewById(R.id.ll_tracker).getVisibility());
		// switched off, the tag no longer sleeps in its hours
		SharedPreferencesUtils.editSleepStartTime(app, "00:00");
		SharedPreferencesUtils.editSleepEndTime(app, "23:59");
		again.findViewById(R.id.cb_device_sleep).performClick();
		assertFalse(AwakenUtil.isDeviceSleep(app));
	}

	@Test
	public void iconFromCropIsStoredAndShown() {
		DevSettingsActivity s = Robolectric.buildActivity(DevSettingsActivity.class, forTag(DevSettingsActivity.class)).setup().get();
		s.findViewById(R.id.civ_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_gallery).performClick();
		// Choosing the gallery starts a pick for result. Answering it with a content Uri makes the
		// screen start a crop for result.
		Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/photo/1")));
		Intent crop = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
		// The crop result carries the bitmap in its data extra. The screen is expected to store it
		// on the Device row, and a new screen then shows it at its 12-pixel width.
		shadowOf(s).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertNotNull(record().getDevIco());

		DevSettingsActivity again = Robolectric.buildActivity(DevSettingsActivity.class, forTag(DevSettingsActivity.class)).setup().get();
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) again.findViewById(R.id.civ_image)).getDrawable();
		assertEquals(12, shown.getBitmap().getWidth());
	}

	@Test
	public void phoneAlertSettingsAreStoredAndShown() {
		PhoneTipSettingActivity p = Robolectric.buildActivity(PhoneTipSettingActivity.class, forTag(PhoneTipSettingActivity.class)).setup().get();
		// 5 is the alert count shown before anything is changed.
		assertEquals("5", text(p, R.id.tv_phone_alert_times));
		p.findViewById(R.id.cb_phone_alert_connect).performClick();
		assertEquals(1, SharedPreferencesUtils.getPhoneReconnectTip(app));
		p.findViewById(R.id.rl_phone_alert_notice).performClick();
		((NumberPicker) ShadowAlertDialog.getLatestDialog().findViewById(R.id.np_number)).setValue(2);
		// Picker value 2 shows 10 and stores 10000, so here the stored duration is the shown
		// number times 1000.
		ok();
		assertEquals("10", text(p, R.id.tv_phone_alert_times));
		assertEquals(10000, SharedPreferencesUtils.getPhoneTipDuration(app));

		PhoneTipSettingActivity again = Robolectric.buildActivity(PhoneTipSettingActivity.class, forTag(PhoneTipSettingActivity.class)).setup().get();
		assertEquals("10", text(again, R.id.tv_phone_alert_times));
		assertTrue(((android.widget.CheckBox) again.findViewById(R.id.cb_phone_alert_connect)).isChecked());
	}

	@Test
	public void declareLostEditsPhoneAndPlace() {
		ActivityController<DeclareLostActivity> c = Robolectric.buildActivity(DeclareLostActivity.class, forTag(DeclareLostActivity.class)).setup();
		DeclareLostActivity d = c.get();
		// A tag with no place set shows the not-set label.
		assertEquals("未设置", text(d, R.id.tv_found_location_text));

		d.findViewById(R.id.rl_found_phone).performClick();
		Intent next = shadowOf(d).getNextStartedActivity();
		UpdateFindPhoneActivity phone = Robolectric.buildActivity(UpdateFindPhoneActivity.class, next).setup().get();
		((EditText) phone.findViewById(R.id.et_find_phone)).setText("12345");
		// A five-digit number is refused with the register_error_phone toast and nothing is
		// stored. An 11-digit number is accepted and the screen finishes.
		phone.findViewById(R.id.tv_bar_right).performClick();
		assertEquals(app.getString(R.string.register_error_phone), toast());
		assertNull(record().getLostPhone());
		((EditText) phone.findViewById(R.id.et_find_phone)).setText("13812345678");
		phone.findViewById(R.id.tv_bar_right).performClick();
		assertTrue(phone.isFinishing());

		d.findViewById(R.id.rl_found_location).performClick();
		// The place screen is built from the intent the declare-lost screen started, so it edits
		// the same tag.
		FindCircleMapActivity place = Robolectric.buildActivity(FindCircleMapActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		((EditText) place.findViewById(R.id.et_found_location)).setText("中山公园东门");
		place.findViewById(R.id.tv_bar_right).performClick();
		assertTrue(place.isFinishing());

		// Pausing and then resuming is expected to make the declare-lost screen read the record
		// again and show what its two child screens saved.
		c.pause().resume();
		assertEquals("13812345678", text(d, R.id.tv_phone_number_text));
		assertEquals("中山公园东门", text(d, R.id.tv_found_location_text));
	}

	@Test
	public void lastLocationShowsTheStoredPosition() {
		Device device = record();
		device.setLatitude(31.2304);
		device.setLongitude(121.4737);
		// The calendar uses the default time zone, and the assertion below relies on the screen
		// formatting the time in that same zone.
		device.setDisconnectTime(new java.util.GregorianCalendar(2026, 0, 2, 3, 4, 5).getTimeInMillis());
		DeviceImpl.getInstance(app).update(device);
		LocationMapActivity m = Robolectric.buildActivity(LocationMapActivity.class, forTag(LocationMapActivity.class)).setup().get();
		assertEquals("钥匙的位置", text(m, R.id.toolbar_title));
		String shown = text(m, R.id.tv_last_location);
		// The check uses contains instead of equals because only the coordinates and the time
		// inside the shown text are fixed; the text itself serves as the failure message.
		assertTrue(shown, shown.contains("31.2304") && shown.contains("121.4737") && shown.contains("2026-01-02 03:04:05"));
	}
}
