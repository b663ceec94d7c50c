/*
 * Signs a user in by phone number and password against the server, then stores the returned
 * profile locally and fetches the user's bound devices. A click on the login button reads the
 * trimmed input into the phone and password fields. login checks them with isCanLogin and only
 * then posts a JSON login request through the shared Volley queue. The success callback writes the
 * profile to SharedPreferences before calling getMyDevInfo, which reads the username back from
 * those preferences, then opens BindActivity and finishes this screen. The other two links open
 * the reset and register screens.
 */
package com.mitano.btfinder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mitano.btfinder.MyApplication;
import com.mitano.btfinder.R;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.myview.CustomProgressDialog;
import com.mitano.btfinder.server.ble.DeviceService;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;
import com.mitano.btfinder.util.Constant;
import com.mitano.btfinder.util.DESUtils;
import com.mitano.btfinder.util.MD5Utils;
import com.mitano.btfinder.util.PatternUtils;
import com.mitano.btfinder.util.SharedPreferencesUtils;
import com.mitano.btfinder.util.StringUtils;
import com.mitano.btfinder.util.ToastUtil;
import com.mitano.btfinder.util.WifiUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "LoginActivity";

    private EditText etPhone;

    private EditText etPassword;

    /**
     * Holds the trimmed phone captured on the last login click; isCanLogin and the request body
     * read this field, not the EditText.
     */
    private String phone;

    /**
     * Trimmed password from the last login click, read by isCanLogin and encrypted by login.
     */
    private String password;

    private TextView tvTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.initView();
    }

    public void initView() {
        this.findViewById(R.id.tv_register).setOnClickListener(this);
        this.findViewById(R.id.tv_forget_pwd).setOnClickListener(this);
        this.findViewById(R.id.btn_login).setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("登录");
        this.etPhone = (EditText) findViewById(R.id.et_phone);
        this.etPassword = (EditText) findViewById(R.id.et_password);
    }

    /**
     * 按钮监听事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // Both fields must be filled before login(), because validation and the request
                // read them instead of the views.
                this.phone = this.getPhone();
                this.password = this.getPassword();
                this.login();
                break;

            case R.id.tv_forget_pwd:
                Intent startReset = new Intent(this, ResetUserActivity.class);
                this.startActivity(startReset);
                break;

            case R.id.tv_register:
                Intent startRegister = new Intent(this, RegisterActivity.class);
                this.startActivity(startRegister);
                break;

            default:
                break;
        }
    }

    /**
     * 登录
     */
    public void login() {
        // When validation fails nothing is sent; isCanLogin has already shown the matching toast.
        if (this.isCanLogin()) {
            String mUserName = null, mPassword = null;
            try {
                mUserName = DESUtils.encrypt(phone);
                // 用户名以明文发送，只有密码经DES加密
                mUserName = phone;
                // If encryption throws, the stack trace is printed and execution continues with
                // mPassword still null.
                mPassword = DESUtils.encrypt(password);
                Log.e(TAG, "mUserName: " + mUserName);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // The dialog opens before the request is queued and is closed by both the success and
            // the error callback.
            CustomProgressDialog.showProgressDialog(LoginActivity.this, "正在登录中...");
            RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
            // The Android ID is not sent as its own field; it only feeds the signature below.
            String mMac = WifiUtils.getAndroidID(LoginActivity.this);
            String mReTime = (System.currentTimeMillis() + "");
            // The sign is the MD5 of username, encrypted password and Android ID joined with no
            // separator; it is also saved on success.
            String mSign = MD5Utils.stringToMD5(mUserName + mPassword + mMac);

            //通过一个map组装参数并将其转化为jsonObject
            final String finalMPassword = mPassword;
            // The four string entries become the JSON body of the request.
            Map<String, String> temp = new HashMap<String, String>();
            temp.put("username", mUserName);
            temp.put("password", mPassword);
            temp.put("sign", mSign);
            temp.put("retime", mReTime);
            JSONObject jsonObject = new JSONObject(temp);
            // A body is passed, so Volley sends this as a POST. The listener captures
            // finalMPassword and mSign; mPassword is assigned more than once, so it could not be
            // captured directly.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "login", jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            CustomProgressDialog.closeProgressDialog();
                            Log.e("TAG", jsonObject.toString());// 输出返回对象
                            if (jsonObject == null) {
                                ToastUtil.showWarnToast(LoginActivity.this, "网络繁忙，请稍后再试");
                            } else {
                                JSONObject userinfo = null;
                                String str   = null;
                                String response =null;
                                try {
                                    // Both "result" and "response" must be present; a missing key
                                    // throws JSONException, which is only printed, leaving the
                                    // dialog closed and no message shown.
                                    str = jsonObject.getString("result");
                                    response = jsonObject.getString("response");
                                    // "1" means success and "response" then holds a nested JSON
                                    // string with the profile; "0" shows the response text as the
                                    // error; any other value does nothing.
                                    if (str.equals("1")) {
                                        ToastUtil.showWarnToast(LoginActivity.this, "登录成功");
                                        userinfo = new JSONObject(response);
                                        // 保存登录信息到本地
                                        SharedPreferencesUtils.editUserName(LoginActivity.this, userinfo.getString("uname"));
                                        // The DES-encrypted password is stored, not the typed
                                        // text.
                                        SharedPreferencesUtils.editUserPassWord(LoginActivity.this, finalMPassword);
                                        SharedPreferencesUtils.editSign(LoginActivity.this, mSign);
                                        SharedPreferencesUtils.editGender(LoginActivity.this, userinfo.getString("sex"));
                                        SharedPreferencesUtils.editIco(LoginActivity.this, userinfo.getString("ico"));
                                        SharedPreferencesUtils.editUName(LoginActivity.this, userinfo.getString("name"));
                                        // Runs after editUserName so the device request uses the
                                        // uname just saved; its request is asynchronous and may
                                        // finish after finish() below.
                                        getMyDevInfo();
                                        Intent startBind = new Intent(LoginActivity.this, BindActivity.class);
                                        startActivity(startBind);
                                        finish();
                                        Log.e(TAG, "userinfo: " + response);
                                    }
                                    if (str.equals("0")) {
                                        ToastUtil.showWarnToast(LoginActivity.this, response);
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
                            Log.e("TAG", volleyError.getMessage(), volleyError);
                            CustomProgressDialog.closeProgressDialog();
                            ToastUtil.showWarnToast(LoginActivity.this, "网络繁忙，请稍后再试");
                        }
                    });
            requestQueue.add(jsonObjectRequest); //不要忘记加入队列中
        }
    }

    /**
     * 判断是否能登录
     *
     * @return 能登录返回true，否则返回false
     */
    private boolean isCanLogin() {
        // Checks run in order (empty phone, phone format, empty password, letters-or-digits
        // password) and only the first failure is toasted.
        boolean canLogin = false;
        if (StringUtils.isEmptyOrNull(this.phone)) {
            ToastUtil.showWarnToast(LoginActivity.this, R.string.hint_input_phone_number);
        } else if (!PatternUtils.isPhone(this.phone)) {
            ToastUtil.showWarnToast(LoginActivity.this, R.string.register_error_phone);
        } else if (StringUtils.isEmptyOrNull(this.password)) {
            ToastUtil.showWarnToast(LoginActivity.this, R.string.hint_input_pwd);
        } else if (!PatternUtils.isCharacterByLetterOrNumber(this.password)) {
            ToastUtil.showWarnToast(LoginActivity.this, R.string.register_set_password);
        } else {
            canLogin = true;
        }

        return canLogin;
    }

    /**
     * 获取登录密码
     *
     * @return password
     */
    private String getPassword() {
        // Trimming keeps surrounding spaces out of validation and the request.
        return this.etPassword.getText().toString().trim();
    }

    /**
     * 获取电话号码号码
     *
     * @return phone
     */
    private String getPhone() {
        return this.etPhone.getText().toString().trim();
    }

    /**
     * 网络请求（获取已绑定的设备信息并保存到本地）
     */
    public void getMyDevInfo() {
        RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
        // This is the "uname" stored by the login callback, so the call must follow that save.
        String username = SharedPreferencesUtils.getUserName(LoginActivity.this);

        //通过一个map组装参数并将其转化为jsonObject
        Map<String, String> temp = new HashMap<String, String>();
        temp.put("username", username);
        JSONObject jsonObject = new JSONObject(temp);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "getBleDevInfo", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject == null) {
                    ToastUtil.showWarnToast(LoginActivity.this, "网络繁忙，请稍后再试");
                } else {
                    JSONArray arr = null;
                    String str = null;
                    String response = null;
                    try {
                        str = jsonObject.getString("result");
                        response = jsonObject.getString("response");
                        Log.e(TAG, "devinfo: " + response);
                        // On "1" the response string is parsed as an array of bound devices; an
                        // empty array stores nothing.
                        if (str.equals("1")) {
                            arr = new JSONArray(response);
                            // One Device instance is reused for every array entry; each pass
                            // overwrites address, name, position, time, ID and bind flag before
                            // createOrUpdate.
                            Device device = new Device();
                            device.setLatitude(Constant.mLatitude);
                            device.setLongitude(Constant.mLongitude);
                            device.setDeviceID(1000 + MyApplication.deviceCount);
                            DeviceService deviceService = DeviceImpl.getInstance(LoginActivity.this);
                            Log.e(TAG, "devinfo: " + response);
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject temp = (JSONObject) arr.get(i);
                                device.setAddress(temp.getString("address"));
                                // The disconnect time is stamped with the current time for each
                                // stored device.
                                device.setDisconnectTime(System.currentTimeMillis());
                                device.setDeviceName(temp.getString("devname"));
                                device.setLatitude(temp.getDouble("latitude"));
                                device.setLongitude(temp.getDouble("longitude"));
                                // IDs start at 1000 plus MyApplication.deviceCount and increase by
                                // index, e.g. deviceCount 2 and three entries give 1002, 1003 and
                                // 1004.
                                device.setDeviceID(1000 + MyApplication.deviceCount + i);
                                // 1 marks the device as bound.
                                device.setBind(1);
                                deviceService.createOrUpdate(device);
                            }
                        }
                        if (str.equals("0")) {
                            ToastUtil.showWarnToast(LoginActivity.this, response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // This request shows no progress dialog, so the error path only toasts and logs.
                ToastUtil.showWarnToast(LoginActivity.this, "网络繁忙，请稍后再试1");
                Log.e("TAG", volleyError.getMessage(), volleyError);
            }
        });
        requestQueue.add(jsonObjectRequest); //不要忘记加入队列中
    }
}
