/*
 * Loads the tag record for the address in the "address" extra and shows its stored lost-phone
 * number in an edit box. On submit, the trimmed number is checked with PatternUtils.isPhone. If it
 * passes, it is set on the same Device object and saved through DeviceService, and the screen
 * closes. If it fails, a warning toast is shown and the screen stays open.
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
import com.mitano.btfinder.util.PatternUtils;
import com.mitano.btfinder.util.ToastUtil;

/**
 * Edits the phone a finder of the lost tag should call (Device.lostPhone) and saves it to the
 * tag's record; a number PatternUtils.isPhone refuses is not saved.
 */
public class UpdateFindPhoneActivity extends BaseActivity {
    private RelativeLayout toolbar;
    private TextView tvTitle, tvRight;
    private EditText etPhone;
    /**
     * Stays empty when the intent has no extras; getByAddress then receives an empty string.
     */
    private String address = "";
    private DeviceService deviceService;
    private Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_find_phone);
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
        etPhone = (EditText) findViewById(R.id.et_find_phone);
        etPhone.setText(device.getLostPhone());
        initView();
    }

    public void initView() {
        toolbar = (RelativeLayout) findViewById(R.id.actionbar);
        tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tvTitle.setText("联系电话");
        tvRight = (TextView) toolbar.findViewById(R.id.tv_bar_right);
        tvRight.setText(R.string.info_submit);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before the check, so surrounding spaces neither fail the check nor get
                // saved.
                String phone = etPhone.getText().toString().trim();
                // When the number is refused, the screen stays open with the typed text and the
                // record is left as it was.
                if (!PatternUtils.isPhone(phone)) {
                    ToastUtil.showWarnToast(UpdateFindPhoneActivity.this, R.string.register_error_phone);
                    return;
                }
                device.setLostPhone(phone);
                // Reached only after the pattern check has passed.
                deviceService.update(device);
                finish();
            }
        });
        ImageView ivLeft = (ImageView) findViewById(R.id.iv_bar_left);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.mipmap.tittle_back_nor);
        // Leaves without saving, whatever was typed.
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
