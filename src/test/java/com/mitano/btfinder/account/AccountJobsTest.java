/*
 * Robolectric tests that drive registration, login, password reset, logout, auto-login, and tag
 * naming, renaming and deletion through the app's activities, while those activities talk over
 * HTTP to the server at MyApplication.SERVER_URL. Replies arrive through background threads, so
 * waitFor alternates between idling the main looper and short real sleeps until a condition holds.
 * post sends JSON straight to the server, to create accounts beforehand or to check what the app
 * stored there. Each test uses a different phone number, so accounts made by one test do not meet
 * another.
 */
package com.mitano.btfinder.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.btfinder.MyApplication;
import com.mitano.btfinder.R;
import com.mitano.btfinder.activity.BindActivity;
import com.mitano.btfinder.activity.ConnectingActivity;
import com.mitano.btfinder.activity.DevSettingsActivity;
import com.mitano.btfinder.activity.FlashActivity;
import com.mitano.btfinder.activity.LoginActivity;
import com.mitano.btfinder.activity.MoreActivity;
import com.mitano.btfinder.activity.RegisterActivity;
import com.mitano.btfinder.activity.ResetUserActivity;
import com.mitano.btfinder.ble.BleClass;
import com.mitano.btfinder.ble.BleManager;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;
import com.mitano.btfinder.util.DESUtils;
import com.mitano.btfinder.util.SharedPreferencesUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The account and tag-record jobs through the app's screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Lets Volley's threads reach the server and its answers reach the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 seconds of real time. The final assert fails the
        // test if the condition never became true.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the text view of the app's own toast layout, and returns "" when no toast has been
        // shown, so equals checks inside waitFor never throw.
        return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.tv_toast_text)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Acts on whichever dialog is newest, so it must be called right after the action that opens
     * that dialog. Any input is filled in before the positive button is pressed.
     */
    private static void confirm(EditText input, String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (input != null) {
            input.setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String started(Activity activity) throws InterruptedException {
        // peek leaves the Intent queued, so the following get can read it and remove it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** A request straight to the server, for what a test needs there beforehand or checks after. */
    private static JSONObject post(String endpoint, String... fields) throws Exception {
        JSONObject body = new JSONObject();
        // Fields come in name and value pairs, so post("login", "username", u, "password", p)
        // sends {"username":u,"password":p}. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            body.put(fields[i], fields[i + 1]);
        }
        // Talks to the server from the test thread, bypassing the app's request code. setDoOutput
        // turns the request into a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(MyApplication.SERVER_URL + endpoint).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // Reading the reply is what sends the request, and a reply with an error status throws
        // here.
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return new JSONObject(out.toString("UTF-8"));
    }

    /**
     * Puts an account into shared preferences as a successful login would, with the fixed string
     * "sign" as the sign value.
     */
    private void storeCredentials(String phone, String password) {
        SharedPreferencesUtils.editUserName(app, phone);
        SharedPreferencesUtils.editUserPassWord(app, password);
        SharedPreferencesUtils.editSign(app, "sign");
    }

    private static String getCode(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_sms).performClick();
        // The SMS button turns disabled once the code request has been handled; the code is then
        // read by reflection from the activity's private vCode field.
        waitFor(() -> !activity.findViewById(R.id.btn_sms).isEnabled());
        return ReflectionHelpers.getField(activity, "vCode");
    }

    @Test
    public void registerChecksFieldsThenMakesAndStoresTheUser() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.et_phone, "13800000001");
        String code = getCode(activity);
        // The code held by the activity must be six characters long.
        assertEquals(6, code.length());
        type(activity, R.id.et_password, "abc123");
        // A code with an extra leading character must be refused locally with error_captcha.
        type(activity, R.id.et_captcha, "x" + code);
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals(activity.getString(R.string.error_captcha), toast());
        ShadowToast.reset();
        type(activity, R.id.et_phone, "13800000009"); // the code went to another number
        // The right code with a different phone number must also be refused, so the check ties the
        // code to the number it was requested for.
        type(activity, R.id.et_captcha, code);
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals(activity.getString(R.string.error_captcha), toast());

        // had a refused form sent regist, the phone would now be taken
        type(activity, R.id.et_phone, "13800000001");
        activity.findViewById(R.id.btn_register).performClick();
        // A successful register opens BindActivity and stores the phone number.
        assertEquals(BindActivity.class.getName(), started(activity));
        assertEquals("13800000001", SharedPreferencesUtils.getUserName(app));
        // A direct login with the stored password must succeed with result "1", which shows that
        // regist was sent with that same password.
        assertEquals("1", post("login", "username", "13800000001",
                "password", SharedPreferencesUtils.getUserPassWord(app)).getString("result"));
    }

    @Test
    public void loginShowsServerReasonThenStoresUserAndFetchesTags() throws Exception {
        // The account and one tag record are made directly on the server before the screen opens.
        post("regist", "username", "13800000002", "password", "abc123");
        post("insertBleDevInfo", "username", "13800000002", "address", "C0:11:22:33:44:02", "devname", "钱包");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.et_phone, "13800000002");
        type(activity, R.id.et_password, "abc");
        activity.findViewById(R.id.btn_login).performClick();
        // Checked at once with no waiting, so a password that is too short is refused before any
        // request is made.
        assertEquals(activity.getString(R.string.register_set_password), toast());

        type(activity, R.id.et_password, "wrong1");
        activity.findViewById(R.id.btn_login).performClick();
        // A password of valid length reaches the server, and the server's reason is shown as the
        // toast once the reply arrives.
        waitFor(() -> toast().equals("密码错误"));

        type(activity, R.id.et_password, "abc123");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(BindActivity.class.getName(), started(activity));
        assertEquals("13800000002", SharedPreferencesUtils.getUserName(app));
        // After login the app fetches the user's tags from the server and saves them locally; the
        // name stored on the server must arrive unchanged.
        waitFor(() -> DeviceImpl.getInstance(app).getByAddress("C0:11:22:33:44:02") != null);
        assertEquals("钱包", DeviceImpl.getInstance(app).getByAddress("C0:11:22:33:44:02").getDeviceName());
    }

    @Test
    public void resetPasswordWithCodeLetsTheNewPasswordLogIn() throws Exception {
        ResetUserActivity activity = Robolectric.buildActivity(ResetUserActivity.class).setup().get();
        type(activity, R.id.et_phone, "13800000003");
        activity.findViewById(R.id.btn_sms).performClick();
        waitFor(() -> toast().equals("获取短信验证码失败")); // no such user yet

        post("regist", "username", "13800000003", "password", "abc123");
        String code = getCode(activity);
        type(activity, R.id.et_password, "new123");
        type(activity, R.id.et_captcha, code);
        type(activity, R.id.et_phone, "13800000002"); // not the number the code went to
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals(activity.getString(R.string.error_captcha), toast());
        type(activity, R.id.et_phone, "13800000003");
        activity.findViewById(R.id.btn_register).performClick();
        // The activity finishes only after the server accepts the new password.
        waitFor(activity::isFinishing);
        // The old password must now fail with result "0", and the new one must succeed.
        assertEquals("0", post("login", "username", "13800000003", "password", "abc123").getString("result"));
        assertEquals("1", post("login", "username", "13800000003", "password", "new123").getString("result"));
    }

    @Test
    public void hexStringsGiveEveryByteValue() {
        // Covers 0x00, 0x7f, 0x80 and 0xff, so bytes with the high bit set must come out as
        // negative Java bytes.
        assertArrayEquals(new byte[] {0x00, 0x7f, (byte) 0x80, (byte) 0xff}, DESUtils.HexString2Bytes("007f80ff"));
    }

    @Test
    public void logoutClearsCredentialsAndOpensLogin() throws Exception {
        post("regist", "username", "13800000004", "password", "abc123");
        // Credentials are stored directly, so MoreActivity opens as it would for a logged-in user.
        storeCredentials("13800000004", "abc123");
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
        activity.findViewById(R.id.bt_logout).performClick();
        confirm(null, null);
        assertEquals(LoginActivity.class.getName(), started(activity));
        // Logout must clear both the name and the password, so their getters return null.
        assertNull(SharedPreferencesUtils.getUserName(app));
        assertNull(SharedPreferencesUtils.getUserPassWord(app));
    }

    /**
     * Builds a new FlashActivity and advances shadow time 100 ms per round until it starts a
     * screen, then returns that screen's class name.
     */
    private String flash() throws InterruptedException {
        FlashActivity activity = Robolectric.buildActivity(FlashActivity.class).setup().get();
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        return started(activity);
    }

    @Test
    public void autoLoginOpensHomeOnlyForAcceptedCredentials() throws Exception {
        // With no stored credentials, the launcher must go to login.
        assertEquals(LoginActivity.class.getName(), flash());
        post("regist", "username", "13800000005", "password", "abc123");
        storeCredentials("13800000005", "abc123");
        // Stored credentials that the server accepts lead to BindActivity.
        assertEquals(BindActivity.class.getName(), flash());
        storeCredentials("13800000005", "other1");
        // A stored password the server rejects sends the user back to login.
        assertEquals(LoginActivity.class.getName(), flash());
    }

    /**
     * Expands a four-digit short id to a full UUID; "fe21" becomes
     * 0000fe21-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** The tag connected, with the service the app writes its commands to. */
    private void connectTag(String address) {
        ReflectionHelpers.setStaticField(BleManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BleClass.class, "mInstance", null);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The BLE feature flag is turned on so code that checks FEATURE_BLUETOOTH_LE proceeds.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        assertTrue(BleManager.getInstance().startConnectBleDeviceByAddress(address));
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().get(0);
        // Offers service fe20 with a writable characteristic fe21 for discovery, so writes the app
        // makes after connecting have a target.
        BluetoothGattService service = new BluetoothGattService(uuid("fe20"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fe21"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(address);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tagRecordsReachServerAndDatabase() throws Exception {
        String tag = "C0:11:22:33:44:06";
        post("regist", "username", "13800000006", "password", "abc123");
        storeCredentials("13800000006", "abc123");
        // The tag's address is passed in the "address" extra.
        Intent naming = new Intent(app, ConnectingActivity.class).putExtra("address", tag);
        ConnectingActivity connecting = Robolectric.buildActivity(ConnectingActivity.class, naming).setup().get();
        // Picks the preset name button, then the bar's right button saves the tag.
        connecting.findViewById(R.id.bt_item_name_key).performClick();
        connecting.findViewById(R.id.tv_bar_right).performClick();
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shadowOf(connecting).peekNextStartedActivity() != null;
        });
        assertEquals(BindActivity.class.getName(), shadowOf(connecting).getNextStartedActivity().getComponent().getClassName());
        // Saving must store the tag locally with the chosen name and send it to the server before
        // BindActivity opens.
        assertEquals("钥匙", DeviceImpl.getInstance(app).getByAddress(tag).getDeviceName());
        // "response" holds the user's tag list as text, so contains is enough to find a name.
        String tags = post("getBleDevInfo", "username", "13800000006").getString("response");
        assertTrue(tags, tags.contains("钥匙"));

        Intent settings = new Intent(app, DevSettingsActivity.class).putExtra("address", tag).putExtra("name", "钥匙");
        DevSettingsActivity activity = Robolectric.buildActivity(DevSettingsActivity.class, settings).setup().get();
        activity.findViewById(R.id.tv_dev_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The renaming dialog's own view is the EditText that receives the new name.
        confirm((EditText) shadowOf(dialog).getView(), "书包");
        // The rename must reach both the local database and the server.
        waitFor(() -> "书包".equals(DeviceImpl.getInstance(app).getByAddress(tag).getDeviceName()));
        assertTrue(post("getBleDevInfo", "username", "13800000006").getString("response").contains("书包"));

        // The tag is connected before deleting, so the delete runs with a live link to the tag.
        connectTag(tag);
        activity.findViewById(R.id.tv_delete).performClick();
        confirm(null, null);
        waitFor(() -> DeviceImpl.getInstance(app).getByAddress(tag) == null);
        // "[]" is the server's answer for a user with no tags left.
        assertEquals("[]", post("getBleDevInfo", "username", "13800000006").getString("response"));
        // Three seconds of shadow time let the delayed return to BindActivity run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(BindActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a tag out of reach: "删除失败", then the forced delete removes it here and on the server
        String lost = "C0:11:22:33:44:07";
        // This second tag exists on the server and locally, but it is never connected.
        post("insertBleDevInfo", "username", "13800000006", "address", lost, "devname", "钱包");
        Device device = new Device();
        device.setAddress(lost);
        DeviceImpl.getInstance(app).create(device);
        Intent lostSettings = new Intent(app, DevSettingsActivity.class).putExtra("address", lost).putExtra("name", "钱包");
        DevSettingsActivity forced = Robolectric.buildActivity(DevSettingsActivity.class, lostSettings).setup().get();
        forced.findViewById(R.id.tv_delete).performClick();
        confirm(null, null);
        // The first confirm accepted the delete. One shadow second later the failed delete must
        // have opened the forced-delete dialog that the next confirm accepts.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        confirm(null, null); // "确定强制删除？"
        ShadowLooper.idleMainLooper();
        // A forced delete removes the local row at once; the server removal and the return to
        // BindActivity follow later.
        assertNull(DeviceImpl.getInstance(app).getByAddress(lost));
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shadowOf(forced).peekNextStartedActivity() != null;
        });
        assertEquals(BindActivity.class.getName(), shadowOf(forced).getNextStartedActivity().getComponent().getClassName());
        // After three more seconds no further activity may start, so the forced path opens
        // BindActivity only once.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(forced).getNextStartedActivity());
        assertEquals("[]", post("getBleDevInfo", "username", "13800000006").getString("response"));
    }
}
