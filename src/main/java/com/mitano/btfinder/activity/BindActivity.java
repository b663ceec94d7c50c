/*
 * Main screen that shows every stored device as one swipeable page with a dot indicator, and
 * passes BLE events on to the page currently on screen. onCreate binds MonitorService and checks
 * the Bluetooth adapter. It then builds the toolbar and the pager from the stored device list,
 * registers with BleManager, and copies a bundled asset to external storage. Each BleManager
 * notification is parsed to an int and routed by its value to RSSI, battery or bind handling. The
 * bound service's LocalBinder sets or cancels the do-not-disturb time, and onRefreshUI shows what
 * remains of it in the toolbar.
 */
package com.mitano.btfinder.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mitano.btfinder.MyApplication;
import com.mitano.btfinder.R;
import com.mitano.btfinder.ble.BleClass;
import com.mitano.btfinder.ble.BleManager;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.fragment.DeviceFragment;
import com.mitano.btfinder.inf.NotDisturbTimeInterface;
import com.mitano.btfinder.myview.NotDisturbTimeDialog;
import com.mitano.btfinder.server.ble.DeviceService;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;
import com.mitano.btfinder.service.MonitorService;
import com.mitano.btfinder.util.Constant;
import com.mitano.btfinder.util.LogUtil;
import com.mitano.btfinder.util.SharedPreferencesUtils;
import com.mitano.btfinder.util.ToastUtil;
import com.oblafen.upgrade.Upgraded;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, page-change, BleManager and do-not-disturb dialog listener, so all these
 * callbacks share the fields below.
 */
