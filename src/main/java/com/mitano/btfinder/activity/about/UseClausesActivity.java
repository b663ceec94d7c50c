/*
 * Shows a screen with a fixed toolbar title and a left toolbar icon that acts as a back button.
 * onCreate sets the layout first and only then runs initView, because every view lookup there
 * depends on the inflated layout; initMainView is called afterwards.
 */
package com.mitano.btfinder.activity.about;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.activity.BaseActivity;

public class UseClausesActivity extends BaseActivity
{
    private RelativeLayout toolbar;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before initView, since findViewById searches the layout set here.
        setContentView(R.layout.activity_use_clauses);

        initView();
        initMainView();
    }

    public void initView()
    {
        toolbar = (RelativeLayout) findViewById(R.id.actionbar);
        // The title view is looked up inside the toolbar, not across the whole activity layout.
        tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tvTitle.setText("使用条款");

        ImageView ivLeft = (ImageView) findViewById(R.id.iv_bar_left);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.mipmap.tittle_back_nor);
        ivLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the icon does the same as the system back key.
                onBackPressed();
            }
        });
    }


    private void initMainView()
    {

    }
}
