/*
 * Names a newly found Bluetooth device and registers it. The device address arrives as an intent
 * extra. The user picks a preset name or types one, then taps the toolbar "done" text, which
 * NoDoubleClickListener throttles before calling saveDevice. saveDevice posts the username,
 * address and name as JSON to the server's insertBleDevInfo endpoint through the shared Volley
 * queue. If the server returns "1", the device is stored locally, and any failure disconnects the
 * device over BLE. The result reaches mHandler one second later as message 1 (open BindActivity)
 * or message 2 (show a toast and close).
 */
package com.mitano.btfinder.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mitano.btfinder.MyApplication;
import com.mitano.btfinder.R;
import com.mitano.btfinder.ble.BleManager;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.server.ble.DeviceService;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;
import com.mitano.btfinder.util.Constant;
import com.mitano.btfinder.util.LogUtil;
import com.mitano.btfinder.util.SharedPreferencesUtils;
import com.mitano.btfinder.util.ToastUtil;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * connecting activity
 *
 */
@SuppressLint("NewApi")
public class ConnectingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ConnectingActivity.class.getName() + "tiger";

    private RelativeLayout toolbar;
    private TextView tvTitle, tvRight;
    private Button btNameKey, btNameWallet, btNameLaptops, btNameSatchel, btNameSuitcase, btNameOthers;
    private EditText etName;
    private ProgressDialog mVProgressDialog;
    /**
     * Filled from the "address" extra in onCreate; an empty value means there is no device to
     * save.
     */
    private String address = "";


    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // what values: 1 means the server accepted the device and the local save worked; 2
            // covers every failure path in saveDevice.
            switch (msg.what) {
                // The dialog closes first, then BindActivity replaces this screen. finish()
                // removes this screen from the back stack, so Back does not return to it.
                case 1:
                    closeProgressDialog();
                    Intent intent = new Intent(ConnectingActivity.this, BindActivity.class);
                    startActivity(intent);
                    ConnectingActivity.this.finish();
                    break;

                case 2:
                    // The failure path also closes the screen, so to retry the user has to open it
                    // again.
                    closeProgressDialog();
                    ToastUtil.showToast(getApplicationContext(), "保存失败");
                    ConnectingActivity.this.finish();
                    break;

                default:
                    break;

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only asks for the activity to close. onCreate keeps running and still inflates
        // the layout below.
        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                address = b.getString("address");
            } else {
                finish();
            }
        }
        // An empty address also closes the screen, because a device cannot be saved without one.
        if ("".equals(address)) {
            finish();
        }
        setContentView(R.layout.activity_connecting);

        initView();
        initOtherView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The six preset buttons share this activity's onClick; the name field is read only when
     * saving.
     */
    public void initOtherView() {
        btNameKey = (Button) findViewById(R.id.bt_item_name_key);
        btNameWallet = (Button) findViewById(R.id.bt_item_name_wallet);
        btNameLaptops = (Button) findViewById(R.id.bt_item_name_laptops);
        btNameSatchel = (Button) findViewById(R.id.bt_item_name_satchel);
        btNameSuitcase = (Button) findViewById(R.id.bt_item_name_suitcase);
        btNameOthers = (Button) findViewById(R.id.bt_item_name_others);
        etName = (EditText) findViewById(R.id.et_name);
        btNameKey.setOnClickListener(this);
        btNameWallet.setOnClickListener(this);
        btNameLaptops.setOnClickListener(this);
        btNameSatchel.setOnClickListener(this);
        btNameSuitcase.setOnClickListener(this);
        btNameOthers.setOnClickListener(this);


    }

    public void initView() {
        toolbar = (RelativeLayout) findViewById(R.id.actionbar);
        tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tvRight = (TextView) toolbar.findViewById(R.id.tv_bar_right);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText("完成");
        // Saving goes through a separate throttling listener, not this activity's onClick, so taps
        // less than one second apart cannot queue two server requests.
        tvRight.setOnClickListener(new NoDoubleClickListener());
        tvTitle.setText("搜索");
        ImageView ivLeft = (ImageView) findViewById(R.id.iv_bar_left);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.mipmap.ic_close_actionbar);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectingActivity.this.onBackPressed();
            }
        });
    }

    public class NoDoubleClickListener implements View.OnClickListener {

        /**
         * Measured in milliseconds.
         */
        public static final int MIN_CLICK_DELAY_TIME = 1000;
        /**
         * Starts at 0, so the first click always passes: any current epoch time minus 0 is far
         * above 1000.
         */
        private long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Example: an accepted click at t=5000 sets lastClickTime to 5000. A click at 5600
            // gives 600, which is not above 1000, so it is ignored and does not move
            // lastClickTime. A click at 6100 gives 1100, so it is accepted.
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                saveDevice();
            }
        }
    }

    private void saveDevice() {
        // The dialog is shown before validation and is closed again right away if the name turns
        // out to be empty.
        showProgressDialog("正在保存....");
        // Trimming makes a name of only spaces count as empty.
        String deviceName = etName.getText().toString().trim();
        if ("".equals(deviceName)) {
            Toast.makeText(this, "请输入设备名称", Toast.LENGTH_SHORT).show();
            closeProgressDialog();
        } else {
            // Built before the request and declared final so the listeners can use it. It is
            // written to local storage only after the server accepts it.
            final Device device = new Device();
            device.setAddress(address);
            long time = System.currentTimeMillis();
            // The disconnect time is the save time, and the coordinates are the values held in
            // Constant at this moment.
            device.setDisconnectTime(time);
            device.setDeviceName(deviceName);
            device.setLatitude(Constant.mLatitude);
            device.setLongitude(Constant.mLongitude);
            // Example: with deviceCount at 0 the ID is 1000. This method does not change the
            // counter.
            device.setDeviceID(MyApplication.deviceCount + 1000);
            device.setStatus(1);
            // The username is sent as stored in preferences, without the DESUtils.decrypt step
            // DeclareLostActivity uses before showing it.
            String username = SharedPreferencesUtils.getUserName(this);

            RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();

            // These three strings become the JSON body. Given a non-null body, this
            // JsonObjectRequest constructor sends a POST.
            HashMap<String, String> json = new HashMap<>();
            json.put("username", username);
            json.put("address", address);
            json.put("devname", deviceName);
            JsonObjectRequest jsonObjectRequest =
                    new JsonObjectRequest(MyApplication.SERVER_URL + "insertBleDevInfo",
                            new JSONObject(json),
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject jsonObject) {
                                    // A null body only shows a busy-network warning.
                                    if (jsonObject == null) {
                                        ToastUtil.showWarnToast(ConnectingActivity.this, "网络繁忙，请稍后再试");
                                    } else {
                                        try {
                                            // getString throws JSONException if "result" or
                                            // "response" is missing; the exception goes to the
                                            // catch below, where it is only printed.
                                            String str = jsonObject.getString("result");
                                            String response = jsonObject.getString("response");
                                            // "1" means the server accepted the device. It is then
                                            // created in local storage, and only a successful
                                            // create leads to message 1.
                                            if (str.equals("1")) {
                                                Log.e(TAG, "devinfo: " + response);
                                                DeviceService deviceService = DeviceImpl.getInstance(ConnectingActivity.this);
                                                boolean created = deviceService.create(device);
                                                if (created) {
                                                    Message message = new Message();
                                                    message.what = 1;
                                                    mHandler.sendMessageDelayed(message, 1000);
                                                } else {
                                                    BleManager.getInstance().disconnect(device.getAddress());
                                                    Message message = new Message();
                                                    message.what = 2;
                                                    LogUtil.i(TAG, " create devices failed3 ");
                                                    mHandler.sendMessageDelayed(message, 1000);
                                                }
                                            }
                                            // "0" is a rejection: the server's response text is
                                            // shown as a warning, then the same disconnect and
                                            // failure message follow. Any other result value
                                            // matches neither branch.
                                            if (str.equals("0")) {
                                                ToastUtil.showWarnToast(ConnectingActivity.this, response);
                                                BleManager.getInstance().disconnect(device.getAddress());
                                                Message message = new Message();
                                                message.what = 2;
                                                LogUtil.i(TAG, " create devices failed2 ");
                                                mHandler.sendMessageDelayed(message, 1000);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // A network or HTTP error gets the same cleanup as a server
                                    // rejection.
                                    BleManager.getInstance().disconnect(device.getAddress());
                                    Message message = new Message();
                                    message.what = 2;
                                    LogUtil.i(TAG, " create devices failed1 ");
                                    mHandler.sendMessageDelayed(message, 1000);
                                    Log.e("TAG", volleyError.getMessage(), volleyError);
                                }
                            });
            // Adding the request to the queue sends it on Volley's worker threads; both listeners
            // are then called back on the main thread.
            requestQueue.add(jsonObjectRequest);
        }
    }

    @Override
    public void onClick(View v) {
        // Each preset selects its own button, deselects the other five and writes its label into
        // the name field, where the user can still edit it before saving. A new preset needs a
        // line in every case.
        switch (v.getId()) {
            case R.id.bt_item_name_key:
                btNameKey.setSelected(true);
                btNameWallet.setSelected(false);
                btNameLaptops.setSelected(false);
                btNameSatchel.setSelected(false);
                btNameSuitcase.setSelected(false);
                btNameOthers.setSelected(false);
                etName.setText("钥匙");
                break;
            case R.id.bt_item_name_wallet:
                btNameKey.setSelected(false);
                btNameWallet.setSelected(true);
                btNameLaptops.setSelected(false);
                btNameSatchel.setSelected(false);
                btNameSuitcase.setSelected(false);
                btNameOthers.setSelected(false);
                etName.setText("钱包");
                break;
            case R.id.bt_item_name_laptops:
                btNameKey.setSelected(false);
                btNameWallet.setSelected(false);
                btNameLaptops.setSelected(true);
                btNameSatchel.setSelected(false);
                btNameSuitcase.setSelected(false);
                btNameOthers.setSelected(false);
                etName.setText("笔记本电脑");
                break;
            case R.id.bt_item_name_satchel:
                btNameKey.setSelected(false);
                btNameWallet.setSelected(false);
                btNameLaptops.setSelected(false);
                btNameSatchel.setSelected(true);
                btNameSuitcase.setSelected(false);
                btNameOthers.setSelected(false);
                etName.setText("挎包");
                break;
            case R.id.bt_item_name_suitcase:
                btNameKey.setSelected(false);
                btNameWallet.setSelected(false);
                btNameLaptops.setSelected(false);
                btNameSatchel.setSelected(false);
                btNameSuitcase.setSelected(true);
                btNameOthers.setSelected(false);
                etName.setText("旅行箱");
                break;
            case R.id.bt_item_name_others:
                btNameKey.setSelected(false);
                btNameWallet.setSelected(false);
                btNameLaptops.setSelected(false);
                btNameSatchel.setSelected(false);
                btNameSuitcase.setSelected(false);
                btNameOthers.setSelected(true);
                etName.setText("其他");
                break;
        }
    }

    private void showProgressDialog(String progressText) {
        // Any earlier dialog is closed first, so the field never drops a dialog that is still
        // showing.
        closeProgressDialog();
        mVProgressDialog = new ProgressDialog(this);
        mVProgressDialog.setMessage(progressText);
        mVProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside the dialog do not dismiss it, so the spinner stays up until a result
        // arrives or the name check fails.
        mVProgressDialog.setCanceledOnTouchOutside(false);
        mVProgressDialog.show();
    }

    private void closeProgressDialog() {
        if (mVProgressDialog != null && mVProgressDialog.isShowing())
            mVProgressDialog.cancel();
        // Set to null even when the dialog was not showing, so the next showProgressDialog always
        // makes a new dialog.
        mVProgressDialog = null;
    }



}
