/*
 * Shows a firmware file kept at a fixed name on external storage, starts its upload through
 * DfuInitiatorActivity and reports how the upload is going. Upload state reaches the screen two
 * ways: as local broadcasts handled by mDfuReceiver, or as extras on the launching intent. Both
 * paths end in showProgress or showError. Those two methods share one rule: the update button is
 * enabled only while no upload is running. The receiver is registered in onCreate and unregistered
 * in onDestroy, so broadcasts update the views only between those two calls.
 */
package com.lantetix.dfu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mitano.btfinder.R;
import com.mitano.btfinder.activity.BaseActivity;

import java.io.File;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.error.GattError;

/**
 * Firmware screen: shows the firmware file BindActivity copies to external storage, starts the
 * update through DfuInitiatorActivity and shows the upload's state from DfuService's broadcasts
 * (or from the notification's extras when NotificationActivity reopens it).
 */
public class DfuActivity extends BaseActivity {

	private TextView tvFile;
	private TextView tvStatus;
	private ProgressBar pbDfu;
	private Button btnUpdate;
	/**
	 * Set once in onCreate. The click handler and showError both read it, so it must be assigned
	 * before either can run.
	 */
	private File mFile;

	/**
	 * Handles both registered actions. A progress broadcast carries a state or a percentage in
	 * EXTRA_DATA. Anything else is the error action: its EXTRA_DATA code is turned into text by
	 * the GattError parser that matches EXTRA_ERROR_TYPE, and GattError.parse covers every other
	 * type.
	 */
	private final BroadcastReceiver mDfuReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DfuBaseService.BROADCAST_PROGRESS.equals(intent.getAction())) {
				showProgress(intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0));
			} else {
				int error = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
				int type = intent.getIntExtra(DfuBaseService.EXTRA_ERROR_TYPE, 0);
				showError(type == DfuBaseService.ERROR_TYPE_DFU_REMOTE ? GattError.parseDfuRemoteError(error)
						: type == DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE ? GattError.parseConnectionError(error)
						: GattError.parse(error));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dfu);
		initView();

		// The label and the button reflect whether the file existed at creation. Only showError
		// checks the file again later.
		mFile = new File(Environment.getExternalStorageDirectory(), getString(R.string.dfu_file_name));
		tvFile.setText(mFile.exists() ? "固件: " + mFile.getName() + " (" + mFile.length() + " 字节)"
				: "固件: " + mFile.getName() + " 未找到");
		// With no file there is nothing to upload, so the button stays disabled until an error
		// re-checks the file.
		btnUpdate.setEnabled(mFile.exists());
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(DfuActivity.this, DfuInitiatorActivity.class);
				// Only the path and the file type go into the intent; no device is chosen here.
				i.putExtra(DfuBaseService.EXTRA_FILE_PATH, mFile.getPath());
				// A zip distribution packet: the service reads the parts from its manifest.
				i.putExtra(DfuBaseService.EXTRA_FILE_TYPE, DfuBaseService.TYPE_AUTO);
				startActivity(i);
			}
		});

		// Registered after initView, because the receiver writes to tvStatus, pbDfu and btnUpdate.
		IntentFilter filter = new IntentFilter(DfuBaseService.BROADCAST_PROGRESS);
		filter.addAction(DfuBaseService.BROADCAST_ERROR);
		LocalBroadcastManager.getInstance(this).registerReceiver(mDfuReceiver, filter);

		// Opened from the service's notification: it carries the device and the last state.
		Intent i = getIntent();
		// When the launching intent carries EXTRA_PROGRESS, its value goes through the same
		// handlers as a broadcast. A value above 100 is treated as an error code; anything else is
		// a state or a percentage, so 42 shows an upload at 42%.
		if (i.hasExtra(DfuBaseService.EXTRA_PROGRESS)) {
			int progress = i.getIntExtra(DfuBaseService.EXTRA_PROGRESS, 0);
			if (progress > 100) {
				showError(GattError.parse(progress));
			} else {
				showProgress(progress);
			}
			// Must come after the call above, because it prefixes the status that call just wrote
			// with the device name.
			tvStatus.setText(i.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME) + ": " + tvStatus.getText());
		}
	}

	/**
	 * Looks up the toolbar and content views. onCreate calls it before anything reads tvFile,
	 * tvStatus, pbDfu or btnUpdate.
	 */
	private void initView() {
		RelativeLayout toolbar = (RelativeLayout) findViewById(R.id.actionbar);
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("固件升级");
		ImageView ivLeft = (ImageView) findViewById(R.id.iv_bar_left);
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.mipmap.tittle_back_nor);
		ivLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DfuActivity.this.onBackPressed();
			}
		});
		tvFile = (TextView) findViewById(R.id.tv_dfu_file);
		tvStatus = (TextView) findViewById(R.id.tv_dfu_status);
		pbDfu = (ProgressBar) findViewById(R.id.pb_dfu);
		btnUpdate = (Button) findViewById(R.id.btn_dfu_update);
	}

	/**
	 * The named PROGRESS_ states are matched first, and any other value is taken as a percentage
	 * for both the text and the bar. Completion forces the bar to 100; every other named state
	 * leaves the bar where it was.
	 */
	private void showProgress(int progress) {
		// A new upload is started only once this one has ended.
		btnUpdate.setEnabled(progress == DfuBaseService.PROGRESS_COMPLETED || progress == DfuBaseService.PROGRESS_ABORTED);
		switch (progress) {
			case DfuBaseService.PROGRESS_CONNECTING:
				tvStatus.setText("正在连接设备...");
				break;
			case DfuBaseService.PROGRESS_STARTING:
				tvStatus.setText("正在启动升级...");
				break;
			case DfuBaseService.PROGRESS_ENABLING_DFU_MODE:
				tvStatus.setText("正在进入升级模式...");
				break;
			case DfuBaseService.PROGRESS_VALIDATING:
				tvStatus.setText("正在校验固件...");
				break;
			case DfuBaseService.PROGRESS_DISCONNECTING:
				tvStatus.setText("正在断开连接...");
				break;
			case DfuBaseService.PROGRESS_COMPLETED:
				tvStatus.setText("升级完成");
				pbDfu.setProgress(100);
				break;
			case DfuBaseService.PROGRESS_ABORTED:
				tvStatus.setText("升级已取消");
				break;
			default:
				tvStatus.setText("正在上传 " + progress + "%");
				pbDfu.setProgress(progress);
				break;
		}
	}

	/**
	 * Re-enables the button only if the file still exists, so a failed upload can be retried. The
	 * bar keeps its last value.
	 */
	private void showError(String message) {
		btnUpdate.setEnabled(mFile.exists());
		tvStatus.setText("升级失败: " + message);
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super, so no broadcast can reach the views of a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mDfuReceiver);
		super.onDestroy();
	}
}
