/*
 * Lets the user turn the phone reconnect reminder on or off and pick how long the disconnect
 * reminder lasts, saving both through SharedPreferencesUtils. onCreate reads an optional "name"
 * extra first, because initView formats it into the two tip texts; initView then binds the
 * checkbox and initMainView binds the duration row. Tapping the row inflates a new NumberPicker,
 * fills it from times and shows it in a dialog. Pressing confirm saves the chosen label in
 * milliseconds and shows it in seconds.
 */
package com.mitano.btfinder.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.util.LogUtil;
import com.mitano.btfinder.util.SharedPreferencesUtils;

/**
 * 手机防丢开关
 */
public class PhoneTipSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, NumberPicker.OnValueChangeListener, NumberPicker.OnScrollListener {

	private static final String TAG = PhoneTipSettingActivity.class.getName() + "tiger";

	private RelativeLayout toolbar;
	private TextView tvTitle;
	private CheckBox cbPhoneReconnectAlert;// 手机重连提醒
	private TextView tvPhoneTimes;// 断开提醒时长
	private TextView tvSettingPhoneTip;
	private TextView tvSettingPhoneDurationTip;
	private RelativeLayout rlPhoneNotice;

	private NumberPicker npTimes;
	/**
	 * Starts empty so the tip strings still format when no "name" extra is passed.
	 */
	private String deviceName = "";

	/**
	 * The picker shows these labels and its value is an index from 0 to 3 into this array; the
	 * confirm handler parses the chosen label as a number of seconds.
	 */
	String[] times = { "3", "5", "10", "15"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_tip_setting);
		LogUtil.i(TAG, "++++++ onCreate(...)");
		Intent i = getIntent();
		if (i != null) {
			Bundle b = i.getExtras();
			if (b != null) {
				// The default of "" keeps deviceName non-null when the key is absent.
				deviceName = b.getString("name", "");
			}
		}
		// Must run after deviceName is read, since initView formats it into the tip texts.
		initView();
		initMainView();
	}

	public void initView() {
		toolbar = (RelativeLayout) findViewById(R.id.actionbar);
		tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		tvTitle.setText(R.string.dev_settings_phone_tip);
		ImageView ivLeft = (ImageView) findViewById(R.id.iv_bar_left);
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.mipmap.tittle_back_nor);
		ivLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		tvSettingPhoneTip = (TextView) findViewById(R.id.tv_nut_setting_phone_alert_tips);
		tvSettingPhoneTip.setText(getResources().getString(R.string.dev_settings_phone_alert_tips, deviceName));
		tvSettingPhoneDurationTip = (TextView) findViewById(R.id.tv_nut_setting_phone_alert_duration_tips);
		tvSettingPhoneDurationTip.setText(getResources().getString(R.string.dev_settings_phone_alert_duration_tips, deviceName));
		// 断开提醒
		cbPhoneReconnectAlert = (CheckBox) findViewById(R.id.cb_phone_alert_connect);
		// The listener is attached before setChecked. A stored non-zero value moves the box from
		// unchecked to checked, which fires onCheckedChanged and writes 1 back; a stored 0 leaves
		// the state unchanged and fires nothing.
		cbPhoneReconnectAlert.setOnCheckedChangeListener(PhoneTipSettingActivity.this);
		// Any non-zero stored value counts as on.
		if (SharedPreferencesUtils.getPhoneReconnectTip(PhoneTipSettingActivity.this) == 0) {
			cbPhoneReconnectAlert.setChecked(false);
		} else {
			cbPhoneReconnectAlert.setChecked(true);
		}
	}

	/**
	 * 按钮监听事件
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the reconnect box is registered with this listener, so every other id falls to
		// default and is ignored.
		switch (buttonView.getId()) {
		case R.id.cb_phone_alert_connect:// 手机断开报警，0:不报警，1：报警
			if (isChecked == true) {
				LogUtil.i(TAG, "++++++ oeditPhoneReconnectTip phone_tip_reconnec 11");
				SharedPreferencesUtils.editPhoneReconnectTip(PhoneTipSettingActivity.this, 1);
			} else {
				LogUtil.i(TAG, "++++++ oeditPhoneReconnectTip phone_tip_reconnec 00");
				SharedPreferencesUtils.editPhoneReconnectTip(PhoneTipSettingActivity.this, 0);
			}
			break;
		default:
			break;
		}
	}

	@SuppressLint("InflateParams")
	public void initMainView() {
		rlPhoneNotice = (RelativeLayout) findViewById(R.id.rl_phone_alert_notice);
		tvPhoneTimes = (TextView) findViewById(R.id.tv_phone_alert_times);
		// 手机断开提醒时长
		int time = SharedPreferencesUtils.getPhoneTipDuration(PhoneTipSettingActivity.this);
		// The duration is stored in milliseconds and shown in whole seconds: a stored 10000 shows
		// "10", and integer division turns 2500 into "2".
		tvPhoneTimes.setText("" + time / 1000);
		// 断开提醒
		rlPhoneNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent on every tap, so each dialog gets its own picker and
				// npTimes is reassigned; the confirm handler reads whichever picker was inflated
				// last.
				final View pickerDialog = factory.inflate(R.layout.dialog_content_picker_number, null);
				npTimes = (NumberPicker) pickerDialog.findViewById(R.id.np_number);
				// Needs npTimes assigned first, which the line above does.
				initNpTimes();
				showDialog(pickerDialog, "断开提醒时长");
			}
		});
	}

	public void initNpTimes() {
		// The range 0..times.length-1 gives one index per label, so every picker position maps to
		// exactly one entry of times.
		npTimes.setDisplayedValues(times);
		npTimes.setOnValueChangedListener(this);
		npTimes.setOnScrollListener(this);
		npTimes.setMinValue(0);
		npTimes.setMaxValue(times.length - 1);
		// The dialog always opens on index 1, the label "5", whatever duration is saved.
		npTimes.setValue(1);
	}

	public void showDialog(View view, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PhoneTipSettingActivity.this);
		builder.setTitle(title);
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Example: index 2 gives "10", which is saved as 10000 and shown as "10".
				String time = times[npTimes.getValue()];
				SharedPreferencesUtils.editPhoneTipDuration(PhoneTipSettingActivity.this, Integer.parseInt(time) * 1000);
				tvPhoneTimes.setText(time);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Left empty; the chosen value is read only when confirm is pressed.
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	}

	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
	}
}
