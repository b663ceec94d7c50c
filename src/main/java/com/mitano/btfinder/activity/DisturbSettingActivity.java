/*
 * Settings screen for the do-not-disturb area: a checkbox stores a 1 or 0 flag through
 * SharedPreferencesUtils, and three rows each open a Wi-Fi picker activity. onCreate inflates the
 * layout, then initView sets up the toolbar and initListView wires the rows, the status labels and
 * the checkbox, so every view lookup happens after setContentView. Each status label reads its
 * stored Wi-Fi value and shows the add prompt when it is empty, or the set text otherwise.
 * onResume repeats this on every return to the screen, and onActivityResult repeats it after a
 * picker reports success.
 */
package com.mitano.btfinder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.util.SharedPreferencesUtils;

/**
 * 免打扰区域
 */
public class DisturbSettingActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout toolbar;
    private TextView tvTitle;

    /**
     * Status labels for the three rows. They are assigned only in initListView, so onResume and
     * onActivityResult rely on onCreate having run first.
     */
    private TextView tv_home_wifi_status,tv_commpany_wifi_status,tv_other_wifi_status;
    private CheckBox cbNotDisturb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disturb_setting);
        initView();
        initListView();
    }

    private void initListView() {
        findViewById(R.id.rl_disturb_home).setOnClickListener(this);
        findViewById(R.id.rl_disturb_company).setOnClickListener(this);
        findViewById(R.id.rl_disturb_other).setOnClickListener(this);

        tv_home_wifi_status = (TextView) findViewById(R.id.tv_home_wifi_status);
        tv_commpany_wifi_status  = (TextView) findViewById(R.id.tv_company_wifi_status);
        tv_other_wifi_status = (TextView) findViewById(R.id.tv_other_wifi_status);

        cbNotDisturb = (CheckBox) findViewById(R.id.cb_not_disturb);
        // The listener is attached before the stored state is restored below. Restoring the box
        // can therefore fire it and write the same 1 or 0 back to preferences.
        cbNotDisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            //监听选择框
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferencesUtils.editIsDisturbArea(DisturbSettingActivity.this,1);
                } else {
                    SharedPreferencesUtils.editIsDisturbArea(DisturbSettingActivity.this,0);
                }
            }
        });
        // Only a stored 0 leaves the box unchecked; any other stored value checks it.
        if (SharedPreferencesUtils.getIsDisturbArea(this) == 0) {
            cbNotDisturb.setChecked(false);
        } else {
            cbNotDisturb.setChecked(true);
        }
    }

    public void initView() {

        toolbar = (RelativeLayout) findViewById(R.id.actionbar);
        tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tvTitle.setText("勿扰区域");
        // The back arrow reuses the normal back handling, so leaving through it or through the
        // system back key behaves the same.
        ImageView ivLeft = (ImageView) findViewById(R.id.iv_bar_left);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.mipmap.tittle_back_nor);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Request codes 1, 2 and 3 identify the home, company and other pickers. onActivityResult
        // never reads the code and refreshes all three labels whichever picker returned.
        switch (v.getId()) {
            case R.id.rl_disturb_home:
                /**
                 * 1.调用系统Intent启动Activity 通过startActivityForResult 方式打开
                 */
                Intent startHome = new Intent(this ,SelectHomeWifiActivity.class);
                startActivityForResult(startHome, 1);
                break;
            case R.id.rl_disturb_company:
                Intent startCompany = new Intent(this ,SelectCompanyWifiActivity.class);
                startActivityForResult(startCompany, 2);
                break;
            case R.id.rl_disturb_other:
                Intent startOther = new Intent(this ,SelectOtherWifiActivity.class);
                startActivityForResult(startOther, 3);
                break;
        }
    }

    // 重写onActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK triggers a refresh here. After a cancelled picker, onResume still redraws
        // the labels, because it runs after this callback when the screen comes back.
        if (resultCode == RESULT_OK) {
            if("".equals(SharedPreferencesUtils.getIsDisturbAreaHomeWifi(this))){
                tv_home_wifi_status.setText("点击添加Wi-Fi");
            } else {
                tv_home_wifi_status.setText("已设置");
            }

            if("".equals(SharedPreferencesUtils.getIsDisturbAreaCommpanyWifi(this))){
                tv_commpany_wifi_status.setText("点击添加Wi-Fi");
            } else {
                tv_commpany_wifi_status.setText("已设置");
            }

            if("".equals(SharedPreferencesUtils.getIsDisturbAreaOtherWifi(this))){
                tv_other_wifi_status.setText("点击添加Wi-Fi");
            } else {
                tv_other_wifi_status.setText("已设置");
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs on first display, so the labels show stored state as soon as the screen
        // is visible. Using "".equals means a null stored value does not throw and is shown as
        // set.
        if("".equals(SharedPreferencesUtils.getIsDisturbAreaHomeWifi(this))){
            tv_home_wifi_status.setText("点击添加Wi-Fi");
        } else {
            tv_home_wifi_status.setText("已设置");
        }

        if("".equals(SharedPreferencesUtils.getIsDisturbAreaCommpanyWifi(this))){
            tv_commpany_wifi_status.setText("点击添加Wi-Fi");
        } else {
            tv_commpany_wifi_status.setText("已设置");
        }

        if("".equals(SharedPreferencesUtils.getIsDisturbAreaOtherWifi(this))){
            tv_other_wifi_status.setText("点击添加Wi-Fi");
        } else {
            tv_other_wifi_status.setText("已设置");
        }
    }
}