public class BindActivity extends BaseActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener,
		BleManager.OnBleManagerListener, NotDisturbTimeInterface {

	private static final String TAG = BindActivity.class.getName()+"tiger";
	private BluetoothAdapter mBluetoothAdapter;
	private static final int REQUEST_ENABLE_BT = 1;
	private RelativeLayout toolbar;
	private TextView tvTitle;
	private TextView tvRight;
	/**
	 * Screen width in pixels, taken in initView and passed to the do-not-disturb dialog so it can
	 * size itself.
	 */
	private int width;
	private ImageView ivRight;
	private ViewPager vpDev;
	private LinearLayout pointGroup;
	private LinearLayout llAdd;
	/**
	 * Null until onServiceConnected runs and again after the service disconnects, so every use
	 * checks it for null first.
	 */
	private MonitorService.LocalBinder mLocalBinder;
	private List<Device> mDevices;
	private NotDisturbTimeDialog tipsDialog;
	private Boolean FirstWriteBattery=true;
	/**
	 * Index of the page whose dot is currently enabled; it stays -1 until a pager build sets it to
	 * 0.
	 */
	protected int lastPosition = -1;
	private ArrayList<DeviceFragment> mFragments;
	private MyAdapter mViewPagerAdapter;

	/**
	 * Binding is asynchronous: bindService in connect() returns before onServiceConnected fills
	 * mLocalBinder.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			LogUtil.i(TAG, "<-----onServiceDisconnected---->");
			mLocalBinder = null;
		}

		public void onServiceConnected(ComponentName name,
				IBinder service) {
			LogUtil.i(TAG, "onServiceConnected---->");
			mLocalBinder = (MonitorService.LocalBinder) service;
		}
	};
	/**
	 * The order matters: initView must run before initViewPage, because initViewPage writes to
	 * tvTitle and llAdd, which initView looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.e(TAG, "++++ onCreate");
		setContentView(R.layout.activity_bind);

		// 判断是否支持BLE

		connect();
		init();
		initView();
		initViewPage();

		// Registered here and again in onRestart, and removed in onStop, so BLE callbacks only
		// reach this screen while it is started.
		BleManager.getInstance().addOnBleManagerListener(this);
		
		// Refreshes the bundled asset on every creation: deleteFile removes the old external copy
		// before CopyFile writes a new one.
		initu();
		
		
		
	}

	/**
	 * Gets the adapter from the system BluetoothManager. A null adapter means the phone has no
	 * Bluetooth, so the screen finishes.
	 */
	private void init() {
		Log.i(TAG, "init()");
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// 手机不支持BLE
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "当前设备不支持蓝牙4.0", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			if (!mBluetoothAdapter.isEnabled()) {
				try {
					// Turns Bluetooth on directly without asking the user; any exception is only
					// logged, and the screen carries on either way.
					mBluetoothAdapter.enable();
				} catch (Exception e) {
					Log.e(TAG, "自动 开启蓝牙 error", e);
				}
				Log.i(TAG, "请开启蓝牙...............");
			}
		}
	}

	/**
	 * A cancelled result for REQUEST_ENABLE_BT closes the screen; every other request code or
	 * result goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
			// 用户拒绝打开BLE
			Toast.makeText(this, "请开启蓝牙", Toast.LENGTH_SHORT).show();
			Log.i(TAG, "canel 开启蓝牙..............");

			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	 /**
	  * Wires up the toolbar: the left icon opens MoreActivity, and the right icon opens the
	  * do-not-disturb dialog. The right text view, which shows the countdown, starts hidden.
	  */
	 public void initView() {
		 DisplayMetrics dm = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(dm);
		 width = dm.widthPixels;
		 toolbar = (RelativeLayout) this.findViewById(R.id.actionbar);
	     tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		 ivRight = (ImageView) toolbar.findViewById(R.id.iv_bar_right);
		 tvRight = (TextView) toolbar.findViewById(R.id.tv_bar_right);
		 tvRight.setTextSize(12);
		 tvRight.setOnClickListener(this);
		 llAdd = (LinearLayout) findViewById(R.id.ll_bind_add);
		 
		 ivRight.setVisibility(View.VISIBLE);
		 tvRight.setVisibility(View.GONE);
		 
		 // The right icon and tvRight take turns in the same place: onRefreshUI and stopTempSleep
		 // switch which one is visible.
		 ivRight.setBackgroundResource(R.mipmap.ic_actionbar_sound_off);
		 ImageView ivLeft = (ImageView) findViewById(R.id.iv_bar_left);
		 ivLeft.setVisibility(View.VISIBLE);
		 ivLeft.setBackgroundResource(R.mipmap.ic_action_more);
		 ivLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent startMore = new Intent(BindActivity.this,MoreActivity.class);
				startActivity(startMore);
			}
		});
		 ivRight.setOnClickListener(this);
		 
		 findViewById(R.id.rl_bind_dev).setOnClickListener(this);
		 
	 }
	 /**
	  * Builds one dot and one DeviceFragment for each stored device, in storage order, so page i,
	  * dot i and mDevices.get(i) always describe the same device.
	  */
	 public void initViewPage(){
		 vpDev = (ViewPager) findViewById(R.id.vp_dev);
		 pointGroup = (LinearLayout) findViewById(R.id.point_group);
		 tvTitle.setText("添加NOVATAG");
		 DeviceService deviceService = DeviceImpl.getInstance(this);
		 mDevices = deviceService.getAllDevices();
		 mFragments = new ArrayList<DeviceFragment>();
		 // Publishes the count globally; getMyDevInfo later uses it as the base for new device
		 // IDs.
		 MyApplication.deviceCount = mDevices.size();
		 int mSize = MyApplication.deviceCount;
			// With no devices the title keeps its placeholder text and llAdd keeps the visibility
			// set by the layout.
			if (mSize > 0) {
				tvTitle.setText(mDevices.get(0).getDeviceName());
				llAdd.setVisibility(View.GONE);
			}
			
			// Clears pages and dots left over from an earlier build, so nothing is duplicated when
			// the list is rebuilt.
			vpDev.removeAllViews();
			vpDev.removeAllViewsInLayout();
			
			pointGroup.removeAllViews();
			for (int i = 0; i < mSize; i++) {
				Device device = mDevices.get(i);
				LogUtil.i(TAG,"++++++initViewPage() device info id="+device.getId()+" type="+ device.getType()+" deviceid="+ device.getDeviceID()+" devicename="
				+device.getDeviceName()+
				" address="+device.getAddress()+" lon="+device.getLongitude()+" lat="+device.getLatitude()+" bind="+device.getBind());
				
				llAdd.setVisibility(View.GONE);
				// 创建点
				ImageView point = new ImageView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.rightMargin = 20;
				point.setLayoutParams(params);
				point.setBackgroundResource(R.drawable.point_bg);
				
					// The enabled state of a dot marks the selected page; only the dot for page 0
					// starts enabled, which matches setCurrentItem(0) below.
					if (i == 0){
						point.setEnabled(true); 
					}else{
					     point.setEnabled(false);
					}
			
				pointGroup.addView(point);
				
				// A single device gets no indicator; for example, with 1 device the dot row is
				// hidden, and with 3 devices it shows three dots.
				if (mSize == 1){
					pointGroup.setVisibility(View.GONE);
				}else{
					pointGroup.setVisibility(View.VISIBLE);
				}
				
				// 设置设备页面
				
					DeviceFragment deviceFragment = new DeviceFragment(device);
					mFragments.add(deviceFragment);
			
			}
			// The adapter keeps a reference to mFragments itself, so later changes to that list
			// are what the pager sees.
			mViewPagerAdapter = new MyAdapter(this,getSupportFragmentManager(), mFragments);
			 vpDev.setAdapter(mViewPagerAdapter);
			vpDev.setOnPageChangeListener(this);
			vpDev.setCurrentItem(0);
			// Keeps lastPosition in step with the page just selected, so the first swipe disables
			// the right dot.
			lastPosition = 0;
	 }
	 
	 /**
	  * Called when the screen comes back after onStop: it reloads devices (one may have been added
	  * in ScanActivity) and registers the BLE listener again.
	  */
	 @Override
	protected void onRestart() {
		LogUtil.i(TAG,"++++ onRestart");
		super.onRestart();
		initViewPage1();
		init();
		BleManager.getInstance().addOnBleManagerListener(this);
	}

	/**
	 * Rebuild used on restart. It reuses the same mFragments list and the page-change listener set
	 * in initViewPage, and it also handles the case where the device list has become empty.
	 */
	public void initViewPage1() {
		DeviceService deviceService = DeviceImpl.getInstance(this);
		mDevices = deviceService.getAllDevices();
		MyApplication.deviceCount = mDevices.size();
		int mSize = MyApplication.deviceCount;
		if (mSize > 0) {
			tvTitle.setText(mDevices.get(0).getDeviceName());
			llAdd.setVisibility(View.GONE);
			vpDev.setVisibility(View.VISIBLE);
			
			vpDev.removeAllViews();
 	        vpDev.removeAllViewsInLayout();
			// Clearing the list in place keeps the object the old adapter held, but a fresh
			// adapter is still set below so the pager starts again from page 0.
			mFragments.clear();
			lastPosition = 0;
			pointGroup.removeAllViews();
			for (int i = 0; i < mSize; i++) {
				Device device = mDevices.get(i);
				
				llAdd.setVisibility(View.GONE);
				// 创建点
				ImageView point = new ImageView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.rightMargin = 20;
				point.setLayoutParams(params);
				point.setBackgroundResource(R.drawable.point_bg);
				//  点显示
				point.setEnabled(true); 
				if (i == 0){
					point.setEnabled(true); 
				}else{
				     point.setEnabled(false);
				}
				pointGroup.addView(point);
				
				if (mSize == 1){
					pointGroup.setVisibility(View.GONE);
				}else{
					pointGroup.setVisibility(View.VISIBLE);
				}
				
				// 设置设备页面
				
					DeviceFragment deviceFragment = new DeviceFragment(device);
					mFragments.add(deviceFragment);
			}
			mViewPagerAdapter = new MyAdapter(this,getSupportFragmentManager(), mFragments);
			vpDev.setAdapter(mViewPagerAdapter);
			vpDev.setCurrentItem(0);
		} else {
			tvTitle.setText("添加NOVATAG");
			pointGroup.removeAllViews();
			llAdd.setVisibility(View.VISIBLE);
			vpDev.setVisibility(View.GONE);
		}
	}

	/**
	 * Pairs with the registration in onCreate and onRestart, so a stopped screen gets no fragment
	 * updates.
	 */
	@Override
	protected void onStop() {
		LogUtil.e(TAG, "++++ onStop");
		BleManager.getInstance().removeBleManagerListener(this);
		super.onStop();
	}

	/**
	 * The fields are cleared first, then disconnect() unbinds the service bound in onCreate; each
	 * connect() must be matched by exactly one unbind.
	 */
	@Override
	protected void onDestroy() {
		LogUtil.e(TAG, "++++ onDestroy");
		mBluetoothAdapter = null ;
		if(vpDev != null){
			vpDev.destroyDrawingCache();
		}
		vpDev = null;
		mViewPagerAdapter = null;
		
		disconnect();
		super.onDestroy();
	}

	
	
	/**
	 * Creates the dialog at screen width and makes this activity its listener, so
	 * setNotDisturbTime receives the chosen time.
	 */
	private void setDialog(int layout) {
		tipsDialog = NotDisturbTimeDialog.creatTipsDialog(this, layout, width);
		tipsDialog.setNotDisturbTimeListener(BindActivity.this);
		tipsDialog.show();
	}
	
	public void initPoint(int num) {
		
	}
	
	/**
	 * The right icon opens the do-not-disturb picker, the countdown text cancels the running
	 * period, and the add row opens ScanActivity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_bar_right:
			setDialog(R.layout.dialog_notdisturb_time);
			break;
		case R.id.tv_bar_right:
			stopTempSleep();
			break;
			//添加设备
		case R.id.rl_bind_dev:
			Intent startScan = new Intent(this, ScanActivity.class);
			startActivity(startScan);

			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing while the service is unbound; otherwise it cancels the sleep time and puts the
	 * icon back in place of the countdown.
	 */
	private void stopTempSleep(){
		if (mLocalBinder != null) {
			mLocalBinder.cancelSleepTime();
			tvRight.setVisibility(View.GONE);
			ivRight.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}
	
	/**
	 * Changes the title and the dots only when pos is within mDevices. It relies on pointGroup
	 * having one child for each device, as both pager builds ensure.
	 */
	@Override
	public void onPageSelected(int pos) {
		
		if (tvTitle != null && pointGroup != null && mDevices != null) {
			// The dot at pos is enabled before the one at lastPosition is disabled, and then
			// lastPosition moves to pos for the next swipe.
			if ( mDevices.size() > pos ){
			Device d = mDevices.get(pos);
			String deviceName = d.getDeviceName();
			tvTitle.setText(deviceName);
			// 设置选中的点
			pointGroup.getChildAt(pos).setEnabled(true);
			// 之前的选中位置 设置为未选中
			pointGroup.getChildAt(lastPosition).setEnabled(false);
			// 记录之前的位置
			lastPosition = pos;
			}
		}
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onBleOpenChanged(boolean isOpen) {

	}

	@Override
	public void onCharacteristicRead(String address, String key,
			String value) {

	}

	@Override
	public void onCharacteristicWrite(String address, String key,
			String value) {

	}

	/**
	 * Passes the connection event only to the fragment on screen; instantiateItem returns the
	 * fragment already attached at that position, or else the one from getItem.
	 */
	@Override
	public void onConnected(String address,int tag) {
		
		LogUtil.i(TAG," ++++++ onConnected address" + address +" tag="+tag);
		
		if(mFragments == null){
			LogUtil.i(TAG, "++++++ onConnected mFragments is null");
			return;
		}
		// Any failure in the cast or the lookup is caught and only logged, so the BLE callback
		// never throws.
		try{
			DeviceFragment deviceFragment = (DeviceFragment) mViewPagerAdapter
					.instantiateItem(vpDev, vpDev.getCurrentItem());
			
			if (deviceFragment == null) {
				return;
			}
			deviceFragment.refreshDevice(address,tag);
		}catch(Exception e){
			Log.d("novatag", "is err");
		}
	}

	@Override
	public void onDisconnected(String address, String info) {
		
	}



	@Override
	public void onLeScan(BluetoothDevice device) {
		
	}
	
	/**
	 * The payload is a bracketed, comma-separated list of ints; only the first value decides what
	 * happens, and the others are only logged.
	 */
	@Override
	public void onNotification(String address, String key,String data) {
		LogUtil.i(TAG," onNotification key=" + key + " data="
				+ data);
		
		//[6,4]
		String value = data.replace("[", "").replace("]", "");
		LogUtil.i(TAG,"1++++++ value="+ value);
		//vv=6
		String valueBak[] = value.split(",");
		// Every element goes through Integer.parseInt, so all of them must be plain integers
		// without spaces.
		for(int nn=0;nn< valueBak.length; nn++){
			int vv = Integer.parseInt(valueBak[nn]);
            LogUtil.i(TAG,"vvvvvvvvvvvvvvvvvvvv1++++++ vv="+ vv+"，nn="+nn);
		}
		
		// The branches below test the same value v one after another, not as else-if. A value of
		// 255 only sets BleClass.alloweddelHW, and since it matches no other range it updates no
		// fragment.
		if(valueBak.length > 0){
		    LogUtil.i(TAG,"2++++++ value="+ valueBak[0]);
		    int v = Integer.parseInt(valueBak[0]);
		    LogUtil.i(TAG,"2++++++ vvv="+ v);
		    if(v == 255){
		    	BleClass.alloweddelHW = true;
		    }
		    
		    if (v < 0) {
		    	//RSSI
		    	 LogUtil.i(TAG,"3333++++++ onNotification......");
		    	if (mFragments == null || mFragments.size() <= 0) {
		    		LogUtil.i(TAG,"4444++++++ onNotification......");
			        return;
		        }
				 LogUtil.i(TAG,"5555++++++ onNotification......");
				DeviceFragment deviceFragment = (DeviceFragment) mViewPagerAdapter.instantiateItem(vpDev, vpDev.getCurrentItem());
				if (deviceFragment == null) {
				     return;
				}
				 LogUtil.i(TAG,"6666++++++ onNotification......");
				deviceFragment.refreshRssi(address,v);
			}
		    // Worked case: data "[6,4]" gives v = 6, which is in the range 2 to 104, so the
		    // current fragment gets refreshElectricity(address, 6). A value of -60 would go to the
		    // RSSI branch above instead.
		    if((v >= 2  && v < 105 )) {
		    	// 电量
		    	LogUtil.e(TAG,"7777++++++ value v="+ v);
		        if (mFragments == null || mFragments.size() <= 0) {
		        	LogUtil.e(TAG,"9999++++++ value v="+ v);
		            return;
		        }
		        LogUtil.e(TAG,"8888++++++ value v="+ v);
		        DeviceFragment deviceFragment = (DeviceFragment) mViewPagerAdapter.instantiateItem(vpDev, vpDev.getCurrentItem());
		        if (deviceFragment == null) {
		        	LogUtil.e(TAG,"aaaa++++++ value v="+ v);
		        	return;
		         }
		        LogUtil.e(TAG,"bbbb ++++++ value v="+ v);
		            // address 地址
		            // v 电量
		        deviceFragment.refreshElectricity(address,v);
		    }

		    
		    // For this value, the stored device is looked up by address, marked as bound and
		    // saved. Then the add-device command is sent, and notifications are enabled on that
		    // address.
		    if(v == 105){
		    	  DeviceService deviceService = DeviceImpl.getInstance(getBaseContext());
				  Device device = deviceService.getByAddress(address);
				    //bind 成功
					device.setBind(1);
					LogUtil.e(TAG,"@@@@@QQXXXXXXXXXgetbindxxx"+ device.getBind());
					deviceService.update(device);
					BleManager.getInstance().sendAddDeviceCmd(address);
					BleManager.getInstance().enableBlackNameNotifications(address);
					
		    }
		    
		    
		}

	}

	
	/**
	 * Sends the battery command through BleManager and shows a toast with the outcome; it returns
	 * the same boolean the manager reported.
	 */
	private Boolean startWriteBatteylevel(String address){
		LogUtil.i(TAG,"++++ startWriteBatteylevel() address="+ address);
		boolean ret = BleManager.getInstance().sendbatteryCmd(address);
		if(ret){
			LogUtil.i(TAG,"++++ 00startWriteBatteylevel( OK)");
			Toast.makeText(this, "write battery OK", Toast.LENGTH_SHORT).show();
		}else{
			LogUtil.i(TAG,"++++ 00startWriteBatteylevel( fail)");
			Toast.makeText(this, "write battery fail", Toast.LENGTH_SHORT).show();
			
		}
		
		return ret;
	}
	
	@Override
	public void onServicesDiscovered(String address, String info) {
		
		
		
	}

	@Override
	public void onStartScan() {
		
	}

	/**
	 * Tag 0 carries the remaining do-not-disturb time: zero or less shows the icon, and a positive
	 * time shows the formatted countdown text. Tag 1 asks the fragment on screen to redraw.
	 */
	@Override
	public void onRefreshUI(String mac,long time, int tag) {
		if(tag == 0){
			if (time <= 0) {
				tvRight.setVisibility(View.GONE);
				ivRight.setVisibility(View.VISIBLE);
			} else {
				ivRight.setVisibility(View.GONE);
				tvRight.setVisibility(View.VISIBLE);
				tvRight.setText("临时勿扰剩余:" + getRemainTime(time));
			}
		}
		if(tag == 1){
			DeviceFragment deviceFragment = (DeviceFragment) mViewPagerAdapter
					.instantiateItem(vpDev, vpDev.getCurrentItem());
			if (deviceFragment != null) {
				deviceFragment.refreshUi(0);
			}
		}
	}

	/**
	 * Formats the value as a zero-padded hours:minutes string and drops what is left below a
	 * minute.
	 */
	private String getRemainTime(long time) {
		// Worked case: time 3725 gives l = 62, so m = 2 and h = 1, and the result is "01:02". Once
		// h reaches 100 it simply prints three digits.
		long l = time / 60;
		int m = (int) l % 60;
		int h = (int) l / 60;
		String m1 = null;
		String h1 = null;
		if (m < 10) {
			m1 = "0" + String.valueOf(m);
		} else {
			m1 = String.valueOf(m);
		}
		if (h < 10) {
			h1 = "0" + String.valueOf(h);
		} else {
			h1 = String.valueOf(h);
		}
		return h1 + ":" + m1;
	}

	/**
	 * BIND_AUTO_CREATE starts MonitorService if it is not already running, so the binder exists
	 * for as long as this screen is bound.
	 */
	private void connect() {
		Intent intent = new Intent(this, MonitorService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private void disconnect() {
		unbindService(mConnection);
	}

	/**
	 * Callback from the dialog: the dialog always closes, but the time only reaches the service if
	 * the binder is already connected; otherwise it is dropped.
	 */
	@Override
	public void setNotDisturbTime(long time) {
        if(tipsDialog != null)
        tipsDialog.dismiss();
		if (mLocalBinder != null) {
			mLocalBinder.setSleepTime(time);
		}
	}
	
	
	/**
	 * Order here: start the update check, remove the old copy on external storage, then copy the
	 * asset fresh, and finally attach a listener that only logs the update status.
	 */
	private void initu(){
		LogUtil.i(TAG,"<----.....update....---->");
		Upgraded.updatemeng(this);
		 deleteFile();
		 CopyFile(getString(R.string.dfu_file_name), null, true, this);
		
       UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
           @Override
           public void onUpdateReturned(int status,
                   UpdateResponse response) {
                   Log.e(TAG, "UmengUpdateAgent arg0="+status);
                   switch (status) {
                   case 0:
                       Log.e(TAG, "have update version");
                       break;
                   case 1:
                       Log.e(TAG, "have  not update version");
                       break;
                   case 2:
                       Log.e(TAG, "is not wifi network");
                       break;
                   case 3:
                       Log.e(TAG, "timeout for you network");
                       break;
                   default:
                       break;
                   }

            }
       });
	}
	
	/**
	 * Returns true only when the file existed and was deleted. A missing file, a failed delete or
	 * an exception all give false, because ret is never set when delete() throws.
	 */
	private Boolean deleteFile() {
		Boolean ret = false;
		String TOPATH = Environment.getExternalStorageDirectory()
				+ File.separator + getString(R.string.dfu_file_name);
		Log.e(TAG, "deleteFile 00....TOPATH=" + TOPATH);
		File file = new File(TOPATH);
		if (file.exists()) {
			Log.e(TAG, "deleteFile 11....TOPATH=" + TOPATH);
			try {
				ret = file.delete();
				if (ret) {
					Log.e(TAG, "deleteFile 22....TOPATH=" + TOPATH);
					return true;
				} else {
					Log.e(TAG, "deleteFile 33....TOPATH=" + TOPATH);
					return false;
				}
			} catch (Exception e) {
			}

		} else {
			Log.e(TAG, "deleteFile 444....TOPATH=" + TOPATH);
			return false;
		}

		return ret;
	}

	/**
	 * Copies an asset, file or folder, to the same relative path under external storage. On the
	 * first call ret is true and path is ignored; recursive calls pass the built sub-path as both
	 * filename and path.
	 */
	private void CopyFile(String filename, String path, Boolean ret,
			Context mContext) {
		String path1;
		String FROMPATH = filename;
	   String    TOPATH=Environment.getExternalStorageDirectory() + File.separator + FROMPATH;// 要复制的文件目录;
		// Worked case: on the top call with folder "a", path1 is "a", so the child "b" is copied
		// as "a/b" to externalStorage/a/b.
		path1 = ret ? FROMPATH : path;
		try {
			// 如果是文件的话在这里返回的是一个0长度的字符串数组String[]
			String str[] = mContext.getAssets().list(FROMPATH);
			// A non-empty list means FROMPATH is a folder. Its target folder is created before the
			// children are copied, so their output streams have a parent to write into.
			if (str.length > 0) {// 如果是目录
				Log.e(TAG, "onClick..........11111111");
				File file = new File(TOPATH);
				file.mkdirs();// 如果文件夹不存在，则递归
				for (String string : str) {

					String subPath = path1 + "/" + string;

					CopyFile(subPath, subPath, false, mContext);
					String currentDataPath = subPath.substring(0,
							subPath.lastIndexOf('/'));
				}
			} else {// 如果是文件
				Log.e(TAG, "monClick.........222222222222.");
				// Streams the asset through a 1024-byte buffer until read returns -1;
				// try-with-resources closes both streams before the catch block deletes the
				// partial output.
				try (InputStream is = mContext.getAssets().open(
							FROMPATH);
					    FileOutputStream fos = new FileOutputStream(new File(TOPATH))) {// 出错时也关闭两个流
						Log.e(TAG, "monClick.........222222222222.FROMPATH="
								+ FROMPATH);
						Log.e(TAG, "monClick.........222222222222.TOPATH="
								+ TOPATH);
						byte[] buffer = new byte[1024];
						int count = 0;
						while (true) {
							count++;
							int len = is.read(buffer);// 一次读取1024个字节
							if (len == -1) {
								break;
							}
							Log.e(TAG, "monClick.........3333333.");
							fos.write(buffer, 0, len);
							Log.e(TAG, "monClick.........444444.");
						}

				} catch (Exception e) {
					Log.e(TAG, "复制单个文件操作出错222222222222m", e);
					new File(TOPATH).delete();// 不留下不完整的固件文件

				}

			}

		} catch (IOException e) {
			Log.e(TAG, "复制单个文件操作出错33333333errrrm");
			e.printStackTrace();

		}
	}
	
	/**
	 * Posts the stored username to the server's getBleDevInfo endpoint through the shared Volley
	 * queue. Devices listed in the reply are saved locally as bound.
	 */
	public void getMyDevInfo() {
		
		RequestQueue requestQueue  = MyApplication.getInstance().getRequestQueue();
		String username = SharedPreferencesUtils.getUserName(this);
		HashMap<String,String> json1 = new HashMap<String,String>();
		json1.put("username", username);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "getBleDevInfo",new JSONObject(json1), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObject) {
				
				if(jsonObject == null){
					ToastUtil.showWarnToast(BindActivity.this, "网络繁忙，请稍后再试");
				}else{
					
					try {
						// The reply holds a "result" code and a "response" string; the string is
						// parsed as a JSON array of device entries.
						String str = jsonObject.getString("result");
						String response = jsonObject.getString("response");
						
						JSONArray arr = new JSONArray(response);
						Log.e(TAG, "devinfo: " + response);
						// A result of "1" saves each entry with createOrUpdate. One Device object
						// is reused for all entries, so each entry overwrites the previous one's
						// fields before it is saved.
						if(str.equals("1")){
							Device device = new Device();
							device.setLatitude(Constant.mLatitude);
							device.setLongitude(Constant.mLongitude);
							device.setDeviceID(MyApplication.deviceCount+1000);
							
							DeviceService deviceService = DeviceImpl.getInstance(BindActivity.this);
							Log.e(TAG, "devinfo: " + response);
							for(int i=0; i<arr.length(); i++){
								JSONObject temp = (JSONObject) arr.get(i);
								device.setAddress(temp.getString("address"));
								device.setDisconnectTime(System.currentTimeMillis());
								device.setDeviceName(temp.getString("devname"));
								device.setLatitude(temp.getDouble("latitude"));
								device.setLongitude(temp.getDouble("longitude"));
								// IDs start at the current count plus 1000; for example, with 2
								// stored devices, three entries get the IDs 1002, 1003 and 1004.
								device.setDeviceID(MyApplication.deviceCount+1000+i);
								device.setBind(1);
								deviceService.createOrUpdate(device);
							}
						}
						// A result of "0" shows the server's response text to the user as a
						// warning.
						if(str.equals("0")){
							ToastUtil.showWarnToast(BindActivity.this, response);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				ToastUtil.showWarnToast(BindActivity.this, "网络繁忙，请稍后再试1");
				Log.e("TAG", volleyError.getMessage(), volleyError);
			}
		});
		
		requestQueue.add(jsonObjectRequest);
		
	}
	
   /**
    * FragmentStatePagerAdapter that serves DeviceFragments from a list it keeps by reference,
    * without copying it.
    */
   public   class MyAdapter extends FragmentStatePagerAdapter {
	    ArrayList<DeviceFragment>  fragmentPages ;
		Context context;
		
		/**
		 * This constructor leaves fragmentPages null, so setList must be called before the pager
		 * asks for the count or an item.
		 */
		public MyAdapter(Context context,FragmentManager fm) {
			super(fm);
			this.context = context;
			this.notifyDataSetChanged();
		}
		public MyAdapter(Context context,FragmentManager fm,ArrayList<DeviceFragment>  pages) {
			super(fm);
			this.context = context;
			this.fragmentPages = pages;
			this.notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			 return fragmentPages.get(position);
		}

		@Override
		public int getCount() {
			return fragmentPages.size();
		}
		//none Refresh.
		@Override
		public int getItemPosition(Object object) {
		    // Returning POSITION_NONE makes notifyDataSetChanged drop and recreate every page,
		    // rather than keep the fragments already attached.
		    return POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}
		
		
		/**
		 * Replaces the backing list only; the pager sees the change after notifyDataSetChanged is
		 * called.
		 */
		public void setList(ArrayList<DeviceFragment> list){
			this.fragmentPages = list;
		}

		
		
	}

}
