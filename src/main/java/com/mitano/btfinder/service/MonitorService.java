/*
 * Runs a background service that watches saved Bluetooth LE devices, reconnects any that are
 * offline, and raises a sound, vibration and full-screen alert when a device drops or sends a key
 * event. onCreate starts location updates, takes a partial wake lock, and registers as a
 * BleManager listener and as a Bluetooth broadcast receiver. It then starts two self-repeating
 * handlers: beatHandler runs a reconnect pass every 2.5 s, and versionHandler runs a version check
 * every 40 s. BleManager events reach onConnected and onNotification, which post tagged messages
 * to phoneTipHandler. That handler gates alerts on isPhoneTip, a stored quiet flag and the Wi-Fi
 * area, and stopMusicHandler ends each alert after a stored duration. LocalBinder gives bound
 * clients the shared static MediaPlayer and the quiet-period timer.
 */
package com.mitano.btfinder.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.mitano.btfinder.BTActivitysManager;
import com.mitano.btfinder.R;
import com.mitano.btfinder.activity.BindActivity;
import com.mitano.btfinder.activity.FWNotificationActivity;
import com.mitano.btfinder.activity.LoginActivity;
import com.mitano.btfinder.activity.MyNotificationActivity;
import com.mitano.btfinder.ble.BleClass;
import com.mitano.btfinder.ble.BleManager;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.server.ble.DeviceService;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;
import com.mitano.btfinder.util.AwakenUtil;
import com.mitano.btfinder.util.Constant;
import com.mitano.btfinder.util.LogUtil;
import com.mitano.btfinder.util.SharedPreferencesUtils;
import com.mitano.btfinder.util.WifiDisturbAreaUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MonitorService extends Service implements BleManager.OnBleManagerListener{
	private static final String TAG = MonitorService.class.getName()+"tiger";
	private LocalBinder mBinder;
	private NotificationManager mNotificationManager;
	/**
	 * The ongoing status notification always uses id 1000. connectDev uses NOTIFY_ID+1 (1002) for
	 * the reconnect notice, so that notice can be shown or cancelled on its own.
	 */
	private static int NOTIFY_ID_GOING = 1000;
	private static int NOTIFY_ID = 1001;
    private Intent notificationIntent;
    private Intent fwnotificationIntent;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Static, so one player is shared across service instances. Null means no alert sound is
	 * loaded; LocalBinder.stop releases the player and sets this back to null.
	 */
	private static MediaPlayer mediaPlayer;  
    private AudioManager am;
    private Context context;
    private Vibrator vibrator;
    /**
     * Applied to both the left and right channels of the player, relative to the music stream
     * volume.
     */
    private static final float BEEP_VOLUME = 0.80f;
	/**
	 * Holds the running quiet-period countdown. It is null until setSleepTimer first runs.
	 */
	private TimeCount time;
	
	/**
	 * Chooses the tap target by whether a user name is stored: the login screen when it is null,
	 * the bind screen otherwise. The first PendingIntent is overwritten in both branches.
	 * FLAG_AUTO_CANCEL removes the notice once tapped, and posting again with the same id replaces
	 * the earlier one.
	 */
	private void setUpNotification(String title, String message, int id){
		Intent fIntent = new Intent(this, LoginActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				fIntent, 0);
		LogUtil.i(TAG, "setUpNotification....title=....."+title+",message="+message);
		String username = SharedPreferencesUtils.getUserName(this);
		if (username == null) {
			pendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, LoginActivity.class), 0);
		} else {
			pendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, BindActivity.class), 0);
		}
		
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher).setTicker(title)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pendingIntent).setNumber(1).getNotification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(id, notification);
	}

	/**
	 * Uses the same tap-target choice as setUpNotification. It always posts under NOTIFY_ID_GOING,
	 * so each call replaces the text of the single status notification. FLAG_ONGOING_EVENT stops
	 * the user from swiping it away.
	 */
	private void setUpGoingNotification(String title, String message) {
		LogUtil.i(TAG, "setUpGoingNotification....title=....."+title+",message="+message);
		Intent fIntent = new Intent(this, LoginActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				fIntent, 0);
		String username = SharedPreferencesUtils.getUserName(this);
		if (username == null) {
			pendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, LoginActivity.class), 0);
		} else {
			pendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, BindActivity.class), 0);
		}
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher).setTicker(title)
				.setContentTitle(title).setContentText(message)
				.setContentIntent(pendingIntent).getNotification();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(NOTIFY_ID_GOING, notification);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {    
		// mBinder is built in onCreate, which the system runs before any bind. After onDestroy it
		// is null.
		return mBinder;
	}

	@Override
	@SuppressLint("Wakelock")
	public void onCreate() {
		super.onCreate();
		// Location updates keep Constant.mLatitude and Constant.mLongitude current. The disconnect
		// paths copy those values into the device record.
		startLocation();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off, so the handler loops keep
		// firing. It is taken without a timeout and held until onDestroy releases it.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, MonitorService.class.getName());
		if (wakeLock != null) {
			wakeLock.acquire();
		}
		// Registering here is what routes onConnected and onNotification callbacks into this
		// service.
		BleManager.getInstance().addOnBleManagerListener(this);
		mBinder = new LocalBinder(this);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
		// The status text depends on whether the adapter exists and is enabled.
		// bluetoothStateChangeReceiver repeats this choice on every adapter state change.
		if(BleClass.mAdapter!=null&&BleClass.mAdapter.isEnabled()){
			setUpGoingNotification("安心防丢", "物品守护中");
		}else{
			setUpGoingNotification("安心防丢", "系统蓝牙未开启,防丢器将不正常工作");
		}
		BleManager.getInstance();
		context = this;
		vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
		registerBoradcastReceiver();
		// The stored quiet flag is reset to 0 (alerts allowed). phoneTipHandler alerts only while
		// this flag reads 0.
		SharedPreferencesUtils.editTempSuddenly(context, 0);
		LogUtil.i(TAG, "onCreate()++++++ beatHandler --> connectDev" );
		// The first reconnect pass runs 200 ms after start. The first version check waits 20 s.
		beatHandler.sendEmptyMessageDelayed(1, 200);
		versionHandler.sendEmptyMessageDelayed(1, 20000);
	}

	
	/**
	 * Each run reschedules itself 40 s later, so it repeats until onDestroy removes its messages.
	 * The message's what value is ignored.
	 */
	private Handler versionHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(compareVerison()){
				BleClass.haveNewVerison = true;
				updatefw();
			}else{
				BleClass.haveNewVerison= false;
			}
			versionHandler.sendEmptyMessageDelayed(0, 40000);
		}
	};
	 
	/**
	 * Compares this app's installed versionCode with the value stored in preferences. When the
	 * installed code is larger, it stores that code and returns true, so each increase reports
	 * true only once. Example: stored 3 and installed 4 stores 4 and returns true; the next run
	 * compares 4 with 4 and returns false. If the package lookup throws, newversion stays 0.
	 */
	boolean compareVerison(){
		PackageInfo pi;
		int newversion = 0;
		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(), 0);
	     	String versionName = pi.versionName;
	     	newversion = pi.versionCode;
		} catch (Exception e) {
			Log.e(TAG,"compareVerisonException",e);
		}
		int oldversion = SharedPreferencesUtils.getDeviceVision(context);
		LogUtil.e(TAG,"oldversion="+oldversion+";newversion="+newversion);
		boolean haveOlderVerison = false;
		if(newversion>oldversion){
			SharedPreferencesUtils.editDeviceVision(context, newversion);
			haveOlderVerison=true;
		}
		return haveOlderVerison;
	}
	private void updatefw(){
		startFWNotifictionActivity("发现固件新版本!");
	}
	
	private void startFWNotifictionActivity(String content) {
		LogUtil.i(TAG, "++++++ startFWNotifictionActivity content="+content);
		// FLAG_ACTIVITY_NEW_TASK is needed because a service context has no task to launch into.
		// The text is passed in the "content" extra.
		fwnotificationIntent = new Intent(getBaseContext(), FWNotificationActivity.class);
		fwnotificationIntent.putExtra("content", content);
		fwnotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplication().startActivity(fwnotificationIntent);
	}
	
	
	@Override
	public void onDestroy() {
		LogUtil.i(TAG, "++++++ onDestroy");
		BleManager.getInstance().removeBleManagerListener(this);
		beatHandler.removeCallbacksAndMessages(null);// 停止重连和版本检查的循环
		versionHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		if (mBinder != null) {
			// After close, getService on any binder a client still holds returns null.
			mBinder.close();
			mBinder = null;
		}
		unregisterBoradcastReceiver();
		BleManager.getInstance().unregisterReceiver();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		SharedPreferencesUtils.editTempSuddenly(context, 0);
		mLocationClient.onDestroy();  
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			Intent i = new Intent(intent.getAction());
			sendBroadcast(i);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onBleOpenChanged(boolean isOpen) {
		LogUtil.i(TAG, "++++++ onBleOpenChanged(boolean isOpen)");
	}

	@Override
	public void onCharacteristicRead(String address,
			String key, String data) {
		LogUtil.i(TAG, "++++++ onCharacteristicRead(String key, String data)");
	}

	@Override
	public void onCharacteristicWrite(String address,
			String key, String data) {
		LogUtil.i(TAG, "++++++ onCharacteristicWrite(String key, String data)");
	}

	@Override
	public void onConnected(final String address, int tag) {
		LogUtil.i(TAG, "++++++ onConnected(String address="
				+ address + ", int tag=" + tag + ")");
		if(tag==2){
			LogUtil.i(TAG, "++++++onConnected setUpGoingNotification send meg....正在连接中");
			// connectDev sends tag 2 on every 2.5 s pass for each offline device, so this can post
			// tag 3 repeatedly. phoneTipHandler's isPhoneTip and allowedShowMsg checks keep those
			// posts from stacking alerts.
			if(!BleClass.connectedok){
				Message msg = Message.obtain();
					msg.obj = address;
					msg.arg1 = 3;
				LogUtil.i(TAG, "++++++ phoneTipHandler send meg....33");
				phoneTipHandler.sendMessageDelayed(msg, 200);
			}
		}
		if(tag==-2){
			LogUtil.i(TAG, "++++++onConnected setUpGoingNotification send meg....断开连接="+System.currentTimeMillis());
			// connectedok is cleared at once. The timer then checks connectedok and rssiConnectOK
			// after 8 s. Example: a drop at time t followed by a reconnect at t+5 s that sets both
			// flags stays silent. Any other outcome updates the status text and posts a tag-1
			// alert.
			BleClass.connectedok= false;
			// A new Timer is made per drop and runs on its own thread, which ends after its one
			// task. The alert is posted to phoneTipHandler so it runs on the main thread.
			final Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				
				@Override
				public void run() {
					if(BleClass.connectedok&&BleClass.rssiConnectOK){
						LogUtil.i(TAG, "++++++ timerTask2  meg....33");
					}else{
						LogUtil.i(TAG, "++++++ timerTask2  meg....33 address="+address);
						// This runs on the Timer thread. NotificationManager.notify can be called
						// from any thread, and the alert itself goes through phoneTipHandler.
						setUpGoingNotification("**安心防丢", "断开连接");
						Message msg = Message.obtain();
							msg.obj = address;
							msg.arg1 = 1;
						LogUtil.i(TAG, "++++++ phoneTipHandler send meg....11 BleClass.connectedok="+BleClass.connectedok+"BleClass.rssiConnectOK="+BleClass.rssiConnectOK);
						phoneTipHandler.sendMessageDelayed(msg, 200);
					}
					timer.cancel();
				}
			};
			timer.schedule(timerTask, 8000);
		}
		if(tag==0){
			LogUtil.i(TAG, "++++++onConnected setUpGoingNotification send meg....物品守护中");
			// The device is back, so the alert activity is closed and sound and vibration stop,
			// even if no alert was showing.
			setUpGoingNotification("**安心防丢", "物品守护中");
			BTActivitysManager.getInstance().finishActivity(MyNotificationActivity.class);
			stopMusic();
		}
		if(tag==1){
			LogUtil.i(TAG, "++++++onConnected setUpGoingNotification send meg....tag == 1");
			// Stores the disconnect time, the last good coordinates and status 1. getByAddress
			// returns null when no saved record exists for this address; that case is only logged.
			DeviceService deviceService = DeviceImpl.getInstance(context);
			Device device = deviceService.getByAddress(address);
			if(device!=null){
				device.setDisconnectTime(System.currentTimeMillis());
				device.setLongitude(Constant.mLongitude);
				device.setLatitude(Constant.mLatitude);
				device.setStatus(1);
				boolean b = deviceService.update(device);
				if (b) {
					LogUtil.i(TAG, "onConnected 断开提示1");
				}else{
					LogUtil.i(TAG, "onConnected 断开更新数据失败");
				}
			}else{
				LogUtil.i(TAG, "onConnected 无数据");
			}
		}
	}

	@Override
	public void onDisconnected(String address, String info) {
		LogUtil.i(TAG, "++++++ onDisconnected(String info)");
	}

	@Override
	public void onLeScan(BluetoothDevice device) {
		LogUtil.i(TAG, "++++++ onLeScan(BluetoothDevice device)");
	}

	/**
	 * The latest key state from onNotification: 0 after "01" and 1 after "00". keyHanlder reads it
	 * 3 s after a "01".
	 */
	private int currentKeyStatus = 0;
	@Override
	public void onNotification(String address, String key,
			String data) {
		LogUtil.i(TAG, "++++++ onNotification(String address="+address+ "String key=" + key
				+ ", String data=" + data + ")");
		// "01" schedules a check 3 s later. If a "00" arrives within those 3 s, keyHanlder sees 1
		// and drops the event. Example: "01" at 0 s followed by "00" at 1 s gives no alert; a "01"
		// alone alerts at 3 s. All other keys are ignored.
		if ("01".equals(key)) {
			currentKeyStatus = 0;
			Message msg = Message.obtain();
			msg.obj = address;
			keyHanlder.sendMessageDelayed(msg, 3000);
		}else if("00".equals(key)){
			currentKeyStatus = 1;
		}
	}

	
	/**
	 * Counts down a quiet period. Each tick sends the remaining whole seconds to the UI as type 0,
	 * so 59999 ms remaining reports 59. Finishing clears the quiet flag.
	 */
	class TimeCount extends CountDownTimer{
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			SharedPreferencesUtils.editTempSuddenly(context, 0);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			BleManager.getInstance().onRefreshUI("", millisUntilFinished / 1000, 0);
		}
	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler keyHanlder = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(currentKeyStatus==1){
				return;
			}
			
			String address = (String)msg.obj;
			if(AwakenUtil.isDeviceSleep(context)){
				clearSleep();
			}else{
				if(!isPhoneTip){
					Message m = Message.obtain();
					m.obj = address;
					m.arg1 = 2;
					LogUtil.i(TAG, "++++++ phoneTipHandler send meg....BleManager onNotification()");
					phoneTipHandler.sendMessageDelayed(m, 100);
				}
			}
		}
	};
	
	/**
	 * The sleep state is checked again here. The awaken value 1 is stored, and the UI gets type 1
	 * with time 0.
	 */
	private void clearSleep(){
		if(AwakenUtil.isDeviceSleep(context)){
			SharedPreferencesUtils.editAwakenSleep(context, 1);
			BleManager.getInstance().onRefreshUI("", 0, 1);
		}
	}
	
	@Override
	public void onRefreshUI(String address, long time, int type) {
		
	}
	
	/**
	 * Holds a service reference only until close(). The player, volume and timer methods reach the
	 * service through the enclosing instance, not through mService.
	 */
	public class LocalBinder extends Binder {
		private MonitorService mService;

		public LocalBinder(MonitorService s) {
			mService = s;
		}

		public void close() {
			 LogUtil.i(TAG, "++++++ close");
			mService = null;
		}

		public MonitorService getService() {
			 LogUtil.i(TAG, "++++++ getService");
			return mService;
		}

		/**
		 * The looping player is built and the music stream raised on the first call only. Later
		 * calls play the existing player again from its start.
		 */
		public void play() {
			 LogUtil.i(TAG, "++++++ play1");
			if (null == mediaPlayer) {
				 LogUtil.i(TAG, "++++++ play2");
				// MediaPlayer.create returns an already prepared player, so start() below can run
				// without calling prepare().
				mediaPlayer = MediaPlayer.create(MonitorService.this, R.raw.alert1s);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);  
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.setLooping(true);
				mediaPlayer.setOnCompletionListener(mOnCompletionListener);  
				// Multiplying by 1.0 and casting leaves the maximum unchanged (for example 15
				// stays 15), so the music stream is set to full volume. FLAG_PLAY_SOUND plays the
				// system volume tone.
				int voice = (int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 1.0);
		        am.setStreamVolume(AudioManager.STREAM_MUSIC, voice, AudioManager.FLAG_PLAY_SOUND);	
			} else {
				mediaPlayer.seekTo(0);
			}
			mediaPlayer.start();
		}

		public void pause() {
			 LogUtil.i(TAG, "++++++ pause1");
			if (null != mediaPlayer) {
				 LogUtil.i(TAG, "++++++ pause2");
				mediaPlayer.pause();
			}
		}

		/**
		 * Releases the player and sets it to null, so the next play() builds a new one and raises
		 * the volume again. It also clears isPhoneTip and cancels vibration.
		 */
		public void stop() {
			 LogUtil.i(TAG, "++++++ stop1");
			isPhoneTip = false;
			if (null != mediaPlayer) {
				 LogUtil.i(TAG, "++++++ stop2");
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if(null!=vibrator){
				vibrator.cancel();
			}
		}

		/**
		 * Returns false when no player is loaded.
		 */
		public boolean isPlaying() {
			 LogUtil.i(TAG, "++++++ isPlaying1");
			if (null != mediaPlayer) {
				 LogUtil.i(TAG, "++++++ isPlaying2");
				return mediaPlayer.isPlaying();
			}
			return false;
		}

		/**
		 * Returns -1 when no player is loaded, so that case is distinct from a real duration.
		 */
		public int getDuration() {
			 LogUtil.i(TAG, "++++++ getDuration1");
			if (null != mediaPlayer) {
				 LogUtil.i(TAG, "++++++ getDuration2");
				return mediaPlayer.getDuration();
			}
			return -1;
		}

		/**
		 * Returns -1 when no player is loaded, so that case is distinct from position 0.
		 */
		public int getCurrentPosition() {
			 LogUtil.i(TAG, "++++++ getCurrentPosition1");
			if (null != mediaPlayer) {
				 LogUtil.i(TAG, "++++++ getCurrentPosition2");
				return mediaPlayer.getCurrentPosition();
			}
			return -1;
		}

		/**
		 * The value is passed straight to seekTo, which takes milliseconds. Any exception is
		 * printed and swallowed.
		 */
		public void seek(int secs) {
			 LogUtil.i(TAG, "++++++ seek1");
			if (null != mediaPlayer) {
				 LogUtil.i(TAG, "++++++ seek2");
				try {
					mediaPlayer.seekTo(secs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Starts or replaces the quiet period. The length is in milliseconds.
		 */
		public void setSleepTime(long sleeptime){
			setSleepTimer(sleeptime);
		}
		
		public void cancelSleepTime(){
			cancelSleepTimer();
		}
	}

	/**
	 * The player is set to loop, so this listener does not fire, and its body is empty anyway.
	 */
	MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {  
		@Override  
		public void onCompletion(MediaPlayer mp) {  
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler stopMusicHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			BTActivitysManager.getInstance().finishActivity(MyNotificationActivity.class);
			stopMusic();
		}
	};
	/**
	 * True while an alert is playing. It blocks new alerts for all three tags and is cleared by
	 * stopMusic and LocalBinder.stop.
	 */
	private boolean isPhoneTip = false;
	@SuppressLint("HandlerLeak")
	private Handler phoneTipHandler = new Handler(){
		// msg.arg1 selects the path: tag 1 from the drop timer, tag 2 from a key event, tag 3 from
		// a reconnect attempt. Every path requires isPhoneTip to be false, the quiet flag to be 0
		// and the phone to be outside the Wi-Fi disturb area. Tags 1 and 3 also require
		// allowedShowMsg and clear it before alerting, so later tag 1 and tag 3 alerts stay
		// blocked until it is set true again.
		public void handleMessage(Message msg) {
				String address = (String) msg.obj;
				int tag = msg.arg1;
				LogUtil.e(TAG, "断开提示0 tag===" + tag+",nnn isPhoneTip="+isPhoneTip);
				String tip = "";
				if(tag == 1){
					LogUtil.e(TAG, "断开提示11111111111111");
					// Tag 1 first stores status 0 with the disconnect time and coordinates. It
					// alerts only if that update succeeds.
					tip = getString(R.string.dev_discnnect_withphone);
					DeviceService deviceService = DeviceImpl.getInstance(context);
					Device device = deviceService.getByAddress(address);
					if(device!=null){
						LogUtil.e(TAG, "断开提示1111111111111111www");
						device.setDisconnectTime(System.currentTimeMillis());
						device.setLongitude(Constant.mLongitude);
						device.setLatitude(Constant.mLatitude);
						device.setStatus(0);
						boolean b = deviceService.update(device);
						if (!b) {
							LogUtil.e(TAG, "断开更新数据失败");
						}else{
							LogUtil.e(TAG, "断开提示1111111111111111aaa");
							if(!isPhoneTip){
								LogUtil.e(TAG, "断开提示0111 tip="+tip);
								if(BleClass.allowedShowMsg&&SharedPreferencesUtils.getTempSuddenly(context)==0
										&&!WifiDisturbAreaUtil.isWifiDisturbArea(context)){
									if(BleClass.allowedShowMsg){
										BleClass.allowedShowMsg = false;	
									}
									startMyNotifictionActivity("防丢设备与手机断开连接...");
									playMusic();
									isPhoneTip = true;
									// The stored duration is used as a delay in milliseconds. For
									// example, 30000 ends the alert after 30 s.
									int t =SharedPreferencesUtils.getPhoneTipDuration(context);
									stopMusicHandler.sendEmptyMessageDelayed(0, t);
								}else{
									LogUtil.e(TAG, "temp time is not  0");
								}
							}
						}
					}else{
						LogUtil.e(TAG, "查询数据失败");
					}
				}else if(tag == 2){
					LogUtil.i(TAG, "断开提示02,BleClass.allowedShowMsg====" + BleClass.allowedShowMsg);
					// Tag 2 does not check allowedShowMsg, so a key event can alert even while
					// drop alerts are held back.
					tip = "防丢设备正呼叫手机";
					if(!isPhoneTip){
						LogUtil.e(TAG, "断开提示02 tip="+tip);
						if(SharedPreferencesUtils.getTempSuddenly(context)==0
								&&!WifiDisturbAreaUtil.isWifiDisturbArea(context)){
							startMyNotifictionActivity(tip);
							playMusic();
							isPhoneTip = true;
							int t =SharedPreferencesUtils.getPhoneTipDuration(context);
							stopMusicHandler.sendEmptyMessageDelayed(0, t);
						}else{
							LogUtil.e(TAG, "temp time is not  0");
						}
					}
				}else if(3 == tag){
					// Tag 3 uses the same gates as tag 1 but writes no device record.
					tip = "防丢设备与手机断开连接....";
					if(!isPhoneTip){
						LogUtil.e(TAG, "断开提示0333 xxx SharedPreferencesUtils.getTempSuddenly(context)="+SharedPreferencesUtils.getTempSuddenly(context));
						LogUtil.e(TAG, "断开提示0333 xxx WifiDisturbAreaUtil.isWifiDisturbArea(context)="+WifiDisturbAreaUtil.isWifiDisturbArea(context));
						LogUtil.e(TAG, "断开提示0333 xxx BleClass.allowedShowMsg="+BleClass.allowedShowMsg);
						if(BleClass.allowedShowMsg&&SharedPreferencesUtils.getTempSuddenly(context)==0
								&&!WifiDisturbAreaUtil.isWifiDisturbArea(context)){
							LogUtil.e(TAG, "断开提示0111 xxx222");
							if(BleClass.allowedShowMsg){
								BleClass.allowedShowMsg = false;
								LogUtil.e(TAG, "temp time is  333 set ........BleClass.allowedShowMsg="+BleClass.allowedShowMsg);
							}
							startMyNotifictionActivity(tip);
							playMusic();
							isPhoneTip = true;
							int t =SharedPreferencesUtils.getPhoneTipDuration(context);
							stopMusicHandler.sendEmptyMessageDelayed(0, t);
						}else{
							LogUtil.e(TAG, "temp time is not  0");
						}
					}
				}else{
					LogUtil.i(TAG, "断开提示0 else");
				}
		};
	};
	
	/**
	 * Vibration starts even when no binder exists to play the sound.
	 */
	private void playMusic(){
		 LogUtil.i(TAG, "++++++ playMusic");
		startVibrator();
		if(mBinder!=null){
			mBinder.play();
		}
	}
	
	private void startVibrator(){
		LogUtil.i(TAG, "++++++ startVibrator1");
		if(vibrator!=null){
			// With repeat index 0 the pattern loops: wait 100 ms, vibrate 10 ms, wait 100 ms,
			// vibrate 1000 ms, then start over.
			long[] pattern = {100, 10, 100, 1*1000}; // OFF/ON/OFF/ON...
			vibrator.vibrate(pattern, 0);// last 0 -->loop
			LogUtil.i(TAG, "++++++ startVibrator2");
		}
	}
	
	private void stopVibrator(){
		LogUtil.i(TAG, "++++++ stopVibrator1");
		if(vibrator!=null){
			LogUtil.i(TAG, "++++++ stopVibrator2");
			vibrator.cancel();
		}
	}
	
	/**
	 * isPhoneTip is cleared first. LocalBinder.stop then also cancels vibration and releases the
	 * player.
	 */
	private void stopMusic(){
		LogUtil.i(TAG, "++++++ stopMusic");
		isPhoneTip = false;
		stopVibrator();
		if(mBinder!=null){
			mBinder.stop();
		}
	}
	
	/**
	 * Each call builds a new intent. FLAG_ACTIVITY_NEW_TASK is needed to launch from the service.
	 */
	private void startMyNotifictionActivity(String content) {
		LogUtil.i(TAG, "++++++ startMyNotifictionActivity content="+content);
		notificationIntent = new Intent(getBaseContext(),MyNotificationActivity.class);
		notificationIntent.putExtra("content", content);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplication().startActivity(notificationIntent);
	}

	@Override
	public void onServicesDiscovered(String address, String info) {
		LogUtil.i(TAG, "++++++ onServicesDiscovered");
		
	}

	@Override
	public void onStartScan() {
		LogUtil.i(TAG, "++++++ onServicesDiscovered(String info)");
		
	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler beatHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			LogUtil.i(TAG, "后台监听设备连接  handleMessage ++++++ beatHandler");
			DeviceService deviceService = DeviceImpl.getInstance(getApplicationContext());
			List<Device> mDevices = deviceService.getAllDevices();
			if(mDevices==null){
				return;
			}else{
				LogUtil.i(TAG, "++++++ beatHandler mDevices.size()="+mDevices.size());
			}
			
			for(int i=0;i<mDevices.size();i++){
				Device device = mDevices.get(i);
				String address = device.getAddress();
				
				//连接没有建立
				if(!BleManager.getInstance().isOnlineByAddress(address)){
					LogUtil.i(TAG, "noconnect ++++++ beatHandler isOnlineByAddress(address),address= "+address);
					connectDev(address);
				}else{
					LogUtil.i(TAG, "connected ++++++ beatHandler isOnlineByAddress(address),address= "+address);
				}
			}
			LogUtil.i(TAG, "++++ beatHandler sendEmptyMessageDelayed 2000 to -->connectDev () " );
			beatHandler.sendEmptyMessageDelayed(0, 2500);
		};
	};
	
	/**
	 * Starts the connection, then reports tag 2 through BleManager.onConnected. It then shows the
	 * reconnect notice under id 1002 when the stored setting is nonzero, and cancels that notice
	 * otherwise.
	 */
	private void connectDev(String address){
		LogUtil.i(TAG, "000++++ connectDev() address="+address);
		BleManager.getInstance().startConnectBleDeviceByAddress(address);
		BleManager.getInstance().onConnected(address, 2);
		if(SharedPreferencesUtils.getPhoneReconnectTip(context)!=0){
			LogUtil.i(TAG, "000++++ setUpNotification 进行重连=");
			setUpNotification("安心防丢", "进行重连", NOTIFY_ID+1);
		}else{
			if(mNotificationManager!=null)
			LogUtil.i(TAG, "000++++ setUpNotification cancel重连=");
			mNotificationManager.cancel(NOTIFY_ID+1);
		}
	}
	
	/**
	 * One receiver is registered three times with three filters. A single unregisterReceiver call
	 * removes all three registrations.
	 */
	private void registerBoradcastReceiver() {
		 LogUtil.i(TAG, "++++++ registerBoradcastReceiver");
		IntentFilter stateChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		IntentFilter connectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter disConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(bluetoothStateChangeReceiver, stateChangeFilter);
		registerReceiver(bluetoothStateChangeReceiver, connectedFilter);
		registerReceiver(bluetoothStateChangeReceiver, disConnectedFilter);
	}
	
	private void unregisterBoradcastReceiver(){
		 LogUtil.i(TAG, "++++++ unregisterBoradcastReceiver");
		unregisterReceiver(bluetoothStateChangeReceiver);
	}
	
	private BroadcastReceiver bluetoothStateChangeReceiver = new BroadcastReceiver() {
		// ACL connect and disconnect events are only logged. An adapter state change resets
		// BleManager's Bluetooth state and clears its online device list, then refreshes the
		// status text to match the adapter.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.i(TAG, "++++++ bluetoothStateChangeReceiver onReceive action ="+ action);
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				LogUtil.i(TAG, "++++++ BluetoothDevice.ACTION_ACL_CONNECTED");
			}
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
				LogUtil.i(TAG, "++++++ BluetoothAdapter.ACTION_STATE_CHANGED");
					BleManager.getInstance().resetBluetooth();
					BleManager.getInstance().clearOnlineBleDevice();
					if (BleClass.mAdapter != null
							&& BleClass.mAdapter.isEnabled()) {
						LogUtil.i(TAG, "++++++ BluetoothAdapter.ACTION_STATE_CHANGED 物品守护中");
						setUpGoingNotification("安心防丢", "物品守护中");
					} else {
						LogUtil.i(TAG,"++++++ BluetoothAdapter.ACTION_STATE_CHANGED 系统蓝牙未开启,防丢器将不正常工作");
						setUpGoingNotification("安心防丢","系统蓝牙未开启,防丢器将不正常工作");
					}
			}
		}
	};
	
	
    /**
     * Created in startLocation and destroyed in onDestroy.
     */
    private AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption mLocationOption = null;
	/**
	 * Requests updates every 2 s in battery-saving mode. A fix with error code 0 overwrites the
	 * shared coordinates. Errors and null fixes are only logged, so the coordinates keep their
	 * last good values.
	 */
	public void startLocation() {
		 LogUtil.i(TAG, "++++++ startLocation()");
        AMapLocationListener mLocationListener = new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation aMapLocation) {
				 LogUtil.i(TAG, "++++++ onLocationChanged");
				if (aMapLocation != null) {
					if (aMapLocation.getErrorCode() == 0) {
						Constant.mLatitude = aMapLocation.getLatitude();
						Constant.mLongitude = aMapLocation.getLongitude();
						LogUtil.i(TAG, " lat="+Constant.mLatitude+" lon="+Constant.mLongitude);
					}else{
						LogUtil.i(TAG, "location Error, ErrCode:"
							 + aMapLocation.getErrorCode() + ", errInfo:"
							 + aMapLocation.getErrorInfo());
					}
				 }else{
					 LogUtil.i(TAG, "location Error, is null");
				 }
			}
		};
        //初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为低功耗模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        //设置是否返回地址信息
        mLocationOption.setNeedAddress(true);
        //设置是否只定位一次
        mLocationOption.setOnceLocation(false);
        //设置是否强制刷新WIFI
        mLocationOption.setWifiActiveScan(true);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();

	}
	
	/**
	 * Setting the quiet flag to 1 makes phoneTipHandler suppress alerts. TimeCount ticks every
	 * 1000 ms and sets the flag back to 0 when it finishes. Example: 600000 ms gives a 10-minute
	 * quiet period.
	 */
	private void setSleepTimer(long sleeptime){
		if (time != null) {// 新的勿扰时段取代正在倒计时的那个
			time.cancel();
		}
		SharedPreferencesUtils.editTempSuddenly(context, 1);
		time = new TimeCount(sleeptime, 1000);
		time.start();
	}
	
	/**
	 * CountDownTimer.cancel does not call onFinish, so onFinish is called here directly, which
	 * stores 0 again. This needs setSleepTimer to have run at least once, because time is
	 * dereferenced.
	 */
	private void cancelSleepTimer(){
		SharedPreferencesUtils.editTempSuddenly(context, 0);
		time.cancel();
		time.onFinish();
	}
}
