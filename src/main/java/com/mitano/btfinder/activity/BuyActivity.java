/*
 * Shows a store web page in a ProgressWebView under a toolbar whose back arrow returns to the
 * previous screen.
 */
package com.mitano.btfinder.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.myview.ProgressWebView;

/**
 * buy activity
 *
 */
public class BuyActivity extends BaseActivity{

    private TextView tvTitle;
    private RelativeLayout toolbar;
    private ProgressWebView wvShop;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy);
        initView();
    }
    public void initView() {
        toolbar = (RelativeLayout) findViewById(R.id.actionbar);
        tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        wvShop = (ProgressWebView) findViewById(R.id.wv_shop);
        tvTitle.setText("官方商店");
        ImageView ivLeft = (ImageView) findViewById(R.id.iv_bar_left);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.mipmap.tittle_back_nor);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuyActivity.this.onBackPressed();
            }
        });
        WebSettings webSettings=wvShop.getSettings();
        // With both settings on, the page uses its own viewport width and first appears zoomed out
        // to fit the screen width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // An ARGB value of 0 is fully transparent, so the layout background shows until the page
        // paints.
        wvShop.setBackgroundColor(0); // 背景设置透明
        // The page loads once, in onCreate; returning to the screen does not reload it.
        wvShop.loadUrl("http://www.taobao.com/");

    }
}
