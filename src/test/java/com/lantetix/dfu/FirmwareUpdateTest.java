/*
 * Robolectric tests of the firmware update flow. The first test starts MonitorService so that it
 * opens FWNotificationActivity, and checks that cancel only closes the prompt. It then checks that
 * confirming, with two tags saved and connected, removes their records, disconnects them and opens
 * DfuActivity once. The second test places the firmware file, goes from DfuActivity through
 * DfuInitiatorActivity's scan dialog to a started DfuService, and checks how progress, error and
 * notification intents appear on the DFU screen. The BleManager and BleClass singletons are
 * cleared by reflection so that they are rebuilt against the shadow adapter.
 */
package com.lantetix.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mitano.btfinder.R;
import com.mitano.btfinder.activity.FWNotificationActivity;
import com.mitano.btfinder.ble.BleClass;
import com.mitano.btfinder.ble.BleManager;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.server.ble.DeviceService;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;
import com.mitano.btfinder.service.MonitorService;
import com.mitano.btfinder.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void promptAfterStartRemovesConnectedTagsAndOpensFirmwareScreen() throws Exception {
		// Stores 1 through editDeviceVision before the service is created; the test then expects
		// the service itself to open the firmware prompt.
		SharedPreferencesUtils.editDeviceVision(app, 1);
		Robolectric.buildService(MonitorService.class).create();
		// Drops activities started earlier, so the next getNextStartedActivity returns the one the
		// service started.
		shadowOf(app).clearNextStartedActivities();
		// Advances the shadow clock by 20 seconds and runs every task posted within that time, so
		// a delayed prompt fires without real waiting.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals(FWNotificationActivity.class.getName(), prompt.getComponent().getClassName());

		// setup() runs create, start and resume, so the layout's views exist before findViewById
		// is called.
		FWNotificationActivity cancel = Robolectric.buildActivity(FWNotificationActivity.class, prompt).setup().get();
		assertEquals("发现固件新版本!", ((TextView) cancel.findViewById(R.id.tv_content)).getText().toString());
		cancel.findViewById(R.id.tv_fwcancel).performClick();
		assertTrue(cancel.isFinishing());

		// two saved tags, connected
		DeviceService devices = DeviceImpl.getInstance(app);
		// Clearing the static mInstance fields makes getInstance build new managers that see the
		// permission and the enabled adapter set below, instead of managers left over from earlier
		// tests.
		ReflectionHelpers.setStaticField(BleManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(BleClass.class, "mInstance", null);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		String[] tags = {"11:22:33:44:55:66", "11:22:33:44:55:77"};
		for (String address : tags) {
			Device tag = new Device();
			tag.setAddress(address);
			devices.create(tag);
			assertTrue(BleManager.getInstance().startConnectBleDeviceByAddress(address));
			// Each connect created one BluetoothGatt on the remote device's shadow, and
			// notifyConnection reports it to the app's callback as connected.
			shadowOf(shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().get(0)).notifyConnection(address);
		}
		// Runs the connection callbacks that were queued on the main looper.
		ShadowLooper.idleMainLooper();
		// Set only for this part; the finally block puts it back to false so later tests do not
		// inherit it.
		BleClass.connectedok = true;
		try {
			// A second screen is built from the same prompt Intent because the first one has
			// already finished.
			FWNotificationActivity update = Robolectric.buildActivity(FWNotificationActivity.class, prompt).setup().get();
			long tap = System.currentTimeMillis();
			update.findViewById(R.id.tv_fwupdate).performClick();
			// Measured in real milliseconds, not shadow time, so any waiting that follows the
			// click must be posted to the looper rather than run inside it.
			assertTrue(System.currentTimeMillis() - tap < 2000); // the screen is not held up
			// Both tag records must be gone right after the click, before any looper time passes.
			assertNull(devices.getByAddress(tags[0]));
			assertNull(devices.getByAddress(tags[1]));
			// Eight seconds of shadow time let the disconnects and starts that the click posted
			// run before the checks below.
			ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
			assertFalse(BleManager.getInstance().isOnlineByAddress(tags[0]) || BleManager.getInstance().isOnlineByAddress(tags[1]));
			assertEquals(DfuActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
			assertNull(shadowOf(update).getNextStartedActivity()); // opened once
			assertTrue(update.isFinishing());
		} finally {
			BleClass.connectedok = false;
		}
	}

	@Test
	public void updateStartsServiceForChosenTagAndNotificationReopensScreen() throws Exception {
		// BindActivity copies the asset there at each start.
		File fw = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.dfu_file_name));
		fw.getParentFile().mkdirs();
		try (InputStream in = app.getAssets().open(fw.getName())) {
			// Files.copy without REPLACE fails if the file already exists, so the directory must
			// not already hold it.
			Files.copy(in, fw.toPath());
		}
		DfuActivity dfu = Robolectric.buildActivity(DfuActivity.class).setup().get();
		dfu.findViewById(R.id.btn_dfu_update).performClick();
		Intent init = shadowOf(dfu).getNextStartedActivity();
		assertEquals(DfuInitiatorActivity.class.getName(), init.getComponent().getClassName());
		// The update button must pass the firmware path on to DfuInitiatorActivity in
		// EXTRA_FILE_PATH.
		assertEquals(fw.getPath(), init.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

		// The tag advertises while the scanner is open; a tap on it starts the upload.
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(DfuInitiatorActivity.class, init).setup();
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("11:22:33:44:55:66");
		shadowOf(device).setName("tag");
		// Feeds one scan result, with RSSI -50 and an empty scan record, into the LE scan callback
		// the initiator registered when it was set up.
		shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(device, -50, new byte[0]);
		ShadowLooper.idleMainLooper();
		// Found devices are listed in the newest dialog; item 0 is the only device reported.
		AlertDialog scanner = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(scanner.getListView()).performItemClick(0);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
		assertEquals("11:22:33:44:55:66", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
		assertEquals("tag", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
		assertEquals(fw.getPath(), service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
		// The default of -1 makes a missing file-type extra fail this check.
		assertEquals(DfuBaseService.TYPE_AUTO, service.getIntExtra(DfuBaseService.EXTRA_FILE_TYPE, -1));

		// Progress and error broadcasts from the service show on the screen.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, 42));
		ShadowLooper.idleMainLooper();
		assertEquals("正在上传 42%", ((TextView) dfu.findViewById(R.id.tv_dfu_status)).getText().toString());
		// An error of the communication-state type with data 8 must be shown as the failure text
		// checked below.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, 8)
				.putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE));
		ShadowLooper.idleMainLooper();
		assertEquals("升级失败: GATT CONN TIMEOUT", ((TextView) dfu.findViewById(R.id.tv_dfu_status)).getText().toString());

		// Cancelling the scanner starts nothing.
		DfuInitiatorActivity cancelled = Robolectric.buildActivity(DfuInitiatorActivity.class, init).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(cancelled.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());

		// The service's notification opens its target, which reopens this screen with the extras.
		Intent tap = new Intent(app, Robolectric.buildService(DfuService.class).get().getNotificationTarget())
				.putExtra(DfuBaseService.EXTRA_DEVICE_NAME, "tag").putExtra(DfuBaseService.EXTRA_PROGRESS, 42);
		NotificationActivity target = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
		// NotificationActivity must forward to DfuActivity and keep the extras, so the reopened
		// screen puts the device name before the status.
		Intent back = shadowOf(target).getNextStartedActivity();
		assertEquals(DfuActivity.class.getName(), back.getComponent().getClassName());
		DfuActivity reopened = Robolectric.buildActivity(DfuActivity.class, back).setup().get();
		assertEquals("tag: 正在上传 42%", ((TextView) reopened.findViewById(R.id.tv_dfu_status)).getText().toString());
	}
}
