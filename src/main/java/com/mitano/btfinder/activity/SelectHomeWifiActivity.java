/*
 * Shows the Wi-Fi networks from the system's last scan in a list with adapter mode wifiType,
 * currently 1. Tapping a row only logs its position and returns nothing to the caller.
 * initListView builds the adapter over an empty list first, and initWifi then switches Wi-Fi on if
 * needed and hands the stored scan results to that adapter.
 */
package com.mitano.btfinder.activity;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.adapter.WifiAdapter;
import com.mitano.btfinder.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectHomeWifiActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = SelectHomeWifiActivity.class.getName();

    private RelativeLayout toolbar;
    private TextView tvTitle;
    private ListView lvWifiList;

    private WifiAdapter adapter = null;
    private List<ScanResult> list;
    private WifiManager mWifiManager;
    private WifiInfo mWifiInfo;
    /**
     * Read once, when initListView builds the adapter during onCreate, so a later change does not
     * affect the list shown.
     */
    protected int wifiType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_wifi);
        initView();
        initListView();
        // Runs after initListView, because it needs the adapter created there.
        initWifi();
    }

    public void initWifi() {
        //获取wifi服务
        mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        //判断wifi是否开启
        if (!mWifiManager.isWifiEnabled()) {
            // Wi-Fi is switched on if it is off, but no scan is started, so the list reflects the
            // results the system last stored.
            mWifiManager.setWifiEnabled(true);
        }

        // 得到扫描结果
        list = mWifiManager.getScanResults();
        LogUtil.e(TAG, "wifi size=" + list.size());
        // The cast needs getScanResults to return an ArrayList.
        adapter.setList((ArrayList<ScanResult>) list);
    }

    private void initListView() {
        list = new ArrayList<>();
        lvWifiList = (ListView) findViewById(R.id.lv_wifi_list);
        adapter = new WifiAdapter(this, list, wifiType);
        lvWifiList.setAdapter(adapter);
        lvWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only logs the position, and no network is selected or returned.
                LogUtil.e(TAG, " position=" + position);
            }
        });

    }

    public void initView() {
        toolbar = (RelativeLayout) findViewById(R.id.actionbar);
        tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        tvTitle.setText("选择信任Wi-Fi");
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

    }
}
