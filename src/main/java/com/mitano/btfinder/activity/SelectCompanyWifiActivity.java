/*
 * Lists the Wi-Fi networks from the system's last scan and, when one is tapped, returns its BSSID
 * to the calling screen as a RESULT_OK result under "bssid", then closes. initListView creates the
 * adapter over an empty list, and initWifi then replaces both the field and the adapter's data
 * with the scan results, so the click handler indexes the same list the adapter shows.
 */
package com.mitano.btfinder.activity;

import android.content.Intent;
import android.content.SharedPreferences;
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

public class SelectCompanyWifiActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = SelectCompanyWifiActivity.class.getName();
    
    private RelativeLayout toolbar;
    private TextView tvTitle;
    private ListView lvWifiList;
    private int wifiType;
    
    private WifiAdapter adapter = null;
    private List<ScanResult> list;
    private WifiManager mWifiManager;
    private WifiInfo mWifiInfo;
    private String wifiName;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_wifi);
        initView();
        initListView();
        // Must follow initListView, because it hands the results to the adapter created there.
        initWifi();
    }

    public void initWifi() {
        //获取wifi服务
        mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        //判断wifi是否开启
        if (!mWifiManager.isWifiEnabled()) {
            // Wi-Fi is switched on if it is off, but no new scan is started, so the results are
            // whatever the system last stored.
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
        adapter = new WifiAdapter(this, list, 2);
        lvWifiList.setAdapter(adapter);
        lvWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.e(TAG, " position=" + position);
                
                // The position indexes the field list, which after initWifi is the same list the
                // adapter shows, so rows and entries line up.
                ScanResult conf = list.get(position);
                // 获取点击wifi的bssid
                String address = conf.BSSID;

                // This intent is only used as result data, and the caller reads the "bssid" extra
                // from it in its result callback.
                Intent i = new Intent(SelectCompanyWifiActivity.this, DisturbSettingActivity.class);
                i.putExtra("bssid", address);
                SelectCompanyWifiActivity.this.setResult(RESULT_OK, i);
                finish();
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
