/*
 * Shows the About screen. It has a toolbar with a back arrow, the installed version name, and rows
 * that open bundled HTML pages in WebViewActivity, the feedback screen, the DFU firmware-update
 * screen, or an update check. Every row click goes through onClick, which switches on the clicked
 * view's id.
 */
package com.mitano.btfinder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.btfinder.R;
import com.mitano.btfinder.activity.about.FeedbackActivity;
import com.mitano.btfinder.activity.about.WebViewActivity;
import com.mitano.btfinder.util.VersionMangerUtil;
import com.lantetix.dfu.DfuActivity;

/**
 * about activity
 *
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvTitle;
	private RelativeLayout toolbar;
	private TextView tvVersion;
	private TextView fwUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		initView();
		initListView();
	}

	/**
	 * Registers this activity as the listener for every row, so each row id needs a matching case
	 * in onClick or the tap does nothing.
	 */
	private void initListView(){
		findViewById(R.id.rl_privacy_agreement).setOnClickListener(this);
		findViewById(R.id.rl_use_clause).setOnClickListener(this);
		findViewById(R.id.rl_update).setOnClickListener(this);
		findViewById(R.id.rl_feedback).setOnClickListener(this);
		findViewById(R.id.rl_fw_update).setOnClickListener(this);
		tvVersion = (TextView) findViewById(R.id.tv_new_version);
		// Only the first element of the returned array is shown, prefixed with "current version".
		// Any exception is printed and leaves the text as set in the layout.
		try {
			String [] version= VersionMangerUtil.getVsrsionName(this);
			tvVersion.setText("当前版本:"+version[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initView() {
		toolbar = (RelativeLayout) findViewById(R.id.actionbar);
		tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		tvTitle.setText("关于我们");
		ImageView ivLeft = (ImageView) findViewById(R.id.iv_bar_left);
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.mipmap.tittle_back_nor);
		ivLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AboutActivity.this.onBackPressed();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_privacy_agreement:
				startActivityByClass1("隐私协议", "file:///android_asset/privacypolicy.html");
				break;
			case R.id.rl_use_clause:
				startActivityByClass1("使用条款", "file:///android_asset/useagreement.html");
				break;
			case R.id.rl_fw_update:
				// The firmware-update screen is opened with no extras.
				Intent mIntent = new Intent(this, DfuActivity.class);
				startActivity(mIntent);
				break;
			case R.id.rl_feedback:
				startActivityByClass(FeedbackActivity.class);
				break;
			case R.id.rl_update:
				checkUpdate();
				break;
		}
	}

	private void startActivityByClass(Class cls){
		Intent i=new Intent(this,cls);
		startActivity(i);
	}

	/**
	 * Wraps the page title and URL as the "title" and "url" extras, so these keys must match the
	 * ones WebViewActivity reads.
	 */
	private void startActivityByClass1(String title, String url){
		Intent i=new Intent(this, WebViewActivity.class);
		Bundle b=new Bundle();
		b.putString("title", title);
		b.putString("url", url);
		i.putExtras(b);
		startActivity(i);
	}

	private void checkUpdate(){
		// No network check is made; the toast always says the current version is the latest.
		Toast.makeText(this,"当前版本为最新版本",Toast.LENGTH_SHORT).show();
	}
}
