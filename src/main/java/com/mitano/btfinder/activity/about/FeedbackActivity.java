/*
 * Opens the feedback layout and sets up the shared toolbar with a fixed title and a visible back
 * image that acts like the system back key.
 */
package com.mitano.btfinder.activity.about;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.activity.BaseActivity;

/**
 * Feedback page; like UseClausesActivity it only sets up the toolbar with a title and a back button.
 */
public class FeedbackActivity extends BaseActivity {
    private RelativeLayout toolbar;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        toolbar = (RelativeLayout) findViewById(R.id.actionbar);
        tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tvTitle.setText("意见反馈");
        ImageView ivLeft = (ImageView) findViewById(R.id.iv_bar_left);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.mipmap.tittle_back_nor);
        // onBackPressed finishes the activity, and BaseActivity.onDestroy then takes it out of
        // BTActivitysManager.
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
