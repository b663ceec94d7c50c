/*
 * Shows the lost-item settings for one device: its icon, the phone number a finder should call,
 * and the place where it was lost. The device is looked up again by address in every onResume, so
 * any change to its stored record made while FindCircleMapActivity or UpdateFindPhoneActivity was
 * open is shown on return. Both rows pass on the same "name" and "address" extras this screen
 * received.
 */
package com.mitano.btfinder.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.myview.CircleImageView;
import com.mitano.btfinder.server.ble.DeviceService;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;
import com.mitano.btfinder.util.BitmapUtils;
import com.mitano.btfinder.util.DESUtils;
import com.mitano.btfinder.util.SharedPreferencesUtils;

/**
 * declare lost activity
 *
 */
public class DeclareLostActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout toolbar, rlFoundLocation, rlFoundPhone;
    private TextView tvTitle, tvRight, tvFound, tvPhone, tvName;
    /**
     * Stays empty when the intent has no extras.
     */
    private String address = "";
    private String deviceName= "";
    private String phone, lostAddress, ico;
    private DeviceService deviceService;
    private Device device;
    private Bitmap mbitmap;
    private CircleImageView rivIco;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_declare_lost);
        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                // The two-argument getString returns "" when the key is absent, so neither field
                // is set to null from a bundle that lacks the key.
                deviceName = b.getString("name", "");
                address = b.getString("address", "");
            }
        }
        initView();
        initMainView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored username is read first so it can serve as the phone number when the device
        // has none.
        String tempPhone = SharedPreferencesUtils.getUserName(this);
        device = new Device();
        deviceService = DeviceImpl.getInstance(this);
        // The record loaded by address replaces the blank Device created just above.
        device = deviceService.getByAddress(address);
        phone = device.getLostPhone();
        lostAddress = device.getLostAddress();
        // The icon is stored as a string and turned back into a Bitmap by BitmapUtils. When it is
        // null, the image view keeps its layout image.
        ico = device.getDevIco();
        if (ico != null) {
            mbitmap = BitmapUtils.convertStringToIcon(ico);
            rivIco.setImageBitmap(mbitmap);
        }
        // If no lost-phone number is stored, the decrypted username is shown instead. A decryption
        // error is printed and leaves the previous text.
        if (phone == null) {
            try {
                tvPhone.setText(DESUtils.decrypt(tempPhone));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            tvPhone.setText(phone);
        }
        // When no lost place is set, the screen shows "not set".
        if (lostAddress == null) {
            tvFound.setText("未设置");
        } else {
            tvFound.setText(lostAddress);
        }
    }

    public void initView() {
        toolbar = (RelativeLayout) findViewById(R.id.actionbar);
        tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tvRight = (TextView) toolbar.findViewById(R.id.tv_bar_right);
        rivIco = (CircleImageView) findViewById(R.id.civ_image);
        tvRight.setText(R.string.info_submit);
        tvRight.setVisibility(View.GONE);
        // The right-hand text ends up visible with the submit label, but this screen attaches no
        // click listener to it.
        tvRight.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.dev_settings_declare_lost);
        ImageView ivLeft = (ImageView) findViewById(R.id.iv_bar_left);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.mipmap.tittle_back_nor);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeclareLostActivity.this.onBackPressed();
            }
        });
    }

    public void initMainView() {
        rlFoundLocation = (RelativeLayout) findViewById(R.id.rl_found_location);
        rlFoundPhone = (RelativeLayout) findViewById(R.id.rl_found_phone);
        rlFoundLocation.setOnClickListener(this);
        rlFoundPhone.setOnClickListener(this);
        tvFound = (TextView) findViewById(R.id.tv_found_location_text);
        tvPhone = (TextView) findViewById(R.id.tv_phone_number_text);
    }

    @Override
    public void onClick(View v) {
        // Both rows forward this screen's "name" and "address" extras, so the child screens
        // identify the same device.
        switch (v.getId()) {
            case R.id.rl_found_location:
                Intent startCircleMap = new Intent(this, FindCircleMapActivity.class);
                Bundle b= new Bundle();
                b.putString("name", deviceName);
                b.putString("address", address);
                startCircleMap.putExtras(b);
                startActivity(startCircleMap);
                break;
            case R.id.rl_found_phone:
                Intent startFindPhone = new Intent(this, UpdateFindPhoneActivity.class);
                Bundle bu= new Bundle();
                bu.putString("name", deviceName);
                bu.putString("address", address);
                startFindPhone.putExtras(bu);
                startActivity(startFindPhone);
                break;
        }
    }
}
