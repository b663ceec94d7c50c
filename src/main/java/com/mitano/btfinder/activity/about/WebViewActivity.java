/*
 * Reads the "title" and "url" extras, puts the title in the toolbar and loads the URL into a
 * ProgressWebView. Both values default to empty strings when the intent or its extras are missing.
 * initView must run after the extras are read, because it uses both values.
 */
package com.mitano.btfinder.activity.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.activity.BaseActivity;
import com.mitano.btfinder.myview.ProgressWebView;

/**
 * Shows the page given by the "url" extra under the "title" extra (privacy policy, terms).
 */
public class WebViewActivity extends BaseActivity {
    private RelativeLayout toolbar;
    private TextView tvTitle;
    private ProgressWebView wvContent;

    /**
     * The empty defaults let initView run even when a caller passes no extras.
     */
    private String title = "";
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                title = b.getString("title", "");
                url = b.getString("url", "");
            }
        }
        initView();
    }

    public void initView() {
        toolbar = (RelativeLayout) findViewById(R.id.actionbar);
        tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tvTitle.setText(title);
        ImageView ivLeft = (ImageView) findViewById(R.id.iv_bar_left);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.mipmap.tittle_back_nor);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        wvContent = (ProgressWebView) findViewById(R.id.wv_content);
        // The URL is loaded only here, so a recreated activity loads it again from its intent.
        wvContent.loadUrl(url);
    }
}
