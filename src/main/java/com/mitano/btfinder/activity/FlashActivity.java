/*
 * Splash screen that tries an automatic login with stored credentials and then moves on. onCreate
 * goes full screen and calls startLogin. When the stored user name, password or sign is missing,
 * startLogin schedules the login screen. Otherwise it posts them with a timestamp to the server's
 * login endpoint through the shared Volley queue. Each outcome reaches the next screen through
 * handler after a 2.5 s delay, and either way this activity finishes.
 */
package com.mitano.btfinder.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mitano.btfinder.MyApplication;
import com.mitano.btfinder.R;
import com.mitano.btfinder.myview.CustomProgressDialog;
import com.mitano.btfinder.util.SharedPreferencesUtils;
import com.mitano.btfinder.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class FlashActivity extends BaseActivity {
    private static final String TAG = "FlashActivity";

    private String mUserName;
    private String mPassWord;
    private String mSign;
    private String mReTime;
    /**
     * what 0 opens LoginActivity and any other value opens BindActivity; only a successful login
     * sends 1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                startActivity(new Intent(FlashActivity.this, LoginActivity.class));
                finish();
            } else {
                startActivity(new Intent(FlashActivity.this, BindActivity.class));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//去掉信息栏
        setContentView(R.layout.activity_flash);
        startLogin();
    }

    public void startLogin() {
        mUserName = SharedPreferencesUtils.getUserName(this);
        mPassWord = SharedPreferencesUtils.getUserPassWord(this);
        mSign = SharedPreferencesUtils.getSign(this);
        mReTime = System.currentTimeMillis() + "";
        // mReTime is built from the current time by string concatenation and is never null, so
        // only the three stored values decide this branch.
        if (mUserName == null || mPassWord == null || mSign == null || mReTime == null) {
            handler.sendEmptyMessageDelayed(0, 2500); //在2.5秒后跳转到相应页面
        } else {
            RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();

            HashMap<String, String> Hashparam = new HashMap<>();
            Hashparam.put("username", mUserName);
            Hashparam.put("password", mPassWord);
            Hashparam.put("sign", mSign);
            Hashparam.put("retime", mReTime);

            // With a non-null JSON body, Volley's JsonObjectRequest sends a POST whose body holds
            // the four map entries. Volley delivers both callbacks on the main thread, where
            // handler was created.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "login", new JSONObject(Hashparam),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            CustomProgressDialog.closeProgressDialog();
                            Log.e("TAG", response.toString());
                            if (response == null) {
                                ToastUtil.showWarnToast(FlashActivity.this, "网络繁忙，请稍后再试");
                                handler.sendEmptyMessageDelayed(0, 2500); //在2.5秒后跳转到相应页面
                            } else {
                                try {
                                    // getString throws JSONException when result or response is
                                    // missing, and the catch below turns that into the login
                                    // screen.
                                    String mresult = response.getString("result");
                                    String mresponse = response.getString("response");
                                    // Result "1" leads to BindActivity, and "0" shows the server's
                                    // response text and returns to login. Any other result posts
                                    // nothing, so the splash stays up.
                                    if (mresult.equals("1")) {
                                        Log.e("FlashActivity", "userinfo: " + mresponse);
                                        handler.sendEmptyMessageDelayed(1, 2500); //在2.5秒后跳转到相应页面
                                    } else if (mresult.equals("0")) {
                                        ToastUtil.showWarnToast(FlashActivity.this, mresponse);
                                        handler.sendEmptyMessageDelayed(0, 2500); //在2.5秒后跳转到相应页面
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessageDelayed(0, 2500); //在2.5秒后跳转到相应页面
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP failures land here and fall back to the login screen after
                    // the same delay.
                    Log.e("TAG", error.getMessage(), error);
                    ToastUtil.showWarnToast(FlashActivity.this, "网络繁忙，请稍后再试");
                    handler.sendEmptyMessageDelayed(0, 2500); //在2.5秒后跳转到相应页面
                }
            });

            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * This and the remaining lifecycle overrides only delegate to super.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
