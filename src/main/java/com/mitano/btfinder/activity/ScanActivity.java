/*
 * Shows a Bluetooth LE scan screen, lists the devices found and, when one is tapped, tries to
 * connect to it and opens ConnectingActivity with its address if that works. onResume starts a
 * scan and onPause stops it and empties the list, so scanning only runs while the screen is in
 * front. mHandler carries the scan timeout (posted with mLeScanCallback as its token) and the
 * connect results posted from the worker thread. isHave records whether the scan callback has
 * listed anything. If it is still false when the timeout fires, an error panel appears and the
 * adapter is switched off and on again.
 */
package com.mitano.btfinder.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.btfinder.R;
import com.mitano.btfinder.adapter.LeDeviceListAdapter;
import com.mitano.btfinder.ble.BleClass;
import com.mitano.btfinder.ble.BleDevice;
import com.mitano.btfinder.ble.BleManager;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.server.ble.DeviceService;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;
import com.mitano.btfinder.util.LogUtil;

import java.util.Arrays;
import java.util.UUID;

/*已经绑定以及开环的扫描界面*/
@SuppressWarnings("deprecation")
public class ScanActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private final static String TAG = "ScanActivitytiger";
	// 搜索部分
	private RelativeLayout toolbar;

	private TextView tvTitle;
	private ImageView ivSearching;  //搜索蓝牙动画
	private TextView tvSearchTip;
	private ListView deviceList;
	private Button btnRetryScan;
	private Animation mAnimation;
	// --------------bond的部分-----------------
	private ImageView ivConnectingProgress;
	private LinearLayout llScanResult;  //搜索结果列表
	private LinearLayout llScanError;  //绑定错误
	private LinearLayout llConnectError; //连接错误
	private RelativeLayout rlScanning;
	private RelativeLayout rlConnecting;

	private AnimationDrawable ConAnimation;


	private BluetoothAdapter mBluetoothAdapter;
	private LeDeviceListAdapter mLeDeviceListAdapter;  // 蓝牙列表适配器
	private boolean mScanning;  // 是否正在搜索
	private static final int REQUEST_ENABLE_BT = 1; // 打开蓝牙的返回值
	/**
	 * Scan timeout in milliseconds, so a scan runs for at most 50 seconds before the timeout
	 * runnable stops it.
	 */
	private static final long SCAN_PERIOD = 50000;

	public static BleClass bleClass;
	private int flagbtreopen=0;
	/**
	 * Set to true by the scan callback whenever a device is added, and read by the timeout to
	 * choose between the result list and the error panel.
	 */
	private boolean isHave = false;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		bleClass = BleClass.getInstance(ScanActivity.this);
		
		Log.e(TAG, "onCreate.......");		
		// initView must run before initLl, because initLl attaches the list adapter to deviceList,
		// which is looked up in initView.
		initView();
		initLl();
		// Runs last and may close the screen when LE is missing or the adapter is absent or
		// switched off.
		initBle();	
	}

	public void initBle() {
		Log.e(TAG, "initBle.......");	

		// Use this check to determine whether BLE is supported on the device.
		// Then you can
		// selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "当前设备不支持蓝牙4.0", Toast.LENGTH_SHORT).show();
			// 进入APP后如果发现设备不支持蓝牙，提示退出APP
			finish();
		}


		// Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to
		// BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "当前设备不支持蓝牙4.0", Toast.LENGTH_SHORT).show();
			finish();
		}else if (!mBluetoothAdapter.isEnabled()) {
			// An adapter that exists but is switched off closes the screen with a toast, and no
			// request to enable it is made here.
			Toast.makeText(this, "请开启蓝牙", Toast.LENGTH_SHORT).show();	
			
			Log.e(TAG, "请开启蓝牙.......");	
			
			finish();
		}

	}
	
	/*        
	*  description：  初始化视图
	*/
	public void initView() {
		Log.e(TAG, "initView.......");
		
		toolbar = (RelativeLayout) findViewById(R.id.actionbar);
		tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

		ivSearching = (ImageView) findViewById(R.id.iv_searching);
		tvSearchTip = (TextView) findViewById(R.id.tv_searching);
		deviceList = (ListView) findViewById(R.id.rv_device_list);
		btnRetryScan = (Button) findViewById(R.id.btn_retry_scan);
		
		btnRetryScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(TAG, "btnRetryScan.......");
				// Retry runs a full scan start, which clears the list and arms a new timeout.
				scanLeDevice(true);

			}
		});
		
		mAnimation =  AnimationUtils.loadAnimation(this,  R.anim.scanning);
	    // The loaded animation is forced to 1000 ms. It is attached to ivSearching while scanning
	    // and cleared when a scan stops.
	    mAnimation.setDuration(1000);

		tvTitle.setText("搜索");
		ImageView ivLeft = (ImageView) findViewById(R.id.iv_bar_left);
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.mipmap.ic_close_actionbar);
		ivLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(TAG, " ivLeft.setOnClickListener.......");				
				onBackPressed();
			}
		});

	}
	/*        
	*  description：初始化
	*/
	public void initLl() {
		Log.e(TAG, "initLl.......");		
		llScanResult = (LinearLayout) findViewById(R.id.ll_scan_result);
		llScanError = (LinearLayout) findViewById(R.id.ll_bind_error);
		llConnectError = (LinearLayout) findViewById(R.id.ll_connect_error);
		rlScanning = (RelativeLayout) findViewById(R.id.rl_scan_device);
		rlConnecting = (RelativeLayout) findViewById(R.id.rl_bind_connecting);
		ivConnectingProgress = (ImageView) findViewById(R.id.iv_connecting_progress);

		// The cast needs the layout to give this view an AnimationDrawable background. It is
		// started on item tap and stopped when a connection fails.
		ConAnimation = (AnimationDrawable) ivConnectingProgress.getBackground();

		
		findViewById(R.id.bt_bind_connect_error).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both error buttons restart the scan and switch the error panel back to the
				// scanning panel.
				scanLeDevice(true);
				
				Log.e(TAG, "xxxxxxxxxxxxxxxxxxxvvvvvvvvvvvvvvvv");
				rlScanning.setVisibility(View.VISIBLE);
				llScanError.setVisibility(View.INVISIBLE);
			}
		});
		
		findViewById(R.id.bt_find_no_nut).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scanLeDevice(true);
				Log.e(TAG, "bt_find_no_nutsetOnClickListener");
				rlScanning.setVisibility(View.VISIBLE);
				llScanError.setVisibility(View.INVISIBLE);
			}
		});


		mLeDeviceListAdapter = new LeDeviceListAdapter(this);
		deviceList.setAdapter(mLeDeviceListAdapter);
		// The activity itself handles taps through onItemClick.
		deviceList.setOnItemClickListener(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		scanLeDevice(true);		
	
		Log.e(TAG, "onResume.......222 flagbtreopen="+flagbtreopen);
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivityResult.......");
		// Only a cancelled enable request closes the screen, and every other request code or
		// result starts a new scan.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			Log.e(TAG, "onActivityResult.......1111");
			finish();
			return;
		}else{
			Log.e(TAG, "onActivityResult.......222");
			scanLeDevice(true);
		super.onActivityResult(requestCode, resultCode, data);}

		
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause.......");		
		scanLeDevice(false);
		Log.e(TAG, "onPause.......flagbtreopen="+flagbtreopen);
		// Stopping a scan keeps the list, so it is emptied here instead and each resume starts
		// from an empty list.
		mLeDeviceListAdapter.clear();
	}
	
	public void delay4(int i)
    {
        Handler handler = new Handler(); 
        handler.postDelayed(new Runnable() { 
            public void run() { 
            } 
            }, 2000);
    }

	/**
	 * Switches the adapter off if it is on, then after 1000 ms switches it on again, but only if
	 * it reads as off by then. If the adapter is already off, nothing happens. The scan timeout
	 * calls it only when nothing was listed.
	 */
	private void rebootBT() {
		Log.i(TAG, "come to rebootBT...............");	

		if (mBluetoothAdapter.isEnabled()) {
			Log.i(TAG, "蓝牙 is closing...............");			
			try {
				mBluetoothAdapter.disable();
			} 
			catch(Exception e) {
				Log.e(TAG, "蓝牙 closed error...............",e);
			}

			new Handler().postDelayed(new Runnable() {
				public void run() {  //延时开启蓝牙
					Log.i(TAG, "reopen 蓝牙 delay for 1s...............");
					if (!mBluetoothAdapter.isEnabled()) {
						try {
							Log.i(TAG, "reopen 蓝牙...............");
							mBluetoothAdapter.enable();	
						}
						catch(Exception e) {
							Log.i(TAG, "reopen 蓝牙 error...............",e);
						}
					}
					else{
					Log.i(TAG, " 蓝牙..is opend .222............");
					}

				}
			}, 1000);
			Log.i(TAG, " 蓝牙..is opendinggggggggggggggggggggggggg? .222............");
		} else {
			Log.i(TAG, "蓝牙 is closed...............");
		}	
	}



	/**
	 * With true, clears the list, starts a scan and arms a SCAN_PERIOD timeout. With false, stops
	 * the scan at once and leaves the list as it is. Either way the timeout of an earlier scan is
	 * dropped first.
	 */
	private void scanLeDevice( boolean enable) {
		Log.e(TAG, "=====>扫描 enable="+enable);
		// Only the pending timeout runnable, posted with mLeScanCallback as its token, is removed.
		// The connect result messages carry other objects and are kept.
		mHandler.removeCallbacksAndMessages(mLeScanCallback);// 超时以扫描回调为标记
		
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postAtTime(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					Log.i(TAG, "scanLeDevice(..)=======>搜索超时停止isHave="+isHave);

					ivSearching.clearAnimation();
					tvSearchTip.setText("搜索停止");
					btnRetryScan.setVisibility(View.VISIBLE);
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					
					// A timeout with nothing listed swaps the scanning panel for the error panel
					// and restarts the adapter.
					if (!isHave) {
					llScanError.setVisibility(View.VISIBLE);
					rlScanning.setVisibility(View.GONE);
					
					isHave =false;
					Log.i(TAG, "go to rebootBT...............");
					rebootBT();
					}

				}
			}, mLeScanCallback, SystemClock.uptimeMillis() + SCAN_PERIOD);
		
			// 扫描的具体逻辑实现
			Log.i(TAG, "scanLeDevice(..)=======mScanning......... ");
			// The single service UUID used as the scan filter on the filtered path below.
			UUID u1 =UUID.fromString("0000fe20-0000-1000-8000-00805f9b34fb");
			UUID myUUID[]={u1};
			
			
			mScanning = true;
			ivSearching.setAnimation(mAnimation);
			mAnimation.start();
			tvSearchTip.setText("搜索中");
			btnRetryScan.setVisibility(View.GONE);
			// Clearing the list on every start means each scan shows only what it finds itself.
			mLeDeviceListAdapter.clear();
			mLeDeviceListAdapter.notifyDataSetChanged();
			// 三星设备不按UUID过滤扫描
			if(ProductName())	{
				Log.e(TAG, "ProductName vvvv   Pname 00000 ");
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}else{	
				Log.e(TAG, "ProductName vvvv   Pname 11111 ");
				mBluetoothAdapter.startLeScan(myUUID, mLeScanCallback);
			}
		} else {
			mScanning = false;
			ivSearching.clearAnimation();
			tvSearchTip.setText("搜索停止");
			Log.i(TAG, "scanLeDevice(..)=======>搜索停止");
			btnRetryScan.setVisibility(View.VISIBLE);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	/**
	 * Returns true only when Build.BRAND contains the given lowercase text, matched
	 * case-sensitively. A null brand gives false, which leads to the UUID-filtered scan.
	 */
	private boolean ProductName(){
		boolean ret =false;
		String Pname="";
		System.getProperty("os.name");
		// 获取设备的品牌
		Pname = Build.BRAND;
		 Log.e(TAG, "ProductName vvvv   Pname= "+Pname);
		 if(Pname != null){
			if(Pname.contains("samsung"))
			 ret =true;
			else
			ret =false;	 
		 }
	return ret;
		
	}
	
	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Each result is handled on the UI thread because it changes the adapter and views.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// The advertisement byte at index 22 is read as a signed value, so the record
					// must be at least 23 bytes long.
					int binds =scanRecord[22];	
				
			
					Log.e(TAG, "addr= "+device.getAddress() + " Rssi= "+rssi+"XXXSCANRE"+Arrays.toString(scanRecord)+"ss"+binds);	
					DeviceService deviceService=null;
					Device cddevice =null;
					BleDevice bleDevice =null;
					
					
					// The database is queried by address on every advertisement received.
					deviceService=DeviceImpl.getInstance(getBaseContext());   //数据库操作类
					cddevice=deviceService.getByAddress(device.getAddress()); //数据库查询地址是否存在

					 bleDevice =new BleDevice(device, rssi);
				
					// A device is listed if its address is stored or its byte is not 110, so an
					// unstored device with 110 is skipped. For example, stored with 110 gives both
					// adds below, unstored with 5 gives the plain add only, and unstored with 110
					// gives neither.
					if(cddevice!=null || binds !=110 ){
							// 数据库中已有且标志为110的设备，以绑定方式加入列表
							if(cddevice!=null && binds ==110){
								boolean suc=mLeDeviceListAdapter.addDevice(bleDevice, true);
								if(suc){
									isHave = true;
									llScanResult.setVisibility(View.VISIBLE);
									mLeDeviceListAdapter.notifyDataSetChanged();									
								}
							}
							// Runs for every device that passed the check above, including right
							// after the bound add, and its result alone decides whether the list
							// is shown here.
							boolean suc=mLeDeviceListAdapter.addDevice(bleDevice);
							if(suc){
								isHave = true;
								llScanResult.setVisibility(View.VISIBLE);
								mLeDeviceListAdapter.notifyDataSetChanged();									
							}
					}
	
				}
			});
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A position with no device ignores the tap.
		final BleDevice bleDevice = mLeDeviceListAdapter.getDevice(position);
		if (bleDevice == null)
			return;
		// All panels except the connecting one are hidden before the attempt starts.
		llScanResult.setVisibility(View.GONE);
		llScanError.setVisibility(View.GONE);
		llConnectError.setVisibility(View.GONE);
		rlScanning.setVisibility(View.GONE);
		rlConnecting.setVisibility(View.VISIBLE);
		ConAnimation.start();
		// The attempt runs on a new thread so the UI thread is not held while
		// startConnectBleDevice returns its result.
		new Thread(new Runnable() {  //尝试连接设备开启线程
			@Override
			public void run() {
				String address =null;
				LogUtil.i(TAG, "Address :" + bleDevice.getDevice().getAddress());			
								
				address = bleDevice.getDevice().getAddress();
				
				DeviceService deviceService = DeviceImpl.getInstance(getBaseContext());   //数据库操作类
				Device device = deviceService.getByAddress(address);   //地址查询数据库
				// The static flag is set from whether the address is stored, and it is set before
				// the connect call starts.
				if (device != null) {   // 本地数据库存在
					BleManager.isbinded = true;				
				}else{  // 本地数据库不存在当前地址
					BleManager.isbinded = false;
				}
				
				boolean isCon = BleManager.getInstance().startConnectBleDevice(bleDevice.getDevice());  //尝试连接设备				
			
				LogUtil.i(TAG, "isCon :" + isCon);
				LogUtil.i(TAG, "bleClass mDeviceAddress:" + address);
				
				if (isCon) {  // 连接设备成功 发通知跳转
					// Results go back through mHandler, which was created on the main thread, so
					// the UI changes happen there. Message 1 carries the address and message 2
					// carries nothing.
					Message message = new Message();
					message.what = 1;
					message.obj = address;
					mHandler.sendMessage(message);

				} else {  // 连接设备失败 停止动画
					Message message = new Message();
					message.what = 2;
					mHandler.sendMessage(message);
				}
			}
		}).start();
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {  // 涉及到UI操作 需要用本地Handler

		public void handleMessage(Message msg) {
			if (msg.what == 1) {  //连接设备成功的Handler 跳转新界面
				String address = (String) msg.obj; 
				// The address is passed under the key "address", and this screen finishes after
				// the new one starts.
				Intent intent = new Intent(ScanActivity.this, ConnectingActivity.class);
				Bundle b = new Bundle();
				b.putString("address", address);
				intent.putExtras(b);
				startActivity(intent);
				finish();	
			} else if (msg.what == 2) {  // 连接设备失败的Handler
				// On failure the animation stops and the connect error panel appears, and its
				// button starts a new scan.
				ConAnimation.stop();
				llConnectError.setVisibility(View.VISIBLE);
				rlConnecting.setVisibility(View.GONE);
			}
		}

	};

	protected void onDestroy() {
		super.onDestroy();
	}

	

	
}
