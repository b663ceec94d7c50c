/*
 * Shows one Bluetooth LE tag on a page: its connection status, a smoothed signal bar, its battery
 * level, and the call, last-location, awaken and photo buttons. The Device comes from the
 * constructor or, after a system rebuild, from the address argument in onCreate; onViewCreated
 * then picks the starting layout from the sleep state and BleManager's online check. Outside code
 * pushes changes through the refresh methods, which ignore other addresses and unbound widgets,
 * except refreshUi. The page reads and writes the static BleClass.connectedok and connectnotreally
 * flags, and when a tag looks online without connectedok it turns the Bluetooth adapter off and
 * on.
 */
package com.mitano.btfinder.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.btfinder.R;
import com.mitano.btfinder.activity.DevSettingsActivity;
import com.mitano.btfinder.activity.LocationMapActivity;
import com.mitano.btfinder.ble.BleClass;
import com.mitano.btfinder.ble.BleManager;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.myview.CircleImageView;
import com.mitano.btfinder.myview.RssiIndicator;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;
import com.mitano.btfinder.util.ArrayQueue;
import com.mitano.btfinder.util.AwakenUtil;
import com.mitano.btfinder.util.BitmapUtils;
import com.mitano.btfinder.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * @see 设备fragment
 */
@SuppressLint("SimpleDateFormat") 
public class DeviceFragment extends Fragment implements View.OnClickListener {
	
	private static final String TAG = DeviceFragment.class.getName()+"tiger";
	private Device device;
	/**
	 * Compared with equals against the address passed to each refresh method, so it must not be
	 * null; the empty default matches no real update until a device is set.
	 */
	private String address = "";
	private String name = "";
	/**
	 * This tag's battery level, 100 until refreshElectricity stores a value. Each tag's last level
	 * is also kept by address, for the page that is made again for it.
	 */
	private int electricityVlaue = 100;
	/**
	 * Static, so readings outlive this instance and are shared by every DeviceFragment in the
	 * process, keyed by tag address.
	 */
	private static Map<String, Integer> electricityVlaues = new HashMap<String, Integer>();
	private CircleImageView ivIco;
	private Button btnDevCall, btnDevLookLocation,btnAwaken,takephoto;
	/**
	 * Set only when sendCallCmd succeeds and cleared on stop or disconnect; onDestroy sends a stop
	 * command while it is true.
	 */
	private boolean isCall = false;
	private TextView tvStatus, tvElectricityValue;
	private RssiIndicator rssi;
	/**
	 * Starts true and is set false by a tag -2 update; nothing in this class sets it back, so
	 * after that a tag 2 update leaves the page unchanged.
	 */
	private boolean showDisconect = true;
	/**
	 * Stored in onAttach and read by onViewCreated for the sleep check, which is skipped while it
	 * is null.
	 */
	private Context context;
	/**
	 * Cached root view: onCreateView inflates only while this is null and hands back the same view
	 * afterwards.
	 */
	private View view;
	
	/**
	 * Window of recent RSSI readings for refreshRssi; once full, each new reading replaces the
	 * oldest and the whole window is averaged.
	 */
	private ArrayQueue aQueue=new ArrayQueue(9);
	private Boolean newtag=false;
	private int NNN =0;
	private Boolean startJ = false;
	/**
	 * The last three raw readings, used for smoothing only until aQueue fills; 0 stands for no
	 * reading yet.
	 */
	private int currentValue = 0,previousValue=0,previousTwoValue=0;
	
	private BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * Leaves device null and sets no arguments itself; onCreate then looks the device up from an
	 * "address" argument, which must be present.
	 */
	public DeviceFragment() {
		LogUtil.i(TAG, "++++++DeviceFragment()");
	}
	
