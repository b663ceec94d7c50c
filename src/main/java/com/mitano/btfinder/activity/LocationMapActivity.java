/*
 * Shows where a tag was last seen, as plain text. onCreate reads the device name and address from
 * the extras, both defaulting to empty. It builds the toolbar with the name in its title, then
 * looks the device up by address and, if one is stored, fills the location text with latitude,
 * longitude and disconnect time.
 */
package com.mitano.btfinder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationMapActivity extends BaseActivity {
    private RelativeLayout toolbar;
    private TextView tvTitle;

    private String deviceName = "";
    private String address = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_map);

        Intent i = getIntent();
        if (i != null) {
                  // Both the intent and its extras may be absent; the defaults keep name and
                  // address non-null for the title and the lookup.
                  Bundle b = i.getExtras();
                  if (b != null) {
                          deviceName = b.getString("name", "");
                          address = b.getString("address", "");
                  }
          }
              
        initView();
        // No map view: the tag's last saved position and the time it was lost are shown as text.
        Device device = DeviceImpl.getInstance(this).getByAddress(address);
        // When no device matches, the location view keeps the text the layout gives it. The
        // disconnect time is read as epoch milliseconds by Date and formatted in the device's
        // default time zone.
        if (device != null) {
            ((TextView) findViewById(R.id.tv_last_location)).setText("纬度: " + device.getLatitude()
                    + "\n经度: " + device.getLongitude() + "\n断开时间: "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(device.getDisconnectTime())));
        }
    }

    public void initView() {
        toolbar = (RelativeLayout) findViewById(R.id.actionbar);
        tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // The device name is passed as a format argument to the title string resource.
        tvTitle.setText(getResources().getString(R.string.location_map_title, deviceName));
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
}
