/*
 * Loads the tag record for the address in the "address" extra and puts its stored lost-location
 * text into an edit box. When the toolbar's submit item is tapped, the edited text is written back
 * through DeviceService. The same Device object read in onCreate is changed and then saved.
 */
package com.mitano.btfinder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.server.ble.DeviceService;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;

/**
 * Edits where a lost tag was found (Device.lostAddress) and saves it to the tag's record.
 */
public class FindCircleMapActivity extends BaseActivity {
    private RelativeLayout toolbar;
    private TextView tvTitle, tvRight;
    private EditText etFoundLocation;
    /**
     * Stays empty when the intent has no extras; getByAddress then receives an empty string.
     */
    private String address = "";
    private DeviceService deviceService;
    private Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_circle_map);
        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                address = b.getString("address", "");
            }
        }
        deviceService = DeviceImpl.getInstance(this);
        // The result is used without a null check, so the address must name a stored tag.
        device = deviceService.getByAddress(address);
        etFoundLocation = (EditText) findViewById(R.id.et_found_location);
        // Filled before initView. The submit handler reads this box only when it is tapped.
        etFoundLocation.setText(device.getLostAddress());
        initView();
    }

    public void initView() {
        toolbar = (RelativeLayout) findViewById(R.id.actionbar);
        tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tvTitle.setText("丢失地点");
        tvRight = (TextView) toolbar.findViewById(R.id.tv_bar_right);
        tvRight.setText(R.string.info_submit);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed text is stored as it is, so an empty box clears the saved location.
                device.setLostAddress(etFoundLocation.getText().toString().trim());
                deviceService.update(device);
                // The screen closes only after update returns. The back image leaves without
                // saving anything.
                finish();
            }
        });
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