	/**
	 * The device must be supplied here: onViewCreated, onClick and the call methods all call
	 * device.getAddress(). Its address is kept in the arguments, so a fragment that the system
	 * recreates with the no-arg constructor finds the device again in onCreate.
	 */
	public DeviceFragment(Device device) {
		LogUtil.i(TAG, "++++++DeviceFragment(Device device)");
		this.device = device;
		this.address = device.getAddress();
		this.name = device.getDeviceName();
		Bundle args = new Bundle();
		args.putString("address", address);
		setArguments(args);
	}
	
	public String getAddress() {
		return address;
	}
	
	/**
	 * Device is null here only after a system rebuild; it is then looked up by the saved address,
	 * and the result is used without a null check, so a tag that is no longer stored makes this
	 * throw.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.i(TAG, "++++++onCreate");
		if (device == null) {//系统重建
			device = DeviceImpl.getInstance(getActivity()).getByAddress(getArguments().getString("address"));
			address = device.getAddress();
			name = device.getDeviceName();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.i(TAG, "++++++onCreateView");
		// Reusing the view keeps its state across page switches; onViewCreated still runs on it
		// each time, so listeners and the starting layout are set again.
		if(view == null) {//保持viewpager切换fragment不刷新/销毁
			view = inflater.inflate(R.layout.fragment_device, container, false);
		}

		return view;
	}
	
	/**
	 * Binds the widget fields and routes clicks from the icon and the four buttons to onClick;
	 * every method that touches the widgets depends on this having run.
	 */
	private void initView(View view){
		LogUtil.i(TAG, "++++++initView");
		ivIco = (CircleImageView)view.findViewById(R.id.riv_dev_ico);
		tvStatus = (TextView)view.findViewById(R.id.tv_dev_status);
		btnDevCall = (Button)view.findViewById(R.id.btn_dev_call);
		btnDevLookLocation = (Button)view.findViewById(R.id.btn_dev_look_last_Location);
		btnAwaken = (Button)view.findViewById(R.id.btn_awaken);
		takephoto = (Button)view.findViewById(R.id.take_photo);
		rssi = (RssiIndicator)view.findViewById(R.id.point_rssi);
		tvElectricityValue = (TextView)view.findViewById(R.id.tv_electricity_value);
		ivIco.setOnClickListener(this);
		btnDevCall.setOnClickListener(this);
		btnDevLookLocation.setOnClickListener(this);
		btnAwaken.setOnClickListener(this);
		takephoto.setOnClickListener(this);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LogUtil.i(TAG, "++++++onViewCreated");
		initView(view);
		
		// One of three layouts is applied: sleeping (awaken button only, yellow border), online by
		// BleManager (call button and battery, yellow border), or offline (last-location button
		// only, red border).
		if (context!= null && AwakenUtil.isDeviceSleep(context)) {//设备休眠中
			LogUtil.i(TAG, "++++++onViewCreated0");
			btnDevLookLocation.setVisibility(View.GONE);
			btnDevCall.setVisibility(View.GONE);
			btnAwaken.setVisibility(View.VISIBLE);
			takephoto.setVisibility(View.GONE);
			rssi.setDeviceRssi(0);
		String status = "设备正处于休眠状态";
		rssi.setDeviceRssi(0);
		tvStatus.setText(status);
		ivIco.setImageResource(R.mipmap.ic_sleep);
		setCircleBorderColor(getResources().getColor(R.color.c_yellow));
		} else if (BleManager.getInstance().isOnlineByAddress(device.getAddress())){//在线!
			LogUtil.i(TAG, "++++++onViewCreated1");
			ivIco.setImageResource(R.mipmap.ic_default_nut_photo);
			btnDevLookLocation.setVisibility(View.GONE);
			btnDevCall.setVisibility(View.VISIBLE);
			btnAwaken.setVisibility(View.GONE);
			btnDevCall.setText(R.string.call_device);
			tvStatus.setText("..已连接..");
			// The last level stored for this address takes priority over the field, so a rebuilt
			// page shows it at once; with no stored reading the field's 100 is shown.
			if (electricityVlaues.containsKey(address)) {
				electricityVlaue = electricityVlaues.get(address);
			}
			tvElectricityValue.setText("电量:" +electricityVlaue+"%");
			
			setCircleBorderColor(getResources().getColor(R.color.c_yellow));
			
			// BleManager reports the tag online but, if connectedok is false, connectnotreally is
			// raised and the adapter is cycled; with connectedok true the flag is cleared and
			// nothing else happens.
			if(BleClass.connectedok)
			{
				BleClass.connectnotreally = false;
				Log.i(TAG, "++++++onViewCreated2 BleClass.connectedok ");
				
			}
			else
			{
				BleClass.connectnotreally = true;
				rebootBT();
			}
		} else {//不在线
			// Offline: the call state is reset to idle and only the last-location button stays, so
			// an earlier call state does not carry over.
			Log.i(TAG, "++++++onViewCreated2");
			String status = "!!已与"+name+"断开连接";
			rssi.setDeviceRssi(0);
			tvStatus.setText(status);
			isCall = false;
			btnDevCall.setText(R.string.call_device);
			BleClass.connectnotreally = false;
			 ivIco.setImageResource(R.mipmap.ic_default_nut_photo);
			btnDevLookLocation.setVisibility(View.VISIBLE);
			btnDevCall.setVisibility(View.GONE);
			btnAwaken.setVisibility(View.GONE);
			takephoto.setVisibility(View.GONE);
			setCircleBorderColor(getResources().getColor(R.color.c_red));

		}
	}
	/**
	 * Turns the adapter off if it is on, waits 200 ms on the calling thread, then turns it on if
	 * it now reports off; exceptions from either call are logged and dropped.
	 */
	private void rebootBT()
	{
		Log.i(TAG,"come to rebootBT...............");
		// Needs an attached activity; "bluetooth" is the value of Context.BLUETOOTH_SERVICE.
		mBluetoothAdapter = ((BluetoothManager) this.getActivity().getSystemService("bluetooth")).getAdapter();
		if(mBluetoothAdapter.isEnabled())
		{
			Log.i(TAG,"蓝牙 is closing...............");
			try{ mBluetoothAdapter.disable();}
			catch(Exception ex)
			{Log.e(TAG,"蓝牙 closed error...............",ex);};
		}
		else
		{
			Log.i(TAG,"蓝牙 is closed...............");
		}
		// The pause blocks the caller, which is the UI thread when reached from onViewCreated.
		// BluetoothAdapter.disable returns before the radio is off, so the check below may still
		// see the adapter enabled, and then enable is not called.
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if(!mBluetoothAdapter.isEnabled())
		{
			try{
				Log.i(TAG,"reopen 蓝牙...............");
				mBluetoothAdapter.enable();
			}catch(Exception ex)
			{
				Log.i(TAG,"reopen 蓝牙 error...............",ex);
			};

		}
		else
		{
			Log.i(TAG," 蓝牙..is opend .222............");
		}
		Log.i(TAG," 蓝牙..is opendinggggggggggggggggggggggggg? .222............");
		
	}
	
