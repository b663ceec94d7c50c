/*
 * Fills the profile screen from values kept by SharedPreferencesUtils: the icon, stored as a
 * string and turned back into a bitmap, plus the display name and the gender. The phone is read
 * from the stored user name through DESUtils.decrypt and shown through StringUtils.hidePhone.
 * Nothing is written back.
 */
package com.mitano.btfinder.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.myview.CircleImageView;
import com.mitano.btfinder.util.BitmapUtils;
import com.mitano.btfinder.util.DESUtils;
import com.mitano.btfinder.util.SharedPreferencesUtils;
import com.mitano.btfinder.util.StringUtils;

/**
 * Shows the signed-in user's stored icon, name, gender and phone, read only.
 */
public class UseInfoActivity extends BaseActivity {
    private RelativeLayout toolbar;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_info);
        initView();
        initMainView();
    }

    public void initView() {
        toolbar = (RelativeLayout) findViewById(R.id.actionbar);
        tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tvTitle.setText("个人信息");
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

    private void initMainView() {
        String ico = SharedPreferencesUtils.getIco(this);
        // An empty stored icon keeps the layout's default image. A string that BitmapUtils cannot
        // convert does the same.
        if (!"".equals(ico)) {
            Bitmap bitmap = BitmapUtils.convertStringToIcon(ico);
            if (bitmap != null) {
                ((CircleImageView) findViewById(R.id.civ_user_icon)).setImageBitmap(bitmap);
            }
        }
        ((TextView) findViewById(R.id.tv_user_name)).setText(SharedPreferencesUtils.getUName(this));
        ((TextView) findViewById(R.id.tv_user_gender)).setText(SharedPreferencesUtils.getGender(this));
        // Runs last, so if decryption throws, the other fields are already set and only the phone
        // view keeps its layout text.
        try {
            String phone = DESUtils.decrypt(SharedPreferencesUtils.getUserName(this));
            ((TextView) findViewById(R.id.tv_user_phone)).setText(StringUtils.hidePhone(phone));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
