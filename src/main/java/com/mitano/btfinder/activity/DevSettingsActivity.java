/*
 * Shows and edits the settings of one Bluetooth tag, identified by the "name" and "address"
 * extras. The tag's stored record is loaded from DeviceService on every resume. From this screen
 * the user can rename the tag, pick a new icon by camera or gallery followed by a crop activity,
 * change alert, sleep and mode settings kept in SharedPreferencesUtils, and delete the tag.
 * Deletion sends a BLE command, a server request and a local removal, then posts message 1 (leave)
 * or 2 (failure, offer forced delete) to mHandler. The sleep-time pickers are fields that are
 * re-inflated for each dialog, so initSleepNp must run before showDialog reads them.
 */
package com.mitano.btfinder.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mitano.btfinder.MyApplication;
import com.mitano.btfinder.R;
import com.mitano.btfinder.ble.BleManager;
import com.mitano.btfinder.dao.ble.Device;
import com.mitano.btfinder.myview.CustomDialog;
import com.mitano.btfinder.myview.CustomProgressDialog;
import com.mitano.btfinder.myview.CircleImageView;
import com.mitano.btfinder.server.ble.DeviceService;
import com.mitano.btfinder.server.ble.impl.DeviceImpl;
import com.mitano.btfinder.util.AwakenUtil;
import com.mitano.btfinder.util.BitmapUtils;
import com.mitano.btfinder.util.LogUtil;
import com.mitano.btfinder.util.SharedPreferencesUtils;
import com.mitano.btfinder.util.ToastUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DevSettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, NumberPicker.Formatter, NumberPicker.OnValueChangeListener, NumberPicker.OnScrollListener{
	private static final String TAG = DevSettingsActivity.class.getName();

	private RelativeLayout toolbar;
	private TextView tvTitle;//标题
	private CheckBox	cbDeviceAlert;
	private CheckBox	cbDeviceSleep;
	private TextView tvSleepStart, tvSleepEnd, tvSleepRepeat;
	private TextView tvPhoneAlert;
	private TextView tvDeclareLost;
	private TextView tvSettingDeviceAlert;
	private TextView tvDeviceTip;
	private TextView tvTips;
	private TextView	tvDelete;
	private LinearLayout	llTracker;
	private LinearLayout	llSleep;
	private LinearLayout	llRepeat;
	private ListView	lvRepeatTime;
	private RadioGroup	radioGroup;
	private RadioButton	rbTracker;
	private RadioButton	rbLookFor;
	private RelativeLayout	rlFoundLocation;
	private RelativeLayout	rlFoundPhone;
	private TextView tvLocation;
	
	
	/**
	 * Defaults to "" and is first filled from the intent extras; onResume replaces it with the
	 * stored name, and a confirmed rename replaces it again.
	 */
	private String deviceName = "";
	/**
	 * Key for every device lookup, BLE command and server request on this screen, and passed on
	 * under the same "address" key to the activities started from here.
	 */
	private String address    = "";
	
	private NumberPicker npStartHour;
	private NumberPicker npStartMinute;
	private NumberPicker npEndHour;
	private NumberPicker npEndMinute;
	
	private TextView tvGallery;
	private TextView tvCamera;
	private TextView tvCancel;
	private CircleImageView devIco;
	
	/**
	 * Screen width in pixels, measured once in onCreate and passed to CustomDialog.creatDialog to
	 * size the photo chooser.
	 */
	private int width;
	/**
	 * Replaced by the stored record in each onResume; the crop result and a successful rename
	 * modify it and write it back through deviceService.
	 */
	private Device device;
	private DeviceService deviceService;
	/**
	 * Encoded icon string from the stored record; when it is non-null it is decoded with
	 * BitmapUtils.convertStringToIcon for display.
	 */
	private String ico;
	private String name;
	private Bitmap mbitmap;
	
    /**
     * Progress shown while deleting; showProgressDialog replaces it and closeProgressDialog nulls
     * it, which the handler does for both outcomes.
     */
    private ProgressDialog mVProgressDialog;
    /**
     * Photo source chooser; the camera, gallery and cancel cases in onClick dismiss it, so they
     * depend on createPopupPhoto having set it first.
     */
    private CustomDialog customDialog;
	
	private TextView tvName;
	
	/**
	 * The camera writes the photo under this name at the external storage root, and the camera
	 * result branch rebuilds the same path to crop it.
	 */
	private static final String PHOTO_FILE_NAME = "temp_photo.jpg";
	private static final String BITMAP_FILE_NAME = "dev_ico.jpg";
	
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	/**
	 * Request codes 1 to 3 let onActivityResult route results: camera and gallery results both
	 * lead to crop, and the crop comes back with code 3.
	 */
	private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
	
	/**
	 * Set only in the camera result branch, and deleted after the cropped icon has been stored.
	 */
	private File tempFile;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dev_settings);
		
		Intent i = getIntent();
		if (i != null) {
			Bundle b = i.getExtras();
			// Missing keys fall back to "", so the lookups and labels that follow get an empty
			// address or name instead of null.
			deviceName = b.getString("name", "");
			address    = b.getString("address", "");
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		// Taken from the default display's metrics, which gives the full screen width in pixels.
		width = dm.widthPixels;
		
		initView();
    	// Runs before onResume, so the alert texts it formats use the name from the extras rather
    	// than the stored name.
    	initMainView();   	
	}
	@Override
	protected void onResume() {
		super.onResume();
		device = new Device();
		device.setAddress(address);
		device.setDeviceName(deviceName);
		deviceService = DeviceImpl.getInstance(this);
		// The stored record replaces the Device built just above, so its name and icon override
		// the extras each time the screen resumes, for example after returning from another
		// activity.
		device = deviceService.getByAddress(address);
		ico = device.getDevIco();
		deviceName = device.getDeviceName();
		tvTitle.setText(deviceName);
		// Without a stored icon the view keeps its layout image, and mbitmap stays as it was.
		if(ico != null){
			mbitmap = BitmapUtils.convertStringToIcon(ico);
			devIco.setImageBitmap(mbitmap);
		}
		tvName.setText(deviceName);
    	}   
	/**
	 * Binds the title bar and makes its left image act as the back button.
	 */
	public void initView(){
		toolbar = (RelativeLayout) findViewById(R.id.actionbar);	
		tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        //标题栏左边按钮点击事件
        ImageView ivLeft = (ImageView) findViewById(R.id.iv_bar_left);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.mipmap.tittle_back_nor);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
	
	/**
	 * Binds the main views, restores the checkboxes, radio buttons and row visibility from saved
	 * preferences, and only then registers listeners.
	 */
	public void initMainView(){
		radioGroup = (RadioGroup) findViewById(R.id.rg_mode_switch);
		rbTracker = (RadioButton) findViewById(R.id.rb_tracker);
		rbLookFor = (RadioButton) findViewById(R.id.rb_look_for);
		llTracker = (LinearLayout) findViewById(R.id.ll_tracker);
		llSleep = (LinearLayout) findViewById(R.id.ll_sleep);
		llRepeat = (LinearLayout) findViewById(R.id.ll_repeat);
		rlFoundLocation = (RelativeLayout) findViewById(R.id.rl_found_location);
		rlFoundPhone    = (RelativeLayout) findViewById(R.id.rl_found_phone);
		tvLocation      = (TextView) findViewById(R.id.tv_location);
		tvDeclareLost   = (TextView) findViewById(R.id.tv_declare_lost);
		tvTips          = (TextView) findViewById(R.id.tv_look_for_tips);
		tvDelete        = (TextView) findViewById(R.id.tv_delete);
		
		tvPhoneAlert   = (TextView) findViewById(R.id.tv_phone_alert);
		cbDeviceAlert = (CheckBox) findViewById(R.id.cb_device_alert);
		cbDeviceSleep = (CheckBox) findViewById(R.id.cb_device_sleep);        
		tvSettingDeviceAlert = (TextView) findViewById(R.id.tv_setting_device_alert);
		tvSettingDeviceAlert.setText(getResources().getString(R.string.dev_settings_device_alert, deviceName));
		
		tvSleepStart   = (TextView) findViewById(R.id. tv_sleep_start);
		tvSleepEnd     = (TextView) findViewById(R.id.tv_sleep_end);
		tvSleepRepeat  = (TextView) findViewById(R.id.tv_sleep_repeat);
		
		tvDeviceTip = (TextView) findViewById(R.id.tv_anti_lose_tips);
		tvDeviceTip.setText(getResources().getString(R.string.dev_settings_device_alert_tips, deviceName));
		
		devIco = (CircleImageView) findViewById(R.id.civ_image);
		devIco.setOnClickListener(this);
		tvName = (TextView) findViewById(R.id.tv_dev_name);
		tvName.setOnClickListener(this);
		
		// A sleep flag of 0 hides the time and repeat rows. Any other value shows them, filled
		// with the saved start, end and weekday text.
		if( 0 == SharedPreferencesUtils.getSleep(this)) {
			llSleep.setVisibility(View.GONE);
			llRepeat.setVisibility(View.GONE);
			cbDeviceSleep.setChecked(false); 
			} else {
			llSleep.setVisibility(View.VISIBLE);
			llRepeat.setVisibility(View.VISIBLE);
			cbDeviceSleep.setChecked(true); 
			String start = SharedPreferencesUtils.getSleepStartTime(this);
			String end   = SharedPreferencesUtils.getSleepEndTime(this);
			String repeat = SharedPreferencesUtils.getSleepWeek(this);
			tvSleepStart.setText(start);
			tvSleepEnd.setText(end);
			tvSleepRepeat.setText(repeat);
		}
		// While AwakenUtil.isDeviceSleep reports true, the sleep checkbox is disabled so its state
		// cannot be changed here.
		if(AwakenUtil.isDeviceSleep(this)){
			cbDeviceSleep.setEnabled(false);
		}else{
			cbDeviceSleep.setEnabled(true);
		}
		// A saved not-disturb value of 1 (any non-zero value) restores the alert checkbox as
		// checked.
		if(0 == SharedPreferencesUtils.getDeviceNotDisturb(this)){
			cbDeviceAlert.setChecked(false);
		}else{
			cbDeviceAlert.setChecked(true);
		}
		// Mode 0 selects the tracker button and shows the tracker section; any other saved value
		// selects look-for mode and hides it.
		if(0 == SharedPreferencesUtils.getDeviceMode(this)){
			rbTracker.setChecked(true);
			llTracker.setVisibility(View.VISIBLE);
		}else{
			rbLookFor.setChecked(true);
			rbTracker.setChecked(false);
			llTracker.setVisibility(View.GONE);;
		}
		// Registered after the buttons were restored, so restoring state does not rewrite the
		// mode. Each change saves 0 for tracker or 1 for look-for and toggles the tracker section
		// to match.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == rbTracker.getId()){
					SharedPreferencesUtils.editDeviceMode(DevSettingsActivity.this, 0);
					llTracker.setVisibility(View.VISIBLE);
				}else if(checkedId == rbLookFor.getId()){
					SharedPreferencesUtils.editDeviceMode(DevSettingsActivity.this, 1);
					llTracker.setVisibility(View.GONE);
				}
				
			}
		});
		tvPhoneAlert.setOnClickListener(this);
		llSleep.setOnClickListener(this);
		llRepeat.setOnClickListener(this);
		tvDeclareLost.setOnClickListener(this);
		tvLocation.setOnClickListener(this);
		tvDelete.setOnClickListener(this);
		
		// Listeners are attached after setChecked above, because setChecked would otherwise call
		// onCheckedChanged and send BLE commands and rewrite preferences just from restoring
		// state.
		cbDeviceAlert.setOnCheckedChangeListener(this);	     
		cbDeviceSleep.setOnCheckedChangeListener(this);
	}
	/**
	 * Configures the four freshly inflated pickers: hours 0 to 23 and minutes 0 to 59, with
	 * format() giving two-digit labels. Each opening starts at 22:00 to 07:00 rather than at the
	 * saved times.
	 */
	private void initSleepNp(){    
		
		
		npStartHour.setFormatter(this);
		npStartHour.setOnValueChangedListener(this);
		npStartHour.setOnScrollListener(this);
		npStartHour.setMaxValue(23);
		npStartHour.setMinValue(00);
		npStartHour.setValue(22);
	      
		npStartMinute.setFormatter(this);
		npStartMinute.setOnValueChangedListener(this);
		npStartMinute.setOnScrollListener(this);
		npStartMinute.setMaxValue(59);
		npStartMinute.setMinValue(00);
		npStartMinute.setValue(0);
		
		npEndHour.setFormatter(this);
		npEndHour.setOnValueChangedListener(this);
		npEndHour.setOnScrollListener(this);
		npEndHour.setMaxValue(23);
		npEndHour.setMinValue(00);
		npEndHour.setValue(7);
		
		npEndMinute.setFormatter(this);
		npEndMinute.setOnValueChangedListener(this);
		npEndMinute.setOnScrollListener(this);
		npEndMinute.setMaxValue(59);
		npEndMinute.setMinValue(00);
		npEndMinute.setValue(0);
	}
	/**
	 * Multi-choice weekday dialog. items gives the full labels and weeks the short labels at the
	 * same index. All seven days start selected on every opening, whatever was saved before.
	 */
	private void showRepeatDialog() {
		final String items[] = getResources().getStringArray(R.array.repeat_time);
		final String weeks[] = getResources().getStringArray(R.array.repeat_time_simple);
		final boolean selected[] = {true, true, true, true, true, true, true};
		AlertDialog.Builder builder = new AlertDialog.Builder(DevSettingsActivity.this);
		  builder.setTitle("提示");  
		  
		 
		  builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
			  @Override
		    public void onClick(DialogInterface dialog, int which, 
		          boolean isChecked) {
		        // Records each toggle in the shared array, which the confirm handler reads after
		        // the dialog closes.
		        selected[which] = isChecked;
		      }
		    });
		  builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String weekText = "";
					int temp = 0;
					// Joins the short labels of the chosen days with a trailing comma and counts
					// them; for example, choosing only index 0 and index 2 builds
					// "weeks[0],weeks[2]," with temp equal to 2.
					for(int i=0;i<selected.length;i++){
						
						if(selected[i]){
							weekText += weeks[i] + ",";
							temp ++;
						}
					}
					// Seven days shows 每天 as the label, while the saved string keeps the full list
					// built by the loop, trailing comma included.
					if(temp == 7){
						tvSleepRepeat.setText("每天");
					}else{
						
						if(temp == 0){
							tvSleepRepeat.setText("");
						}else{
							// Only in the partial case is the trailing comma removed, so "a,c,"
							// becomes "a,c" for both the label and the saved value. With no days
							// chosen, temp is 0 and an empty string is shown and saved.
							weekText = weekText.substring(0, weekText.length()-1);
							tvSleepRepeat.setText(weekText);
						}
					}
					SharedPreferencesUtils.editSleepWeek(DevSettingsActivity.this, weekText);
					// Any change to the repeat days also resets the awaken-sleep flag to 0, as the
					// time dialog and the sleep checkbox do.
					SharedPreferencesUtils.editAwakenSleep(DevSettingsActivity.this, 0);
				}
			});
		  builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		  builder.create().show();
		
	}
	/**
	 * Shows the picker view passed in. Confirming reads the four picker fields, so it relies on
	 * the ll_sleep case having bound them and run initSleepNp first.
	 */
	public void showDialog(View view, String title){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(DevSettingsActivity.this);
			builder.setTitle(title);
			
			builder.setView(view);
				
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Formats each value as two digits, so hour 7 and minute 5 become "07:05". The
					// strings are saved exactly as they are shown.
					String start = format(npStartHour.getValue())+":"+format(npStartMinute.getValue());
					String end   = format(npEndHour.getValue())+":"+format(npEndMinute.getValue());
					tvSleepStart.setText(start);
					tvSleepEnd.setText(end);
					
					SharedPreferencesUtils.editSleepStartTime(DevSettingsActivity.this, start);
					SharedPreferencesUtils.editSleepEndTime(DevSettingsActivity.this, end);
					SharedPreferencesUtils.editAwakenSleep(DevSettingsActivity.this, 0);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
						
			builder.create().show();
	}
	@SuppressLint("InflateParams")
	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.civ_image: {
				createPopupPhoto();
				break;
			}
			case R.id.tv_dev_name:{
				ShowNameDialog();
				break;
			}
			case R.id.tv_phone_alert:{
				// Forwards the address and the current name under the same keys that onCreate
				// reads.
				Intent startPhoneTip = new Intent(this, PhoneTipSettingActivity.class);
				Bundle b = new Bundle();
				b.putString("address", address);
				b.putString("name", deviceName);
				startPhoneTip.putExtras(b);
				startActivity(startPhoneTip);
				break;
			}
			// Inflates a new picker layout on every tap and rebinds the four fields, so the
			// confirm handler always reads the pickers of the dialog currently shown.
			case R.id.ll_sleep:{
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 
				View view1 = inflater.inflate(R.layout.dialog_content_sleep_time_picker, null);
				
				npStartHour = (NumberPicker) view1.findViewById(R.id.np_start_hour);
				npEndHour = (NumberPicker) view1.findViewById(R.id.np_end_hour);
				npEndMinute = (NumberPicker) view1.findViewById(R.id.np_end_minute);
				npStartMinute = (NumberPicker) view1.findViewById(R.id.np_start_minute);
				
				initSleepNp();
				showDialog(view1, "选择休眠时间");
				break;
			}
			case R.id.ll_repeat:{
				showRepeatDialog();
				break;
			}
			case R.id.tv_location:{
				Intent startLocation = new Intent(this, LocationMapActivity.class);
				Bundle b = new Bundle();
				b.putString("name", deviceName);
				b.putString("address", address);
				startLocation.putExtras(b);
				startActivity(startLocation);
				break;
			}
			case R.id.tv_declare_lost:{
				Intent startDeclare = new Intent(this, DeclareLostActivity.class);
				Bundle b = new Bundle();
				b.putString("name", deviceName);
				b.putString("address", address);
				startDeclare.putExtras(b);
				startActivity(startDeclare);
				break;
				
			}
			case R.id.tv_delete:{
				dialog();
				break;				
				
			}
			// Starts the external activity first and then dismisses the chooser; both results come
			// back through onActivityResult.
			case R.id.tv_camera:{
				camera();
				customDialog.dismiss();
				break;				
			}
			case R.id.tv_gallery:{
				gallery();
				customDialog.dismiss();
				break;				
			}
			case R.id.tv_cancel:{
				customDialog.dismiss();
				break;				
			}
		}
	}
	
	/**
	 * Confirming trims the text, updates deviceName and both labels at once, and then sends the
	 * new name to the server. The stored Device changes only in updateDevInfo's success branch. An
	 * empty entry is not rejected and is sent as "".
	 */
	private void ShowNameDialog() {
		EditText et = new EditText(DevSettingsActivity.this);
		et.setText(deviceName);
		AlertDialog.Builder builder = new AlertDialog.Builder(DevSettingsActivity.this);
		builder.setTitle("请输入名字");
		builder.setView(et);
			
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String name = et.getText().toString().trim();
				deviceName = name;
				updateDevInfo("devname",name);
				tvName.setText(name);
				tvTitle.setText(name);
				
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
					
		builder.create().show();
}
	/**
	 * Inflates the photo source chooser, routes its camera, gallery and cancel items to onClick,
	 * and shows it through setDialog, which also stores it in customDialog.
	 */
	public void createPopupPhoto(){
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 
		View view = inflater.inflate(R.layout.popup_photo, null);
		
		tvCamera = (TextView) view.findViewById(R.id.tv_camera);
		tvGallery = (TextView) view.findViewById(R.id.tv_gallery);
		tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
		
		tvCamera.setOnClickListener(this);
		tvGallery.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		
		setDialog(view);		
	}
	private void setDialog(View view) {
		// The dialog is sized from the screen width measured in onCreate.
		customDialog = CustomDialog.creatDialog(this, view, width);
		customDialog.show();
	}
    /**
     * Confirmation for the normal delete path, deleteDevice().
     */
    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定删除");
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteDevice();
                    }
                });
        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
    /**
     * Confirmation for the forced delete path, shown by mHandler after a failed delete; the int
     * argument only selects this overload.
     */
    protected void dialog(int i) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定强制删除？您将失去该设备");
        builder.setTitle("重要提示");
        builder.setPositiveButton("确认",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteDevice(false);
                    }
                });
        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
    
    /**
     * Calls the removeBond method found by name on btClass, using reflection on btDevice, and
     * unboxes its Boolean result; failures in lookup or invocation propagate as exceptions.
     */
    public static boolean removeBond(Class btClass, BluetoothDevice btDevice)
            throws Exception {
        Method removeBondMethod = btClass.getMethod("removeBond");
        Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }
	 
	//删除设备
	private void deleteDevice() {
		// Normal path: the BLE delete command must go out first; then, after a pause, the server
		// record is deleted, and the local record is removed only if the server reports result
		// "1".
		LogUtil.i(TAG,"++++++ deleteDevice");
		showProgressDialog("删除设备中...");
		
		boolean rett = BleManager.getInstance().sendDelDeviceCmd(address);
		// If sendDelDeviceCmd returns false, the user is told the device is not connected, and
		// message 2 a second later closes the progress and offers the forced delete.
		if(!rett){
			ToastUtil.showWarnToast(this, "设备未连接，请稍后再试");
			Message message = new Message();
			message.what=2;
			mHandler.sendMessageDelayed(message, 1000);
		}else{
			try {
		           // One-second pause after the BLE command, taken before the server request is
		           // queued.
		           Thread.sleep(1000);    //1000ms
		       } catch (Exception e) {
		           e.printStackTrace();    
		       }
		    RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
	        String username = SharedPreferencesUtils.getUserName(this);
	        Map<String, String> json = new HashMap<String, String>();
	        json.put("username", username);
	        json.put("address", address);            
	        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "deleteBleDevInfo", new JSONObject(
	          json), new Response.Listener<JSONObject>() {    
	            @Override
	            public void onResponse(JSONObject jsonObject) {
	                if (jsonObject == null) {
	                    ToastUtil.showWarnToast(DevSettingsActivity.this, "网络繁忙，请稍后再试");
	                    Message message = new Message();
						message.what=2;
						mHandler.sendMessageDelayed(message, 1000);
	                } else {
	                    try {
	                        String result = jsonObject.getString("result");
	                        String response = jsonObject.getString("response");
	                         
	                        // On result "1", success still depends on removing the local record:
	                        // removal posts message 1 after 3 seconds, and a failed removal posts
	                        // message 2.
	                        if(result.equals("1")){	
	                        	DeviceService deviceService = DeviceImpl.getInstance(DevSettingsActivity.this);
	                        	boolean b = deviceService.removeByAddress(address);
	                        	LogUtil.i(TAG, " xxxxb: " + b);
	                        	if(b){
	                        		Message message = new Message();
	                        		message.what=1;
	                        		mHandler.sendMessageDelayed(message, 3000);
	                        	}else{
	                        		Message message = new Message();
	                        		message.what=2;
	                        		mHandler.sendMessageDelayed(message, 1000);
	                        	}
	                        }
	                        // Result "0" shows the server's response text, then message 2 leads to
	                        // the forced-delete offer.
	                        if(result.equals("0")){
	                        	ToastUtil.showWarnToast(DevSettingsActivity.this, response);
	                        	Message message = new Message();
	    	                    message.what=2;
	    	                    LogUtil.i(TAG, " create devices failed ");
	    	                    mHandler.sendMessageDelayed(message, 1000);
	                        }   
	                    } catch (JSONException e) {
	                        e.printStackTrace();
	                    }    
	                }    
	            }    
	        }, new Response.ErrorListener() {    
	            @Override
	            public void onErrorResponse(VolleyError volleyError) {
	            	// Network or server errors take the same failure route as result "0".
	            	Message message = new Message();
                    message.what=2;
                    LogUtil.i(TAG, " create devices failed ");
                    mHandler.sendMessageDelayed(message, 1000);
	                Log.e("TAG", volleyError.getMessage(), volleyError);
	            }    
	        });       
	             
	        requestQueue.add(jsonObjectRequest);
		}

		
	}     
    /**
     * With en true only the local record is removed, then message 1 or 2 follows. With en false
     * (the forced path from dialog(int)), the BLE result is ignored, the local record is removed
     * before the server request, and every response branch posts message 1, so the user leaves the
     * screen even if the server refuses.
     */
    private void deleteDevice(boolean en) {
    	if(en){
    		LogUtil.i(TAG,"++++++ deleteDevice");
    		showProgressDialog("删除设备中...");
    		
    		DeviceService deviceService = DeviceImpl.getInstance(DevSettingsActivity.this);
        	boolean b = deviceService.removeByAddress(address);
        	LogUtil.i(TAG, " xxxxb: " + b);
        	if(b){
        		Message message = new Message();
        		message.what=1;
        		mHandler.sendMessageDelayed(message, 3000);
        	}else{
        		Message message = new Message();
        		message.what=2;
        		mHandler.sendMessageDelayed(message, 1000);
        	}
    		
    		
    		
    	}else{
    			LogUtil.i(TAG,"++++++ deleteDevice");
	    		showProgressDialog("删除设备中...");
	    		
	    		BleManager.getInstance().sendDelDeviceCmd(address);
	    		LogUtil.i(TAG, "1111122222233333eeeee");
	    		try {
			           Thread.sleep(1000);    //1000ms
			       } catch (Exception e) {
			           e.printStackTrace();    
			       }
			    LogUtil.i(TAG, "1111122222233333eeeee");
			    RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
		        String username = SharedPreferencesUtils.getUserName(this);
		        Map<String, String> json = new HashMap<String, String>();
		        json.put("username", username);
		        json.put("address", address);            
		        LogUtil.i(TAG, "1111122222233333eeeee");
        		DeviceService deviceService = DeviceImpl.getInstance(DevSettingsActivity.this);
	            // Removed before the server answers, so the second removeByAddress in the result
	            // "1" branch may return false; both of its outcomes post message 1.
	            deviceService.removeByAddress(address);
	            
	            
		        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "deleteBleDevInfo", new JSONObject(
			          json), new Response.Listener<JSONObject>() {    
			            @Override
			            public void onResponse(JSONObject jsonObject) {
			                if (jsonObject == null) {
			                	LogUtil.i(TAG, "bbbbb1111122222233333eeeee");
			                    ToastUtil.showWarnToast(DevSettingsActivity.this, "网络繁忙，请稍后再试");
			                    Message message = new Message();
								message.what=1;
								mHandler.sendMessageDelayed(message, 1000);
			                }
			                try {
		                        String result = jsonObject.getString("result");
		                        String response = jsonObject.getString("response");
		                         
		                        if(result.equals("1")){	
		                        	DeviceService deviceService = DeviceImpl.getInstance(DevSettingsActivity.this);
		                        	boolean b = deviceService.removeByAddress(address);
		                        	LogUtil.i(TAG, " xxxxb: " + b);
		                        	if(b){
		                        		LogUtil.i(TAG, "22222233333eeeee");
		                        		Message message = new Message();
		                        		message.what=1;
		                        		mHandler.sendMessageDelayed(message, 3000);
		                        	}else{
		                        		LogUtil.i(TAG, " xxxxxxxxxxxxddd ");
		                        		Message message = new Message();
		                        		message.what=1;
		                        		mHandler.sendMessageDelayed(message, 1000);
		                        	}
		                        }
		                        if(result.equals("0")){
		                        	ToastUtil.showWarnToast(DevSettingsActivity.this, response);
		                        	Message message = new Message();
		    	                    message.what=1;
		    	                    LogUtil.i(TAG, " create devices failed ");
		    	                    mHandler.sendMessageDelayed(message, 1000);
		                        }   
		                    } catch (JSONException e) {
		                        e.printStackTrace();
		                    }  
			                   
			            }    
			        }, new Response.ErrorListener() {    
			            @Override
			            public void onErrorResponse(VolleyError volleyError) {
			            	Message message = new Message();
	                        message.what=1;
	                        LogUtil.i(TAG, " create devices failed ");
	                        mHandler.sendMessageDelayed(message, 1000);
			                Log.e("TAG", volleyError.getMessage(), volleyError);
			            }    
			        });       
		        requestQueue.add(jsonObjectRequest);
    	}
    
    }
    
    /**
     * Closes any previous progress dialog first so that only one is shown. Touching outside does
     * not dismiss it; mHandler closes it.
     */
    private void showProgressDialog(String progressText) {    
        /*********构造进度条对话框************/    
        /*****设置进度条对话框参数******/    
        /*****显示进度条对话框*****/
    	closeProgressDialog();
    	mVProgressDialog  = new ProgressDialog(this);
    	mVProgressDialog.setMessage(progressText);
        mVProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);    
       
        mVProgressDialog.setCanceledOnTouchOutside(false);  
        mVProgressDialog.show();
       
         
    }    
     
    /**
     * Cancels the dialog only if it is showing and always clears the field, so repeat calls have
     * no further effect.
     */
    private void closeProgressDialog() {    
        if (mVProgressDialog != null && mVProgressDialog.isShowing()) {  
        	mVProgressDialog.cancel();    
        }    
        mVProgressDialog = null;    
    }    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
    @Override
    protected void onStop() {
        super.onStop();
    }
	/**
	 * 监听按钮
	 */
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		switch (compoundButton.getId()){
		case R.id.cb_device_alert:{
			if(b){
				SharedPreferencesUtils.editDeviceNotDisturb(this, 1);
				BleManager.getInstance().sendStopDisturbCmd(address);
			}else{
				SharedPreferencesUtils.editDeviceNotDisturb(this, 0);
				BleManager.getInstance().sendOpenDisturbCmd(address);
			}
			
			break;
		}
		case R.id.cb_device_sleep:{
			if(b){
				SharedPreferencesUtils.editSleep(this, 1);
				SharedPreferencesUtils.editAwakenSleep(this, 0);
				llSleep.setVisibility(View.VISIBLE);
				llRepeat.setVisibility(View.VISIBLE);				
			}else{
				llSleep.setVisibility(View.GONE);
				llRepeat.setVisibility(View.GONE);
				SharedPreferencesUtils.editSleep(this, 0);
				SharedPreferencesUtils.editAwakenSleep(this, 1);
			}
			break;
		}
		}
	}
	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
		
		
	}
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		
		
	}
	@Override
	public String format(int value) {
		String tmpStr = String.valueOf(value);
	    if (value < 10) {
	    	tmpStr = "0" + tmpStr;
	    }
	    return tmpStr;
	}
    //本地相册
    public void gallery(){
    	// Picks any image; the chosen image's URI comes back in data under request code 2.
    	Intent intent = new Intent(Intent.ACTION_PICK);
    	intent.setType("image/*");
    	startActivityForResult(intent, PHOTO_REQUEST_GALLERY);	// 采用ForResult打开；
    			
    }
    //拍照
    public void camera(){
    	// 激活相机
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	// 判断存储卡是否可以用，可用进行存储
    	if (BitmapUtils.hasSdcard()) {
    			// 指定调用相机拍照后照片的储存路径
    		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
    	    					.fromFile(new File(Environment
    	    										.getExternalStorageDirectory(),
    	    												PHOTO_FILE_NAME)));		
      	}
      	startActivityForResult(intent, PHOTO_REQUEST_CAMERA);		// 采用ForResult打开；
    }
	// 当调用图库，相机或者剪切之后执行；
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The gallery branch checks only that data is non-null, while the camera branch requires
		// RESULT_OK. Both hand a URI to crop.
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			if (data != null) {
				// 得到图片的全路径
	    		Uri uri = data.getData();
	    		crop(uri);
		}
	} else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {
		if (BitmapUtils.hasSdcard()) {
				tempFile = new File(Environment.getExternalStorageDirectory(),
	        						PHOTO_FILE_NAME);
	       		crop(Uri.fromFile(tempFile));		// 照相后立刻执行裁剪
	        	} else {
	        		ToastUtil.showToast(this, "未找到存储卡，无法存储照片！");
	        	}
	        	
	} else if (requestCode == PHOTO_REQUEST_CUT) {		// 调用截取完后的数据；
		// 从中取出数据
		      try {
		        	// Because crop asked for return-data, the cropped bitmap comes back inline
		        	// under "data". A cancelled crop gives null data, and the resulting exception
		        	// is caught, leaving the stored icon unchanged.
		        	mbitmap = data.getParcelableExtra("data");		
		        	devIco.setImageBitmap(mbitmap);	// 只是赋值给控件；
		        	// 将Bitmap对象变成字符串转换;方便存储在本地数据库中；
		        	String tempString = BitmapUtils.convertIconToString(mbitmap);
		        	// The icon is encoded to a string and saved only in the local record, where
		        	// onResume decodes it again.
		        	device.setDevIco(tempString);
		        	deviceService.update(device);
	        	// tempFile is set only by the camera branch; in the gallery flow it can be null,
	        	// and the exception from this call is caught after the icon has already been
	        	// saved.
	        	tempFile.delete();			// 删除照片；
		        	
		      } catch (Exception e) {
		    		e.printStackTrace();
		      } 
			}
    	super.onActivityResult(requestCode, resultCode, data);
    	}    
	/**
	 * 这个函数的主要作用是在startactivityforresult里面起另一个Activity，用于剪切图片
	 */
    private void crop(Uri uri) {
    	// 裁剪图片意图
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("outputFormat", "JPEG");// 图片格式
		intent.putExtra("noFaceDetection", true);// 取消人脸识别
		intent.putExtra("return-data", true);
		// 开启一个带有返回值的Activity，请求码为PHOTO_REQUEST_CUT
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}    
    /**
     * Posts username, address, datatype and newdata to updateBleDevInfo. On result "1", the
     * matching field of device ("devname" or "ico") is set and saved locally; on "0", the server's
     * response text is shown.
     */
    public void updateDevInfo(String dataType, String data){
    	CustomProgressDialog.showProgressDialog(this, "正在修改中...");
    	RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
    	String username = SharedPreferencesUtils.getUserName(this);
    	Map<String, String> json = new HashMap<String, String>();
    	json.put("username", username);
    	json.put("address", address);    
    	json.put("datatype", dataType);
    	json.put("newdata", data);    // 请求参数以Json格式发送

    	JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "updateBleDevInfo", new JSONObject(
    	    json), new Response.Listener<JSONObject>() {   
    	    // 应答监听器；利用JSONobject封装得到的应答；
    		@Override
    	    public void onResponse(JSONObject jsonObject) {
    			// The shared progress dialog is closed as soon as any response arrives, before the
    			// result is checked.
    			CustomProgressDialog.closeProgressDialog();
    			if (jsonObject == null) {
    	            ToastUtil.showWarnToast(DevSettingsActivity.this, "网络繁忙，请稍后再试");
    	        } else {
    	            try {
    	                String result = jsonObject.getString("result");
    	                String response = jsonObject.getString("response");
    	                //result反映操作结果；成功返回1，失败返回0；
    	                if(result.equals("1")){	// 修改成功时；
    	                	ToastUtil.showWarnToast(DevSettingsActivity.this, "修改成功");
    	                	if(dataType=="devname"){
    	                		device.setDeviceName(data);
    	                		//更新本地数据
    	                		deviceService.update(device);
    	                	}else if(dataType=="ico"){
    	                		device.setDevIco(data);
    	                		//更新本地数据
    	                		deviceService.update(device);
    	                	}
    	                }	
    	                if(result.equals("0")){
    	                	ToastUtil.showWarnToast(DevSettingsActivity.this, response);
    	                }	    
    	            } catch (JSONException e) {
    	                e.printStackTrace();
    	            }    
    	        }
    	           
    	     }    
    	}, new Response.ErrorListener() {    
    	    @Override
    	    public void onErrorResponse(VolleyError volleyError) {
    	    	ToastUtil.showWarnToast(DevSettingsActivity.this, "修改失败");
    	        Log.e("TAG", volleyError.getMessage(), volleyError);
    	    }    
    	});        
    	      
    	requestQueue.add(jsonObjectRequest);
    }
	    @SuppressLint("HandlerLeak")
		private Handler mHandler = new Handler() {    
	        @Override
	        public void handleMessage(Message msg) {
	        	switch (msg.what) {    
	            case 1:    
	            	BleManager.getInstance().disconnect(address);
	                closeProgressDialog();
	                Intent intent = new Intent(DevSettingsActivity.this, BindActivity.class);
	                startActivity(intent);
	            	finish();
	                break;    
	            case 2:  
	            	closeProgressDialog();
	                ToastUtil.showToast(getApplicationContext(), "删除失败");
	            	dialog(1);
	                break;    
	            }    
	        }    
	    };   

}
