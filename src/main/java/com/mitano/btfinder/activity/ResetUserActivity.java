/*
 * Runs a password-reset screen that works from a phone number. Tapping the SMS button reads the
 * phone field and asks the server for a verification code. On success it stores the code and the
 * number it went to, then counts the button down for 60 seconds through mHandler. Tapping submit
 * re-reads all three fields and checks them locally against that stored code. Only then does it
 * post the DES-encrypted phone and new password to the UpdateUser endpoint. A code must be fetched
 * first, and it must still be within its countdown, or submit is rejected.
 */
package com.mitano.btfinder.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mitano.btfinder.MyApplication;
import com.mitano.btfinder.R;
import com.mitano.btfinder.myview.CustomProgressDialog;
import com.mitano.btfinder.util.DESUtils;
import com.mitano.btfinder.util.LogUtil;
import com.mitano.btfinder.util.PatternUtils;
import com.mitano.btfinder.util.StringUtils;
import com.mitano.btfinder.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves all three tappable views: back arrow, send-code button and submit button.
 */
public class ResetUserActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ResetUserActivity";
    private ImageView ivLeft;
    private TextView tvTitle;
    private Button btnSubmit;
    private EditText etPhone;
    private EditText etPassword;
    private EditText etCaptcha;
    private Button btnRegister;
    private Button btnSms;
    
    /**
     * True while a code request is in flight. postCaptcha returns early while it is set, so
     * repeated taps send no duplicate requests. Both response listeners clear it.
     */
    private boolean captchaGetting = false;
    private String phone;
    private String password;
    private String captcha;
    /**
     * Stays null until a code request succeeds, and goes back to null when the countdown reaches
     * zero.
     */
    private String vCode;
    /**
     * Checked together with vCode, so a code fetched for one number is rejected if the phone field
     * is later changed to another.
     */
    private String vCodePhone;// 验证码所发往的号码
    /**
     * Seconds left before the SMS button is re-enabled. A successful request sets it to 60 and
     * each handler tick decrements it.
     */
    private int mCaptchaTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registerandrest);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending tick so the handler does not update btnSms or reschedule itself after
        // the activity is gone.
        mHandler.removeMessages(256);// 停止验证码倒计时
        super.onDestroy();
    }


    public void initView() {
        ivLeft = (ImageView) findViewById(R.id.action_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        // btnSubmit and btnRegister both look up R.id.btn_register, so they are the same button,
        // and onClick handles it under that id.
        btnSubmit = (Button)findViewById(R.id.btn_register);
        ivLeft.setVisibility(View.VISIBLE);
        tvTitle.setText("重置密码");
        ivLeft.setOnClickListener(this);
        btnSubmit.setText("提交");
        btnSubmit.setOnClickListener(this);
        
        etPhone = (EditText) findViewById(R.id.et_phone);
        etPassword = (EditText) findViewById(R.id.et_password);
        etCaptcha = (EditText) findViewById(R.id.et_captcha);
        btnRegister = (Button) findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);
        btnSms = (Button) findViewById(R.id.btn_sms);
        btnSms.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every branch re-reads the EditTexts, trimmed, so validation and requests always use the
        // text on screen at tap time, not earlier values.
        switch (v.getId()) {
            case R.id.btn_sms:
                phone = getPhone();
                postCaptcha();
                break;
            case R.id.btn_register:
                phone = getPhone();
                password = getPassword();
                captcha = getCaptcha();
                ResetUser();
                break;
            case R.id.action_left:
                finish();
                break;
        }
    }
    /**
     * Returns without any request if isCanRegister fails. Otherwise it shows a progress dialog
     * that either listener closes, and queues one JSON POST on the shared application queue.
     */
    private void ResetUser() {
        if (!isCanRegister()) {
            return;
        }
        String mUserName = null;
        String mPassword = null;
        try {
            mUserName = DESUtils.encrypt(phone);
            mPassword = DESUtils.encrypt(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CustomProgressDialog.showProgressDialog(ResetUserActivity.this,"正在修改中...");
        RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
        Map<String, String> maps = new HashMap<String, String>();
        // The body is a flat JSON object: username is the encrypted phone, datatype is the fixed
        // "upass", and newdata is the encrypted password.
        maps.put("username", mUserName);
        maps.put("datatype", "upass");
        maps.put("newdata", mPassword);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "UpdateUser", new JSONObject(maps), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                CustomProgressDialog.closeProgressDialog();
                Log.e("TAG", jsonObject.toString());
                String result = null;
                String respose = null;
                if (jsonObject == null) {
                    ToastUtil.showWarnToast(ResetUserActivity.this, "网络繁忙，请稍后再试");
                    return;
                } else {
                    try {
                        result = jsonObject.getString("result");
                        respose = jsonObject.getString("response");
                        // A result of "1" shows success and closes the screen. A result of "0"
                        // shows the server's own response text. Any other value only closes the
                        // progress dialog.
                        if (result.equals("1")) {
                            ToastUtil.showWarnToast(ResetUserActivity.this, "修改成功");
                            finish();
                            Log.e(TAG, "userinfo: " + respose);
                        }  if (result.equals("0")){
                            ToastUtil.showWarnToast(ResetUserActivity.this, respose);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("TAG", volleyError.getMessage(), volleyError);
                CustomProgressDialog.closeProgressDialog();
                ToastUtil.showWarnToast(ResetUserActivity.this, "网络繁忙，请稍后再试");
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Checks run in a fixed order and only the first failure is toasted. For example, a valid
     * phone with captcha "1234" after the countdown ended has vCode null, so captcha.equals(vCode)
     * is false and error_captcha is shown.
     */
    public boolean isCanRegister() {
        if (StringUtils.isEmptyOrNull(phone)) {
            ToastUtil.showWarnToast(this, R.string.hint_input_phone_number);
        } else if (!PatternUtils.isPhone(phone)) {
            ToastUtil.showWarnToast(this, R.string.register_error_phone);
        } else if (StringUtils.isEmptyOrNull(captcha)) {
            ToastUtil.showWarnToast(this, R.string.hint_captcha);
        } else if (!captcha.equals(vCode) || !phone.equals(vCodePhone)) {
            ToastUtil.showWarnToast(this, R.string.error_captcha);
        } else if (StringUtils.isEmptyOrNull(password)) {
            ToastUtil.showWarnToast(this, R.string.hint_input_pwd);
        } else if (!PatternUtils.isCharacterByLetterOrNumber(password)) {
            ToastUtil.showWarnToast(this, R.string.register_set_password);
        } else {
            return true;
        }
        return false;
    }

    private String getPassword() {
        return etPassword.getText().toString().trim();
    }

    public String getCaptcha() {
        return etCaptcha.getText().toString().trim();
    }

    private String getPhone() {
        return etPhone.getText().toString().trim();
    }

    /**
     * Sends the phone only as the telphone query parameter of a GET-style request with a null
     * body. It does nothing while a request is pending or the number fails validation.
     */
    private void postCaptcha() {
        if (captchaGetting) {
            return;
        }
        if (StringUtils.isEmptyOrNull(phone)) {
            ToastUtil.showWarnToast(this, R.string.hint_input_phone_number);
        } else if (!PatternUtils.isPhone(phone)) {
            ToastUtil.showWarnToast(this, R.string.register_error_phone);
        } else {
            captchaGetting = true;
            CustomProgressDialog.showProgressDialog(ResetUserActivity.this, "正在获取验证码...");
            RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
            Map<String, String> maps = new HashMap<String, String>();
            maps.put("telphone", phone);
            // Captured when the request is made, so vCodePhone records the number the code was
            // actually requested for, even if the field changes before the reply.
            final String codePhone = phone;
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "getResetPwVCode?telphone=" + phone, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    String result = null;
                    String vcode = null;
                    // Cleared before the result is examined, so a rate-limit or failure reply
                    // still lets the user try again.
                    captchaGetting = false;
                    CustomProgressDialog.closeProgressDialog();
                    Log.e("TAG", jsonObject.toString());
                    if (jsonObject == null) {
                        ToastUtil.showWarnToast(ResetUserActivity.this, "网络繁忙，请稍后再试");
                        return;
                    } else {
                        try {
                            result = jsonObject.getString("result");
                            // "1" means success: the code is stored, the button is disabled and
                            // the countdown starts. "2" and "3" get their own toasts, and any
                            // other value gets the generic busy message.
                            if (result.equals("1")) {
                                vcode = jsonObject.getString("vcode");
                                LogUtil.e(TAG, "vcode received");
                                vCode = vcode;
                                vCodePhone = codePhone;
                                btnSms.setEnabled(false);
                                mCaptchaTime = 60;
                                btnSms.setText("重新获取（" + mCaptchaTime + "s)");
                                // The first tick comes after 1000 ms, so the button shows 60s for
                                // a full second before dropping to 59s.
                                mHandler.sendEmptyMessageDelayed(256, 1000);
                            }  else if (result.equals("2")){
                                ToastUtil.showWarnToast(ResetUserActivity.this, "短信验证码申请次数超过限制,请1小时后获取");
                            } else if (result.equals("3")){
                                ToastUtil.showWarnToast(ResetUserActivity.this, "获取短信验证码失败");
                            } else {
                                ToastUtil.showWarnToast(ResetUserActivity.this, "网络繁忙，请稍后再试");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("TAG", volleyError.getMessage(), volleyError);
                    captchaGetting = false;
                    CustomProgressDialog.closeProgressDialog();
                    ToastUtil.showWarnToast(ResetUserActivity.this, "网络繁忙，请稍后再试");
                }
            });
            requestQueue.add(jsonObjectRequest);
        }
    }

    // Counts the captcha resend button down once per second
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is bound to the looper of the thread that creates the activity, so these
            // button updates run there. Message code 256 is shared with postCaptcha and onDestroy.
            if (msg.what == 256) {
                mCaptchaTime--;
                // Starting from 60, ticks show 59 down to 1 and reschedule. The tick that reaches
                // 0 re-enables the button and clears vCode, so a code is usable for about 60
                // seconds.
                if (mCaptchaTime > 0) {
                    btnSms.setText("重新获取（" + mCaptchaTime + "s)");
                    mHandler.sendEmptyMessageDelayed(256, 1000);
                } else {
                    btnSms.setEnabled(true);
                    btnSms.setText("重新获取验证码");
                    vCode = null;
                }
            }
        }
    };
}