	/**
	 * The cast means a host Context that is not an Activity throws here; the stored context feeds
	 * the sleep check in onViewCreated.
	 */
	@Override
	public void onAttach(Context context) {
		LogUtil.i(TAG, "++++++onAttach");
		super.onAttach((Activity)context);
		this.context = context;
	}

	@Override
	public void onDetach() {
		LogUtil.i(TAG, "++++++onDetach");		
		super.onDetach();
	}
	
	/**
	 * A running call is stopped before teardown; the widget fields are then nulled so that the
	 * guarded refresh methods return early for a destroyed page.
	 */
	@Override
	public void onDestroy() {
		LogUtil.i(TAG, "++++++onDestroy");
		if(isCall) {
			BleManager.getInstance().sendStopCallCmd(address);
		}
		ivIco = null;
		tvStatus = null;
		btnDevCall = null;
		btnDevLookLocation = null;
		takephoto = null;
		tvElectricityValue = null;
		rssi = null;
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		LogUtil.i(TAG, "++++++onDestroyView");
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		LogUtil.i(TAG, "++++++onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.i(TAG, "++++++onResume");
		if(view == null) {
			LogUtil.i(TAG, "view null");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtil.i(TAG, "++++++onStart");
		if(view == null) {
			LogUtil.i(TAG, "view null");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtil.i(TAG, "++++++onStop");
	}
	
	/**
	 * 设置头像边框颜色
	 * @param color
	 */
	public void setCircleBorderColor(int color) {
		// Needs ivIco, so it only works between initView and onDestroy.
		ivIco.setBorderColor(color);
	}
	
	/**
	 * The photo is written to test1.jpg at the external storage root only when
	 * BitmapUtils.hasSdcard is true; otherwise no output file is named. 111 is the request code
	 * that comes back with the result.
	 */
	public void camera()
	{

		Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		if(BitmapUtils.hasSdcard())
		{
			intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"test1.jpg")));

		}

		startActivityForResult(intent1,111);

	}
	/**
	 * Dispatches by view id; the icon opens DevSettingsActivity with name and address, and refills
	 * address from device first if it is empty.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.riv_dev_ico://
			Intent startSettings = new Intent (getActivity(),DevSettingsActivity.class);
			Bundle b = new Bundle();
			b.putString("name", name);
			if (address == null || "".equals(address)) {
				address = device.getAddress();
			}
			b.putString("address", address);
			startSettings.putExtras(b);
			startActivity(startSettings);
			break;
		case R.id.btn_dev_call://呼叫
			callDev();
			break;
		case R.id.btn_dev_look_last_Location://查看最后位置			
			lookDevLastLoaction();
			break;
		case R.id.btn_awaken://唤醒
			awakenDialog();
			break;
        case R.id.take_photo://照相
			camera();
        	break;
		default:
			break;
		}
	}
	/**
	 * Only shows a one-button dialog with the awaken hint; it sends nothing to the tag.
	 */
	protected void awakenDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("长按按键即可唤醒");
		builder.setTitle("唤醒");
		
