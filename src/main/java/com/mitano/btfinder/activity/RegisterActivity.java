/*
 * Registers an account by phone number in two steps. A request fetches an SMS code into memory and
 * starts a 60-second countdown on the code button; the register button then checks the entered
 * fields against that code before posting DES-encrypted credentials with an MD5 sign. Both calls
 * go through the shared Volley RequestQueue, show a progress dialog and close it in both the
 * success and the error listener. vCode and vCodePhone link the two steps: only a successful code
 * response sets them, and the countdown clears vCode at zero, so registration must be submitted
 * inside that window. On success the profile is stored, earlier screens are finished and
 * BindActivity opens.
 */
package com.mitano.btfinder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mitano.btfinder.BTActivitysManager;
import com.mitano.btfinder.MyApplication;
import com.mitano.btfinder.R;
import com.mitano.btfinder.activity.about.WebViewActivity;
import com.mitano.btfinder.myview.CustomProgressDialog;
import com.mitano.btfinder.util.DESUtils;
import com.mitano.btfinder.util.LogUtil;
import com.mitano.btfinder.util.MD5Utils;
import com.mitano.btfinder.util.PatternUtils;
import com.mitano.btfinder.util.SharedPreferencesUtils;
import com.mitano.btfinder.util.StringUtils;
import com.mitano.btfinder.util.ToastUtil;
import com.mitano.btfinder.util.WifiUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "RegisterActivity";
    private LinearLayout llUserAgreement;
    private TextView tvUserAgreement;
    private Button btnSms, btnRegister;
    private EditText etPhone, etCaptcha, etPassword;
    private ImageView ivLeft;
    private TextView tvTitle;
    /**
     * Blocks overlapping code requests; it is set before sending and cleared in both listeners.
     */
    private boolean captchaGetting = false;
    /**
     * Null until a code arrives and null again after the countdown ends, so the equals check in
     * isCanRegister then fails for any input.
     */
    private String vCode;
    private String vCodePhone;// 验证码所发往的号码
    private String phone;
    private String captcha;
    private String password;
    /**
     * Seconds left on the code button; each handler message removes one.
     */
    private int mCaptchaTime = 0;
    /**
     * Built with no Looper argument, so it runs on the thread that creates the activity, and
     * handleMessage can update btnSms directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 验证码倒计时
            if (msg.what == 256) {
                // postCaptcha shows 60 and sends the first message one second later, which makes
                // it 59. The message that brings it to 0 re-enables the button, about 60 seconds
                // after the code arrived.
                mCaptchaTime--;
                if (mCaptchaTime > 0) {
                    btnSms.setText("重新获取（" + mCaptchaTime + "s)");
                    // Each tick schedules the next, so the chain continues until the count reaches
                    // zero.
                    mHandler.sendEmptyMessageDelayed(256, 1000);
                } else {
                    btnSms.setEnabled(true);
                    // Clearing vCode makes an old code fail validation after the countdown.
                    vCode = null;
                    btnSms.setText("重新获取验证码");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registerandrest);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Pending tick messages are removed so the chain cannot touch btnSms after the activity is
        // destroyed.
        mHandler.removeMessages(256);// 停止验证码倒计时
        super.onDestroy();
    }

    /**
     * 初始化控件
     */
    public void initView() {
        ivLeft = (ImageView) findViewById(R.id.action_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        ivLeft.setVisibility(View.VISIBLE);
        tvTitle.setText("注册");
        // One onClick handles the back icon, both buttons and the agreement link.
        ivLeft.setOnClickListener(this);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etPassword = (EditText) findViewById(R.id.et_password);
        etCaptcha = (EditText) findViewById(R.id.et_captcha);
        btnRegister = (Button) findViewById(R.id.btn_register);
        btnSms = (Button) findViewById(R.id.btn_sms);
        btnRegister.setOnClickListener(this);
        btnSms.setOnClickListener(this);
        llUserAgreement = (LinearLayout) findViewById(R.id.ll_user_agreement);
        tvUserAgreement = (TextView) findViewById(R.id.tv_user_agreement);
        llUserAgreement.setVisibility(View.VISIBLE);
        tvUserAgreement.setOnClickListener(this);
    }

    /**
     * 页面按钮监听事件
     */
    @Override
    public void onClick(View v) {
        // Each branch reads the fields at click time, so validation always sees the current text.
        switch (v.getId()) {
            case R.id.btn_sms://获取手机验证码
                phone = getPhone();
                postCaptcha();
                break;
            case R.id.btn_register://用户注册
                phone = getPhone();
                password = getPassword();
                captcha = getCaptcha();
                register();// 注册
                break;
            case R.id.tv_user_agreement:// 用户协议
                // Opens the bundled asset page in WebViewActivity through startActivityByClass1.
                startActivityByClass1("用户协议", "file:///android_asset/useagreement.html");// 协议页
                break;
            case R.id.action_left:// 返回
                finish();
                break;
        }
    }

    /**
     * 用户注册
     */
    private void register() {
        // Nothing is sent unless every check passes; isCanRegister has already shown the reason
        // for the first one that fails.
        if (isCanRegister()) {
            String mUserName = null;
            String mPassword = null;
            try {
                mUserName = DESUtils.encrypt(phone);
                mPassword = DESUtils.encrypt(password);
                Log.e(TAG, "mUserName: " + mUserName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A final copy lets the anonymous listener store the encrypted password after the
            // response.
            final String finalMPassword = mPassword;
            CustomProgressDialog.showProgressDialog(this, "正在注册中...");

            RequestQueue queue = MyApplication.getInstance().getRequestQueue();
            // The Android ID only feeds the sign and is not sent as its own parameter.
            String mMac = WifiUtils.getAndroidID(this);//获取手机唯一码
            // Milliseconds since the epoch, sent as a string.
            String mReTime = System.currentTimeMillis() + "";//获取当前时间
            // The sign is the MD5 of the encrypted name, the encrypted password and the Android ID
            // joined in that order; it is saved on success.
            final String mSign = MD5Utils.stringToMD5(mUserName + mPassword + mMac);//生成sign值 调用工具类 MD5
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("username", mUserName);
            params.put("password", mPassword);
            params.put("sign", mSign);
            params.put("retime", mReTime);
            // Posts params as a JSON body to SERVER_URL + "regist"; Volley delivers both listeners
            // on the main thread, so they can touch views.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "regist", new JSONObject(params), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    CustomProgressDialog.closeProgressDialog();
                    Log.e("TAG", response.toString());
                    if (response == null) {
                        ToastUtil.showWarnToast(RegisterActivity.this, "网络繁忙，请稍后再试");
                    } else {
                        try {
                            // Both keys are read before branching; a missing key throws
                            // JSONException, which is caught below after the dialog is already
                            // closed.
                            String result = response.getString("result");
                            String mResponse = response.getString("response");
                            if (result.equals("1")) {//注册成功
                                // On success, "response" holds a JSON string that is parsed again
                                // to get the profile fields.
                                JSONObject jsonObject = new JSONObject(mResponse);
                                SharedPreferencesUtils.editUserName(RegisterActivity.this, jsonObject.getString("uname"));//服务器获取的名字
                                SharedPreferencesUtils.editUserPassWord(RegisterActivity.this, finalMPassword);// 经过 DES 加密的密码
                                SharedPreferencesUtils.editSign(RegisterActivity.this, mSign);
                                SharedPreferencesUtils.editGender(RegisterActivity.this, jsonObject.getString("sex"));
                                SharedPreferencesUtils.editIco(RegisterActivity.this, jsonObject.getString("ico"));
                                SharedPreferencesUtils.editUName(RegisterActivity.this, jsonObject.getString("name"));
                                ToastUtil.showWarnToast(RegisterActivity.this, "注册成功");
                                Log.e("RegisterActivity", "userinfo: " + mResponse);
                                // Earlier screens are finished through BTActivitysManager before
                                // BindActivity is opened from this context.
                                BTActivitysManager.getInstance().finishAllActivity();
                                startActivity(new Intent(RegisterActivity.this, BindActivity.class));//进入到绑定页面
                            }
                            // A result other than "1" or "0" shows nothing.
                            if (result.equals("0")) {//注册失败
                                // On failure, the server's "response" text becomes the toast.
                                ToastUtil.showWarnToast(RegisterActivity.this, mResponse);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("TAG", error.getMessage(), error);
                    // The dialog is closed here too, so it never stays open after a network error.
                    CustomProgressDialog.closeProgressDialog();
                    ToastUtil.showWarnToast(RegisterActivity.this, "网络繁忙，请稍后再试");
                }
            }
            );
            queue.add(jsonObjectRequest);
        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows its message and returns false. For
     * example, a valid phone with an empty captcha shows hint_captcha, and the password is never
     * checked.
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

    /**
     * Passes the page title and address to WebViewActivity under the keys "title" and "url".
     */
    private void startActivityByClass1(String title, String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("url", url);
        intent.putExtras(b);
        startActivity(intent);
    }

    private String getPassword() {
        // Trimmed, so leading and trailing spaces never reach validation or encryption.
        return etPassword.getText().toString().trim();
    }

    public String getCaptcha() {
        return etCaptcha.getText().toString().trim();
    }

    private String getPhone() {
        return etPhone.getText().toString().trim();
    }

    /**
     * 获取短信验证码
     */
    private void postCaptcha() {
        // Returns silently while a code request is in flight.
        if (captchaGetting) {
            return;
        }
        if (StringUtils.isEmptyOrNull(phone)) {
            ToastUtil.showWarnToast(this, R.string.hint_input_phone_number);
        } else if (!PatternUtils.isPhone(phone)) {
            ToastUtil.showWarnToast(this, R.string.register_error_phone);
        } else {
            captchaGetting = true;
            CustomProgressDialog.showProgressDialog(this, "正在获取验证码...");
            RequestQueue mQueue = MyApplication.getInstance().getRequestQueue();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("telphone", phone);
            // The phone goes in the query string and the request carries a null body.
            String mUrl = MyApplication.SERVER_URL + "getRegisterVCode?telphone=" + phone;
            // Captures the number at send time; phone may change before the response arrives, so
            // vCodePhone records the number actually used.
            final String codePhone = phone;

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(mUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Cleared first, so a later tap works even if parsing below throws.
                    captchaGetting = false;
                    CustomProgressDialog.closeProgressDialog();
                    Log.e("TAG", response.toString());
                    if (response == null) {
                        ToastUtil.showWarnToast(RegisterActivity.this, "网络繁忙，请稍后再试");
                    } else {
                        try {
                            String result = response.getString("result");
                            if (result.equals("1")) {//获取手机验证码成功
                                vCode = response.getString("vcode");
                                vCodePhone = codePhone;
                                LogUtil.e(TAG, "vcode received");
                                // Stays disabled for the countdown; the handler re-enables it at
                                // zero.
                                btnSms.setEnabled(false);//设置验证按钮不可用
                                mCaptchaTime = 60;
                                btnSms.setText("重新获取（" + mCaptchaTime + "s)");
                                mHandler.sendEmptyMessageDelayed(256, 1000);
                            } else if (result.equals("2")) {
                                ToastUtil.showWarnToast(RegisterActivity.this, "短信验证码申请次数超过限制,请1小时后获取");
                            } else if (result.equals("3")) {
                                ToastUtil.showWarnToast(RegisterActivity.this, "获取短信验证码失败");
                            } else {
                                ToastUtil.showWarnToast(RegisterActivity.this, "网络繁忙，请稍后再试");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("TAG", error.getMessage(), error);
                    // Cleared on error as well, so the user can request a code again.
                    captchaGetting = false;
                    CustomProgressDialog.closeProgressDialog();
                    ToastUtil.showWarnToast(RegisterActivity.this, "网络繁忙，请稍后再试");
                }
            }
            );
            mQueue.add(jsonObjectRequest);
        }
    }
}
