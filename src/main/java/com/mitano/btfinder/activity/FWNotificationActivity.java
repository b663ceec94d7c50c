/*
 * Firmware update prompt: it shows a message passed in the launch extras, binds MonitorService for
 * its lifetime, and on confirm prepares the DFU screen. onCreate registers with
 * BTActivitysManager, reads the "content" extra, builds the buttons and binds the service. The
 * binder arrives asynchronously, so both buttons tolerate it still being null. Confirming stops
 * the monitor, then either opens DfuActivity at once, or removes every stored device first and
 * lets mHandlerDfu open DfuActivity after the last delayed disconnect. onDestroy stops the monitor
 * again, unbinds and deregisters, undoing what onCreate set up.
 */
package com.mitano.btfinder.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mitano.btfinder.BTActivitysManager;
import com.mitano.btfinder.R;
import com.mitano.btfinder.ble.BleClass;
import com.mitano.btfinder.ble.BleManager;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.server.ble.DeviceService;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;
import com.mitano.btfinder.service.MonitorService;
import com.mitano.btfinder.util.LogUtil;
import com.mitano.btfinder.util.ToastUtil;
import com.lantetix.dfu.DfuActivity;

import java.util.List;

public class FWNotificationActivity extends Activity {
	private static final String TAG = FWNotificationActivity.class.getName() + "tiger";
	private Button tvupdate,tvcancel;
	private TextView tvContent;
	private String content = "";
	private MonitorService.LocalBinder mLocalBinder;
	private List<Device> mDevices;
	private String maddress;
	private ProgressDialog mVProgressDialog;
	 /**
	  * Main-thread handler driven by deleteDevice: what 1 carries a removed device's address and
	  * disconnects it, and what 2 reports a failed removal.
	  */
	 @SuppressLint("HandlerLeak")
	private Handler mHandlerDfu = new Handler() {
         @Override
         public void handleMessage(Message msg) {
            switch (msg.what) {                
            case 1:
            	BleManager.getInstance().disconnect((String) msg.obj);
            	// Example: with three devices removed in one pass, three what-1 messages are
            	// queued about 8 s out. The first two find another still pending and stop here;
            	// only the third closes the dialog and starts DfuActivity.
            	if (hasMessages(1)) {// 最后一个设备断开后才打开升级页面
            		break;
            	}
            	closeProgressDialog();
            	Intent mIntent = new Intent(FWNotificationActivity.this, DfuActivity.class);
            	startActivity(mIntent);
            	FWNotificationActivity.this.finish();
                 break;
            // A failed removal closes the dialog and shows a toast, but it leaves any pending
            // what-1 messages queued. Other devices that were removed still lead to DfuActivity.
            case 2:
            	closeProgressDialog();
            	ToastUtil.showToast(FWNotificationActivity.this.getApplicationContext(), "准备DFU升级失败");
                 break;
            }
         } 
   };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BTActivitysManager.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fw_notification);
		Intent i = getIntent();
		if (i != null) {
			Bundle b = i.getExtras();
			// Passing a default keeps content as an empty string when the key is absent, and an
			// empty content leaves the layout's own text in initView.
			content = b.getString("content", "");
		}
		initView();
		connect();
	}

	/**
	 * Holds the binder only while bound. onServiceDisconnected clears it, so later clicks skip
	 * stop().
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.i(TAG, "<-----onServiceDisconnected---->");
			mLocalBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.i(TAG, "onServiceConnected---->");
			mLocalBinder = (MonitorService.LocalBinder) service;
		}
	};

	private void initView() {
		tvupdate = (Button) findViewById(R.id.tv_fwupdate);
		tvcancel = (Button) findViewById(R.id.tv_fwcancel);
		tvContent = (TextView) findViewById(R.id.tv_content);
		
		if (!"".equals(content)) {
			tvContent.setText(content);
		}

		// 开始升级
		tvupdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 延时后启动Dfu模块
				LogUtil.i(TAG, "<-----onClick- tvupdate--->");
				if (mLocalBinder != null ) {
					LogUtil.i(TAG, "<-----onClick- tvupdate--55555555555->");
					// The monitor is stopped before any device is removed or DfuActivity opens.
					mLocalBinder.stop();
				}
				DeviceService mDeviceService = DeviceImpl.getInstance(getApplicationContext());
				mDevices = mDeviceService.getAllDevices();
				// The removal path runs only when BleClass reports a connection and at least one
				// device is stored; otherwise DfuActivity opens immediately. mDevices and maddress
				// are rewritten on every click, and maddress ends up holding the last device's
				// address.
				if (BleClass.connectedok && mDevices.size() > 0) {
					LogUtil.i(TAG, "<-----onClick- tvupdate--666666->mDevices.size()="+mDevices.size());
					for (int i = 0; i < mDevices.size(); i++) {
						LogUtil.i(TAG, "<-----onClick- tvupdate--7777777777777777777->");
						maddress = mDevices.get(i).getAddress();
				        deleteDevice(maddress);
                        
				}
				} else {
					LogUtil.i(TAG, "<-----onClick- tvupdate--888888->");
					Intent mIntent = new Intent(FWNotificationActivity.this, DfuActivity.class);
					// The activity is started from the application context, which is not an
					// Activity, so FLAG_ACTIVITY_NEW_TASK is required.
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplication().startActivity(mIntent);
					FWNotificationActivity.this.finish();
				}
			}
		});

		// 不升级
		tvcancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.i(TAG, "<-----onClick- tvcancel--->");
				if (mLocalBinder != null) {
				  	  mLocalBinder.stop();
				}
				finish();
			}
		});
	}
	
	
	/**
	 * Removes one stored device and schedules the follow-up: success posts what 1 with the address
	 * after 8000 ms, and failure posts what 2 after 1000 ms. It is called once per device, and
	 * each call replaces the progress dialog, so only one spinner stays up.
	 */
	private void deleteDevice(String address) {
		LogUtil.i(TAG, "++++++ deleteDevice");
		showProgressDialog("准备DFU升级...");
		DeviceService mDeviceService = DeviceImpl.getInstance(this);
		boolean b = mDeviceService.removeByAddress(address);
		LogUtil.i(TAG, " xxxxb: "+b);
		if (b) {
			Message mMessage = new Message();
			mMessage.what = 1;
			mMessage.obj = address;
			this.mHandlerDfu.sendMessageDelayed(mMessage, 8000);
		} else {
			Message mMessage = new Message();
			mMessage.what = 2;
			this.mHandlerDfu.sendMessageDelayed(mMessage, 1000);
		}
	}

	/**
	 * 显示对话框
	 * 
	 * @param progressText
	 *            要显示的文本字符串
	 */
	private void showProgressDialog(String progressText) {
		closeProgressDialog();
		mVProgressDialog = new ProgressDialog(this);
		mVProgressDialog.setMessage(progressText);
		mVProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Touching outside does not dismiss the spinner; it stays up until the handler closes it.
		mVProgressDialog.setCanceledOnTouchOutside(false);
		mVProgressDialog.show();
	}

	/**
	 * 关闭Dialog
	 */
	private void closeProgressDialog() {
		if (mVProgressDialog != null && mVProgressDialog.isShowing()) {
			mVProgressDialog.cancel();
		}
		// The field is cleared even when the dialog is not showing, so a later check never sees a
		// stale dialog.
		mVProgressDialog = null;
	}
	
//	bindService
	private void connect() {
		Intent intent = new Intent(this,
				MonitorService.class);
		// BIND_AUTO_CREATE starts MonitorService if needed. mLocalBinder stays null until
		// onServiceConnected fires.
		this.bindService(intent, this.mConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void disconnect() {
		this.unbindService(this.mConnection);
	}
	

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Teardown runs in order: stop, then unbind the binding made in onCreate, then deregister,
		// and super last.
		if (mLocalBinder != null) {
	   	  mLocalBinder.stop();
		}
		disconnect();
		BTActivitysManager.getInstance().finishActivity(this);
		super.onDestroy();
	}


}