		builder.setPositiveButton("知道了",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					//对话框中的click事件处理
						dialog.dismiss();
					}
				});

		AlertDialog awakenDialog = builder.create();
		awakenDialog.show();
	}
	/**
	 * Passes address and name to LocationMapActivity as extras.
	 */
	private void lookDevLastLoaction() {
		LogUtil.i(TAG, "++++ lookDevLastLoaction()");
		Intent i = new Intent(getActivity(), LocationMapActivity.class);
		Bundle b = new Bundle();
		b.putString("address", address);
		b.putString("name", name);
		i.putExtras(b);
		startActivity(i);
	}
	/**
	 * The button's text holds the call state: matching call_device starts a call, matching
	 * stop_call_device stops one, and any other text does nothing.
	 */
	private void callDev() {
		LogUtil.i(TAG, "++++ callDev()");
		String txBtn = btnDevCall.getText().toString().trim();
		if(getString(R.string.call_device).equals(txBtn)) {//呼叫设备
			startCall();
		} else if(getString(R.string.stop_call_device).equals(txBtn)) {//停止呼叫设备
			stopCall();
		}
	}
	/**
	 * 呼叫设备
	 */
	private void startCall(){
		// State and text change only when sendCallCmd returns true, so a failed send leaves the
		// button on call and shows a toast.
		LogUtil.i(TAG, "++++ startCall()");
		boolean ret = BleManager.getInstance().sendCallCmd(device.getAddress());
		if(ret) {
			isCall = true;
			btnDevCall.setText(R.string.stop_call_device);
		} else {
			Toast.makeText(getActivity(), "呼叫失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 停止呼叫设备
	 */
	private void stopCall() {
		// Same pattern as startCall: on failure isCall stays true, so onDestroy will send the stop
		// command again.
		boolean ret = BleManager.getInstance().sendStopCallCmd(device.getAddress());
		if(ret) {
			isCall = false;
			btnDevCall.setText(R.string.call_device);
		} else {
			Toast.makeText(getActivity(), "停止呼叫失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 显示设备连接断开
	 */
	private void showDisconnected() {	
		// Does the same as the tag -2 branch of refreshDevice, but without its null and address
		// checks; the local tag value is only logged.
		LogUtil.i(TAG, "++++ timeHandler showDisconnected()...");
		int tag = -2;
		showDisconect = false;
		BleClass.connectnotreally = false;
		//隐藏呼叫按钮/拍照按钮/唤醒按钮,显示查看设备最后位置按钮
		btnDevLookLocation.setVisibility(View.VISIBLE);
		btnDevCall.setVisibility(View.GONE);
		takephoto.setVisibility(View.GONE);
		btnAwaken.setVisibility(View.GONE);
		isCall = false;
		btnDevCall.setText(R.string.call_device);
		String status = "!!!已与"+name+"断开连接";
		rssi.setDeviceRssi(0);
		tvStatus.setText(status);
		setCircleBorderColor(getResources().getColor(R.color.c_red));
		if(BleClass.connectedok)
		{
			BleClass.connectnotreally =false;
		
		}
		
		else if(BleManager.getInstance().isOnlineByAddress(device.getAddress()))
		{
			BleClass.connectnotreally = true;				
			LogUtil.i(TAG, "@@@++++ refreshDevice() tag====" + tag);
			LogUtil.i(TAG, "@@@Fail............222222222"+"++++ refreshDevice() tag====" + tag);
			rebootBT();
		} else 
		{
			LogUtil.i(TAG, "@@@OK............222222"+"++++ refreshDevice() tag====" + tag);
		}
	}
	
	/**
	 * Applies a connection-state code for this address: -2 lost, 0 connected, 1 trying to connect,
	 * -1 connection failed, 2 disconnected. The -2 block is a separate if, so after it runs none
	 * of the chain below matches.
	 */
	public void refreshDevice(final String address, final int tag) {
		if(!this.address.equals(address)) {//address判断
			return;
		}
		//包指空判断
		if(btnDevCall == null || btnDevLookLocation == null || rssi == null 
				|| tvStatus == null || btnAwaken == null) {
			// Returns while the widgets are unbound, before initView or after onDestroy.
			return;
		}
		Long dateValue = (long) 0;
		Long halfHourValue = (long) 0;
		// SystemClock.currentThreadTimeMillis is the CPU time of the current thread, not
		// wall-clock time.
		LogUtil.i(TAG, "++++ refreshDevice() tag====" + tag + "timeeee="+SystemClock.currentThreadTimeMillis());
		if (tag == -2) {
			showDisconect = false;
			BleClass.connectnotreally = false;
			//隐藏呼叫按钮/拍照按钮/唤醒按钮,显示查看设备最后位置按钮
			btnDevLookLocation.setVisibility(View.VISIBLE);
			btnDevCall.setVisibility(View.GONE);
			takephoto.setVisibility(View.GONE);
			btnAwaken.setVisibility(View.GONE);
			isCall = false;
			btnDevCall.setText(R.string.call_device);
			String status = "!!!已与"+name+"断开连接";
			rssi.setDeviceRssi(0);
			tvStatus.setText(status);
			setCircleBorderColor(getResources().getColor(R.color.c_red));
			// If connectedok is set, nothing more is done; otherwise a tag that BleManager still
			// lists as online gets the adapter cycled, as in onViewCreated.
			if(BleClass.connectedok)
			{
				BleClass.connectnotreally =false;
			
			}
			
			else if(BleManager.getInstance().isOnlineByAddress(device.getAddress()))
			{
				BleClass.connectnotreally = true;				
				LogUtil.i(TAG, "@@@++++ refreshDevice() tag====" + tag);
				LogUtil.i(TAG, "@@@Fail............222222222"+"++++ refreshDevice() tag====" + tag);
				rebootBT();
			} else 
			{
				LogUtil.i(TAG, "@@@OK............222222"+"++++ refreshDevice() tag====" + tag);
			}
			
		} 
		
		// Connected: blue border and call button shown; tag 1 draws the same layout but also
		// raises connectnotreally.
		if(tag == 0) {//已连接
			BleClass.connectnotreally = false;
			btnDevLookLocation.setVisibility(View.GONE);//隐藏查看最后位置按钮
			btnDevCall.setVisibility(View.VISIBLE);//显示呼叫按钮
			btnAwaken.setVisibility(View.GONE);//隐藏唤醒按钮
			tvStatus.setText(".已连接..");
			setCircleBorderColor(getResources().getColor(R.color.c_blue));
		} 
		else if(tag == 1) {
			//尝试连接
			btnDevLookLocation.setVisibility(View.GONE);//隐藏查看最后位置按钮
			btnDevCall.setVisibility(View.VISIBLE);//显示呼叫按钮
			btnAwaken.setVisibility(View.GONE);//隐藏唤醒按钮
			BleClass.connectnotreally = true;
			tvStatus.setText("已连接...");
			setCircleBorderColor(getResources().getColor(R.color.c_blue));
		}
		else if(tag == -1) {
			//连接失败
			BleClass.connectnotreally = false;
			// Only a toast; the layout is left as it was.
			Toast.makeText(getActivity(), "连接设备失败", Toast.LENGTH_SHORT).show();
		}
		else if(tag == 2 && showDisconect) {//断开连接
			BleClass.connectedok=false;
			btnDevLookLocation.setVisibility(View.VISIBLE);
			btnDevCall.setVisibility(View.GONE);
			btnAwaken.setVisibility(View.GONE);
			takephoto.setVisibility(View.GONE);
			
			String status = "未连接";
			rssi.setDeviceRssi(0);
			tvStatus.setText(status);
			setCircleBorderColor(getResources().getColor(R.color.c_gray));
		}
	}

	
	//前台统一刷新信号
	public void refreshRssi(final String address, final int rssiValue) {
		// This local shadows the rssi widget field, which is why the widget is reached as
		// this.rssi below.
		int rssi = 0;
		LogUtil.i(TAG, "++++++ refreshRssi(String address="+address+", int rssi= "+rssiValue+")");
		//包指空判断
		if(btnDevCall == null || btnDevLookLocation == null || this.rssi == null 
				|| tvStatus == null || btnAwaken == null || !this.address.equals(address)) {
			// Returns for another tag's address or for unbound widgets.
			return;
		}
		
			// The connected layout is applied before the sleep check, so a sleeping tag's page
			// also shows the call button.
			btnDevLookLocation.setVisibility(View.GONE);//隐藏查看最后位置按钮
			btnDevCall.setVisibility(View.VISIBLE);//显示呼叫按钮
			btnAwaken.setVisibility(View.GONE);//隐藏唤醒按钮		
			setCircleBorderColor(getResources().getColor(R.color.c_blue));
		// While the tag sleeps, the bar reads 0 and the status shows the remaining sleep time
		// instead of a signal level.
		if (this.getActivity() != null && AwakenUtil.isDeviceSleep(this.getActivity())) {//设备正在休眠中			
			this.rssi.setDeviceRssi(0);
			String time = AwakenUtil.getRemainSleepTime(this.getActivity());
			tvStatus.setText("休眠中,距醒来还有" + time);
		} else {
			LogUtil.i(TAG, "++++++ refreshRssi(String address="+address+", int rssi= "+rssiValue+") ====");
			
			 // 队列满时取最近九次的平均值，未满时取最近三次的平均值
			 if (aQueue.isFull()) {
				 
				 // Full window: drop the oldest reading, add the newest and average them all;
				 // integer division truncates toward zero, so a sum of -545 over 9 gives -60.
				 aQueue.dequeue();
				 aQueue.enqueue(rssiValue);
				 Object[] values = aQueue.getObjectArray();
				 int sum = 0;
				 for (int i = 0; i < values.length; i++) {
					 sum += ((Integer) values[i]).intValue();
				 }
				 rssi = sum / values.length;
			 } else {
				 // Filling window: averages as many of the last three readings as exist. Example:
				 // -70 gives -70; then -80 gives (-80 + -70) / 2 = -75; then -60 gives (-60 + -70
				 // + -80) / 3 = -70.
				 aQueue.enqueue(rssiValue);
				 previousTwoValue = previousValue;
				 previousValue = currentValue;
				 currentValue = rssiValue;
				 if (previousTwoValue == 0) {
					 if (previousValue == 0) {
						 rssi = currentValue;
					 } else {
						 rssi = (currentValue + previousValue) / 2;
					 }
				 } else {
					 rssi = (currentValue + previousTwoValue + previousValue) / 3;
				 }
			 }
			
			this.rssi.setDeviceRssi(rssi);
			
			tvStatus.setText(getDeviceRssiStatus(rssi));
			
		}
	}
	
	/**
	 * 刷新电量
	 * @param address
	 * @param value
	 */
	public void refreshElectricity(final String address, final int value) {
		// The reading is saved to the field and the static map before any display decision, so a
		// rebuilt page shows it through onViewCreated.
		LogUtil.i(TAG, "++++++ refreshElectricity address="+address+", int value= "+value+") ====");
		// Only readings for this fragment's address are stored.
		if(tvElectricityValue == null || !this.address.equals(address)) {
			return;
		}
		LogUtil.i(TAG, "222++++++ refreshElectricity address="+address+", int value= "+value+") ====");
		electricityVlaue = value;
		electricityVlaues.put(address, value);
		// Values of 20 or more are stored but leave the label as it was; for 0 or less this text
		// is replaced at once, since the check below also passes.
		if (value<=0) {										
			
			tvElectricityValue.setText("电量: " + electricityVlaue +"%");
		}
		// Below 20, for example 15, both the battery label and the status line carry the charge
		// warning; a later refreshRssi overwrites that status line.
		if (value<20) {										
			
			tvElectricityValue.setText("电量: " + electricityVlaue +"%"+"请充电！");
			tvStatus.setText("低电量，请充电！");
		}
		
	}
	
	/**
	 * 刷新ui
	 * @param type
	 */
	public void refreshUi(final int type) {
		// Has no address or null guard: it redraws the connected layout and the default icon, and
		// must only be called while the widgets are bound.
		btnDevLookLocation.setVisibility(View.GONE);//隐藏查看最后位置按钮
		btnDevCall.setVisibility(View.VISIBLE);//显示呼叫按钮
		btnAwaken.setVisibility(View.GONE);//隐藏唤醒按钮
		setCircleBorderColor(getResources().getColor(R.color.c_blue));
		
		ivIco.setImageResource(R.mipmap.ic_default_nut_photo);
	}
	
	/**
	 * The sign-flipped RSSI is compared with 85: -70 gives 70 and high, -90 gives 90 and low, and
	 * 0 gives high. The second test always holds when it is reached, so the result is never empty.
	 */
	public String getDeviceRssiStatus(int rssi) {
		String status = "";
		int distance = -rssi;
		if(distance <= 85) {
			status = getString(R.string.signal_power_high);
		} else if(85 < distance) {
			status = getString(R.string.signal_power_lower);
		}
		return status;
	}
}
