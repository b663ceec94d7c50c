/*
 * Shows the account screen: avatar, display name, entries for disturb settings, profile, scan and
 * about, and a logout button. Views are looked up in initView and initListView during onCreate.
 * onResume then refreshes avatar and name from SharedPreferences on every return, so profile edits
 * appear when the user comes back. Logout asks for confirmation and posts an update marking the
 * account logged out. On success it clears the stored credentials, finishes the tracked activities
 * and starts LoginActivity.
 */
package com.mitano.btfinder.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.mitano.btfinder.myview.CircleImageView;
import com.mitano.btfinder.util.BitmapUtils;
import com.mitano.btfinder.util.DESUtils;
import com.mitano.btfinder.util.LogUtil;
import com.mitano.btfinder.util.SharedPreferencesUtils;
import com.mitano.btfinder.util.StringUtils;
import com.mitano.btfinder.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MoreActivitytiger";

    private TextView tvTitle;

    private ImageView ivRight;

    /**
     * 头标题
     */
    private RelativeLayout toolbar;

    /**
     * 消息提醒的开关
     */
    private TextView tvSwitch;

    /**
     * 用户名
     */
    private TextView tvUserName;

    /**
     * 用户头像
     */
    private CircleImageView rivIcon;

    /**
     * Filled in onResume; mUserName is also the username sent by startLogout.
     */
    private String mUserName, mName;
    private String ico;
    private Bitmap mbitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        Log.e("TAG", "--onCreate--");
        this.initView();
        // initListView binds tvUserName and rivIcon, which onResume needs; onCreate always runs
        // before the first onResume.
        this.initListView();
    }

    public void initView() {
        this.toolbar = (RelativeLayout) this.findViewById(R.id.actionbar);

        // Title and right icon are looked up inside the toolbar, while the back button is found
        // from the whole layout.
        this.tvTitle = (TextView) this.toolbar.findViewById(R.id.toolbar_title);
        this.ivRight = (ImageView) this.toolbar.findViewById(R.id.iv_bar_right);
        ivRight.setOnClickListener(this);
        this.tvTitle.setText("更多");
        this.ivRight.setBackgroundResource(R.mipmap.ic_toolbar_scan);
        //返回按钮
        ImageView ivLeft = (ImageView) this.findViewById(R.id.iv_bar_left);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.mipmap.tittle_back_nor);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button behaves exactly like the system back key.
                MoreActivity.this.onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("TAG", "--onResume--");
        mUserName = SharedPreferencesUtils.getUserName(MoreActivity.this);
        mName = SharedPreferencesUtils.getUName(MoreActivity.this);
        ico = SharedPreferencesUtils.getIco(MoreActivity.this);
        LogUtil.e(TAG,"--onResume--1,mUserName="+mUserName+",ico=ico,mName=mName");
        // An empty icon string skips decoding; if decoding returns null the current image is kept.
        if (!"".equals(ico)) {
            mbitmap = BitmapUtils.convertStringToIcon(ico);
            if (mbitmap != null) {
                rivIcon.setImageBitmap(mbitmap);
            }
        }
        try {
            // The stored username is decrypted and masked by hidePhone, and that masked value is
            // shown only when no display name is stored. Any exception is printed and the label
            // keeps its previous text.
            String name = DESUtils.decrypt(mUserName);
            name = StringUtils.hidePhone(name);
            if (mName.isEmpty()) {
                tvUserName.setText(name);
            }else{
                tvUserName.setText(mName);
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Binds the name and avatar views and routes all entry clicks to onClick.
     */
    public void initListView() {
        this.tvUserName = (TextView) this.findViewById(R.id.tv_more_name);
        this.rivIcon = (CircleImageView) this.findViewById(R.id.riv_more_icon);

        this.rivIcon.setOnClickListener(this);
        this.findViewById(R.id.rl_more_add).setOnClickListener(this);
        this.findViewById(R.id.rl_disturb_setting).setOnClickListener(this);
        this.findViewById(R.id.rl_about_setting).setOnClickListener(this);

        this.findViewById(R.id.bt_logout).setOnClickListener(this);
    }

    /**
     * 点击事件的监听
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_disturb_setting:
                Intent startDisturb = new Intent(MoreActivity.this, DisturbSettingActivity.class);
                this.startActivity(startDisturb);
                break;

            case R.id.riv_more_icon:
                Intent startUserInfo = new Intent(this, UseInfoActivity.class);
                this.startActivity(startUserInfo);
                break;

            case R.id.rl_more_add:
                Intent startScan = new Intent(this, ScanActivity.class);
                startActivity(startScan);
                break;

            case R.id.rl_about_setting:
                Intent startAbout = new Intent(this, AboutActivity.class);
                this.startActivity(startAbout);
                break;

            case R.id.bt_logout:
                logout();
                break;

            default:
                break;
        }
    }

    private void startActivityByClass1(String title, String url) {
        Intent i = new Intent(MoreActivity.this, WebViewActivity.class);
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("url", url);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * 用户退出对话框
     */
    private void logout() {
        // Confirm dismisses the dialog and then starts the request; cancel only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(MoreActivity.this);
        builder.setTitle("提示");
        builder.setMessage("你确定退出登录");
        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startLogout();//通过volley实现网络请求
            }
        });

        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void startLogout() {
        //通过一个map组装参数并将其转化为jsonObject
        Map<String, String> temp = new HashMap<String, String>();
        // The body names the field "islogin" and its new value "0" for the UpdateUser call, along
        // with the current username.
        temp.put("username", mUserName);
        temp.put("datatype", "islogin");
        temp.put("newdata", "0");
        JSONObject jsonObject = new JSONObject(temp);
        // Closed again by both the success and the error callback.
        CustomProgressDialog.showProgressDialog(MoreActivity.this, "正在退出...");
        RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "UpdateUser", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                CustomProgressDialog.closeProgressDialog();
                Log.e("TAG", jsonObject.toString());// 输出返回对象
                if (jsonObject == null) {
                    ToastUtil.showWarnToast(MoreActivity.this, "网络繁忙，请稍后再试");
                } else {
                    String str = null;
                    String respose = null;
                    try {
                        str = jsonObject.getString("result");
                        respose = jsonObject.getString("response");
                        // "1" clears the session and restarts at login; "0" shows the server text;
                        // any other value does nothing.
                        if (str.equals("1")) {
                            ToastUtil.showWarnToast(MoreActivity.this, "退出成功");
                            Log.e("MoreActivitytiger", "userinfo: " + respose);
                            // Only username, password and sign are cleared; gender, icon and
                            // display name stay stored.
                            SharedPreferencesUtils.editUserName(MoreActivity.this, null);
                            SharedPreferencesUtils.editUserPassWord(MoreActivity.this, null);
                            SharedPreferencesUtils.editSign(MoreActivity.this, null);
                            // Closes the activities BTActivitysManager tracks before opening the
                            // login screen.
                            BTActivitysManager.getInstance().finishAllActivity();
                            startActivity(new Intent(MoreActivity.this, LoginActivity.class));
                        }
                        if (str.equals("0")) {
                            ToastUtil.showWarnToast(MoreActivity.this, respose);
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
                ToastUtil.showWarnToast(MoreActivity.this, "网络繁忙，请稍后再试");
            }
        });
        requestQueue.add(jsonObjectRequest); //不要忘记加入队列中
    }
}
