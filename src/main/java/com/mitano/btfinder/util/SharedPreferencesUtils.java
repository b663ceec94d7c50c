/*
 * Reads and writes the app's saved settings through two private SharedPreferences files. The
 * PREFERENCE_NAME file holds login fields, distance, do-not-disturb, sleep, upload and device
 * flags. The PREFERENCE_NAME1 file holds the Wi-Fi area lists, the per-SSID area codes and the
 * device mode. Every setter opens its file by name, puts one value and calls commit(). Every
 * getter opens the same file and returns a fixed default when the key is absent. The class keeps
 * no state of its own, so calls need no order beyond a key being written before it can be read
 * back.
 */
package com.mitano.btfinder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Holds only static members, and each method reaches storage through the Context it is handed, so
 * any component with a Context can use it.
 */
public class SharedPreferencesUtils {

    /**
     * Main file name. A value written under a key in this file is not visible when the same key is
     * read from the PREFERENCE_NAME1 file.
     */
    public static final String PREFERENCE_NAME = "blefind";
    /**
     * Within this class, only the Wi-Fi area methods and the device-mode pair at the end use this
     * file. Their keys therefore cannot collide with keys in the main file.
     */
    public static final String PREFERENCE_NAME1 = "wifi_area";

    /**
     * Stored as an int by editDistance. getDistance returns 0 until the first write.
     */
    public static final String PREFERENCE_KEY_DISTANCE = "key_distance";
    /**
     * Stored as a boolean, unlike most of the later do-not-disturb fields, which are ints.
     * getDisturb returns false when it is unset.
     */
    public static final String PREFERENCE_KEY_DISTURB = "key_disturb";
    /**
     * Written by editLastBleDeviceAddress. It reads back as an empty string, not null, before any
     * device is saved.
     */
    public static final String PREFERENCE_KEY_LAST_DEVICE_MAC = "key_last_device_mac";
    /**
     * An int in the main file with a default of 1. It is a separate entry from the "device_mode"
     * int that editDeviceMode keeps in the Wi-Fi area file.
     */
    public static final String PREFERENCE_KEY_MODE = "key_mode";
    /**
     * Read with an empty-string default, whereas the user-name getter returns null when its key is
     * absent.
     */
    public static final String PREFERENCE_KEY_EXIT_USERNAME = "key_exit_username";

    //服务器地址
    public static final String PREFERENCE_SERVER_IP_ADDRESS = "key_server_ip_address";
    //服务器用户名
    public static final String PREFERENCE_SERVER_USERNAME = "key_server_username";
    //服务器密码
    public static final String PREFERENCE_SERVER_PASSWORD = "key_server_password";
    //服务器端口
    public static final String PREFERENCE_SERVER_PORT = "key_server_port";
    //服务器目录路径
    public static final String PREFERENCE_SERVER_PATH = "key_server_path";
    //数据库地址
    public static final String PREFERENCE_DATABASE_IP_ADDRESS = "key_database_ip_address";
    //数据库端口
    public static final String PREFERENCE_DATABASE_PORT = "key_database_port";
    //用户名
    public static final String PREFERENCE_DATABASE_USERNAME = "key_database_username";
    //密码
    public static final String PREFERENCE_DATABASE_PASSWORD = "key_database_password";

    /**
     * Within this class, only the generic key-based methods reach this key, with the constant
     * passed as the key argument.
     */
    public static final String PREFERENCE_DATABASE_ISLOGIN = "key_database_islogin";
    /**
     * Written by editSign. getSign returns null when it is unset.
     */
    public static final String PREFERENCE_DATABASE_SIGN = "key_database_sign";
    /**
     * Written by editReTime as a string. getReTime returns null when it is unset, so callers must
     * check before using the value.
     */
    public static final String PREFERENCE_DATABASE_RETIME = "key_database_retime";
    /**
     * Holds the same key string as PREFERENCE_DATABASE_USERNAME, so both constants address one
     * stored entry. editUserName and getUserName go through the other constant.
     */
    public static final String PREFERENCE_DATABASE_NAME = "key_database_username";
    /**
     * A separate entry from the user-name key. editUName writes here, and getUName returns null
     * when the key is unset.
     */
    public static final String PREFERENCE_DATABASE_UNAME = "key_database_uname";
    /**
     * getIco returns an empty string rather than null when this key has never been written.
     */
    public static final String PREFERENCE_DATABASE_ICO = "key_database_ico";
    public static final String PREFERENCE_DATABASE_GENDER = "key_database_gender";

    //接口地址
    public static final String PREFERENCE_INTERFACE_IP_ADDRESS = "key_interface_ip_address";
    //接口端口
    public static final String PREFERENCE_INTERFACE_PORT = "key_interface_port";
    //医院名称
    public static final String PREFERENCE_THE_HOSPITAL_NAME = "key_the_hospital_name";

    /**
     * Like the sign-in fields above without typed accessors, this key is only reachable here
     * through editStringValue and getStringValue.
     */
    public static final String PREFERENCE_DIAGNOSISH_HOSPITAL = "key_diagnosish_hospital";
    //医院代码
    public static final String PREFERENCE_HOSPITAL_NUMBER = "key_hospital_number";
    //上传的类型FTP、局域网
    public static final String PREFERENCE_UPLOAD_TYPE = "key_upload_type";
    //局域网文件存储地址
    public static final String PREFERENCE_LAN_PATH = "key_lan_path";
    //局域网服务器地址
    public static final String PREFERENCE_LAN_IP = "key_lan_ip";
    //局域网服务器用户名
    public static final String PREFERENCE_LAN_USER = "key_lan_user";
    //局域网服务器密码
    public static final String PREFERENCE_LAN_PASSWORD = "key_lan_password";

    /**
     * Within this class, this key has no typed accessor. It can be reached only through the
     * generic int or string methods.
     */
    public static final String PREFERENCE_RECORD_BOX_NUMBER = "key_record_box_number";

    /**
     * Codes stored under PREFERENCE_UPLOAD_TYPE. getUploadType defaults to 1, so a device that
     * never saved a choice reads UPLOAD_TYPE_FTP.
     */
    public static final int UPLOAD_TYPE_FTP = 1; //使用FTP上传
    /**
     * editUploadType stores any int it is given, so values other than these two codes are saved
     * unchanged.
     */
    public static final int UPLOAD_TYPE_LAN = 2; //使用局域网上传

    //管理员密码
    public static final String PREFERENCE_ADMIN_PASSWORD = "key_admin_password";


    /**
     * Passing null through putString removes the entry, after which getUserName returns its null
     * default again.
     */
    public static void editUserName(Context context, String value) {
        // The platform caches SharedPreferences by name within the process, so repeated opens in
        // these methods share one object and see each other's committed writes.
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(PREFERENCE_DATABASE_USERNAME, value);
        // commit() writes to disk synchronously and returns a success flag, which is ignored here.
        // The calling thread waits for the write to finish.
        editor.commit();
    }

    /**
     * Stores the given string under PREFERENCE_DATABASE_PASSWORD exactly as passed. A null value
     * removes the entry.
     */
    public static void editUserPassWord(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(PREFERENCE_DATABASE_PASSWORD, value);
        editor.commit();
    }

    public static void editSign(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(PREFERENCE_DATABASE_SIGN, value);
        editor.commit();
    }

    /**
     * The string is saved with no format check. Any parsing is left to callers of getReTime.
     */
    public static void editReTime(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(PREFERENCE_DATABASE_RETIME, value);
        editor.commit();
    }

    public static void editIco(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(PREFERENCE_DATABASE_ICO, value);
        editor.commit();
    }

    public static void editUName(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(PREFERENCE_DATABASE_UNAME, value);
        editor.commit();
    }

    public static void editGender(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(PREFERENCE_DATABASE_GENDER, value);
        editor.commit();
    }

    /**
     * Once this is written, getAdminPassword returns the stored value instead of its built-in
     * fallback string.
     */
    public static void editAdminPassword(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(PREFERENCE_ADMIN_PASSWORD, value);
        editor.commit();
    }

    /**
     * No range check is made, so zero and negative values are stored as given.
     */
    public static void editDistance(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt(PREFERENCE_KEY_DISTANCE, value);
        editor.commit();
    }

    /**
     * A boolean flag, separate from the int-based device do-not-disturb flag and the disturb-area
     * switch further down.
     */
    public static void editDisturb(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(PREFERENCE_KEY_DISTURB, value);
        editor.commit();
    }

    /**
     * getExitUserName reads this back with an empty-string default.
     */
    public static void editExitUserName(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(PREFERENCE_KEY_EXIT_USERNAME, value);
        editor.commit();
    }

    /**
     * Writes an int under any key in the main file, so it can overwrite entries owned by typed
     * setters. For example, editIntValue(ctx, PREFERENCE_UPLOAD_TYPE, 2) makes getUploadType
     * return 2. Writing an int over a key that held a string changes the stored type, and that
     * key's string getter then throws ClassCastException.
     */
    public static void editIntValue(Context context, String key, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Saves whatever address string it is given. A null value removes the entry, and the getter
     * then returns an empty string.
     */
    public static void editLastBleDeviceAddress(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(PREFERENCE_KEY_LAST_DEVICE_MAC, value);
        editor.commit();
    }

    /**
     * Writes to the main file only. It does not affect getDeviceMode, which reads the Wi-Fi area
     * file.
     */
    public static void editMode(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt(PREFERENCE_KEY_MODE, value);
        editor.commit();
    }

    /**
     * Generic string writer for the main file. Reading the same key afterward through an int
     * getter throws ClassCastException.
     */
    public static void editStringValue(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Stores the code with no check against UPLOAD_TYPE_FTP or UPLOAD_TYPE_LAN.
     */
    public static void editUploadType(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt(PREFERENCE_UPLOAD_TYPE, value);
        editor.commit();
    }

    /**
     * Returns null, not an empty string, when no user name has been saved.
     */
    public static String getUserName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(PREFERENCE_DATABASE_USERNAME, null);
    }

    /**
     * Returns null when no password has been stored, so callers must handle null before comparing.
     */
    public static String getUserPassWord(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(PREFERENCE_DATABASE_PASSWORD, null);
    }

    /**
     * Returns null when the key is unset, like the other sign-in string getters except getIco.
     */
    public static String getSign(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(PREFERENCE_DATABASE_SIGN, null);
    }

    public static String getReTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(PREFERENCE_DATABASE_RETIME, null);
    }

    public static String getIco(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(PREFERENCE_DATABASE_ICO, "");
    }

    /**
     * Returns null when unset, while getExitUserName and getIco fall back to an empty string.
     */
    public static String getUName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(PREFERENCE_DATABASE_UNAME, null);
    }

    public static String getGender(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(PREFERENCE_DATABASE_GENDER, null);
    }

    /**
     * Falls back to a fixed built-in string until editAdminPassword stores one, so this getter
     * never returns null on a fresh install.
     */
    public static String getAdminPassword(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(PREFERENCE_ADMIN_PASSWORD, "admin");
    }

    /**
     * Returns 0 before editDistance has run.
     */
    public static int getDistance(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getInt(PREFERENCE_KEY_DISTANCE, 0);
    }

    public static boolean getDisturb(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(PREFERENCE_KEY_DISTURB, false);
    }

    /**
     * An empty string signals that nothing has been saved.
     */
    public static String getExitUserName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(PREFERENCE_KEY_EXIT_USERNAME, "");
    }

    /**
     * Every missing key reads as 1, not 0, so callers cannot tell an unset key from a stored 1.
     */
    public static int getIntValue(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getInt(key, 1);
    }

    /**
     * An empty string means no device address has been saved yet.
     */
    public static String getLastBleDeviceAddress(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(PREFERENCE_KEY_LAST_DEVICE_MAC, "");
    }

    /**
     * Defaults to 1, independent of the Wi-Fi-file device mode, which defaults to 0.
     */
    public static int getMode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getInt(PREFERENCE_KEY_MODE, 1);
    }

    /**
     * Returns an empty string for a missing key, including one removed by writing null.
     */
    public static String getStringValue(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public static int getUploadType(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // The default of 1 equals UPLOAD_TYPE_FTP, so FTP is the effective choice until another
        // code is stored.
        return sp.getInt(PREFERENCE_UPLOAD_TYPE, 1);

    }


    /**
     * The key here is an inline literal rather than a constant, so it must match the literal in
     * getDisturbTime character for character.
     */
    public static void editDisturbTime(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt("disturb_time", value);
        editor.commit();
    }

    public static int getDisturbTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no duration has been stored.
        return sp.getInt("disturb_time", 0);
    }

    public static void editDisturbStartTime(Context context, long value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Stored with putLong, so the full long range is kept. getDisturbStartTime returns 0 when
        // the key is unset.
        editor.putLong("disturb_start_time", value);
        editor.commit();
    }

    public static long getDisturbStartTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getLong("disturb_start_time", 0);
    }

    public static void editDeviceNotDisturb(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // An int flag under its own literal key, separate from the boolean PREFERENCE_KEY_DISTURB
        // entry.
        editor.putInt("device_not_disturb", value);
        editor.commit();
    }

    public static int getDeviceNotDisturb(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Defaults to 1, so an unset flag reads as 1 rather than 0.
        return sp.getInt("device_not_disturb", 1);
    }

    /**
     * 设置设备旧版本标记
     *
     * @param context
     * @param value
     */
    public static void editDeviceVision(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // The literal key "device_old_version" must match the one in getDeviceVision.
        editor.putInt("device_old_version", value);
        editor.commit();
    }

    /**
     * 获取设备旧版本标记，默认是1
     *
     * @param context
     * @return
     */
    public static int getDeviceVision(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getInt("device_old_version", 1);
    }

    /**
     * 编辑蓝牙断开的提示方式
     *
     * @param context
     * @param value
     */
    public static void editPhoneReconnectTip(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Any int is stored. The getter returns 0 before the first write.
        editor.putInt("phone_tip_reconnect", value);
        editor.commit();
    }

    public static int getPhoneReconnectTip(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getInt("phone_tip_reconnect", 0);
    }

    /**
     * 编辑提示时长
     *
     * @param context
     * @param value
     */
    public static void editPhoneTipDuration(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Stored without a range check.
        editor.putInt("phone_tip_duration", value);
        editor.commit();
    }

    public static int getPhoneTipDuration(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Defaults to 5 * 1000 = 5000 when no duration has been saved.
        return sp.getInt("phone_tip_duration", 5 * 1000);
    }

    /**
     * 温度
     */
    public static void editTempSuddenly(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Any int is stored under the literal key "temp_suddenly".
        editor.putInt("temp_suddenly", value);
        editor.commit();
    }

    public static int getTempSuddenly(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns 0 until editTempSuddenly has been called.
        return sp.getInt("temp_suddenly", 0);
    }

    /**
     * 保存休眠开关的状态，默认是关的状态
     *
     * @param context
     * @param value
     */
    public static void editSleep(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt("device_sleep", value);
        editor.commit();
    }

    public static int getSleep(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // 0 is returned until editSleep first runs.
        return sp.getInt("device_sleep", 0);
    }

    /**
     * 编辑唤醒开关的状态
     *
     * @param context
     * @param value
     */
    public static void editAwakenSleep(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt("device_awaken_sleep", value);
        editor.commit();
    }

    public static int getAwakenSleep(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns 0 when the switch state has never been saved.
        return sp.getInt("device_awaken_sleep", 0);
    }

    /**
     * 休眠的开始和结束的时间
     *
     * @param context
     * @param value
     */
    public static void editSleepStartTime(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // The time string is stored as given, with no format check. getSleepStartTime returns it
        // unchanged.
        editor.putString("device_sleep_start_time", value);
        editor.commit();
    }

    public static String getSleepStartTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // An empty string means no start time has been set.
        return sp.getString("device_sleep_start_time", "");
    }

    public static void editSleepEndTime(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("device_sleep_end_time", value);
        editor.commit();
    }

    public static String getSleepEndTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // An empty string means no end time has been set.
        return sp.getString("device_sleep_end_time", "");
    }

    /**
     * 休眠的星期
     *
     * @param context
     * @param value
     */
    public static void editSleepWeek(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Stored as one string. Any splitting into days is left to the caller.
        editor.putString("device_sleep_week", value);
        editor.commit();
    }

    public static String getSleepWeek(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString("device_sleep_week", "");
    }

    /**
     * 免打扰区域
     *
     * @param context
     * @param value
     */
    public static void editIsDisturbArea(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // A non-zero value here turns on the SSID check in WifiDisturbAreaUtil.isWifiDisturbArea.
        // The default of 0 makes that check return false without reading any list.
        editor.putInt("is_disturb_area", value);
        editor.commit();
    }

    public static int getIsDisturbArea(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getInt("is_disturb_area", 0);
    }

    //默认是0，1是家庭，2是公司，3是其他地方
    public static void editDisturbAreaWifi(Context context, String wifi, int value) {
        // Uses the SSID itself as the key in the Wi-Fi area file, so each network gets its own int
        // entry. An SSID equal to a list key such as "home_wifi_list" would share that entry.
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME1, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt(wifi, value);
        editor.commit();
    }

    public static int getDisturbAreaWifi(Context context, String wifi) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME1, Context.MODE_PRIVATE);
        // Returns 0 for any SSID that was never assigned an area.
        return sp.getInt(wifi, 0);
    }

    //用"#"隔开
    public static void editIsDisturbAreaHomeWifi(Context context, String value) {
        // Replaces the whole home list on each call. WifiDisturbAreaUtil splits it on "#" and
        // compares each piece exactly with scanned SSIDs.
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME1, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("home_wifi_list", value);
        editor.commit();
    }

    public static String getIsDisturbAreaHomeWifi(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME1, Context.MODE_PRIVATE);
        // An empty string means no home networks are listed, and the Wi-Fi check then skips this
        // list.
        return sp.getString("home_wifi_list", "");
    }

    public static void editIsDisturbAreaCommpanyWifi(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME1, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Replaces the whole company list, in the same "#"-separated form that WifiDisturbAreaUtil
        // splits.
        editor.putString("commpany_wifi_list", value);
        editor.commit();
    }

    public static String getIsDisturbAreaCommpanyWifi(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME1, Context.MODE_PRIVATE);
        return sp.getString("commpany_wifi_list", "");
    }

    public static void editIsDisturbAreaOtherWifi(Context context, String value) {
        // Replaces the whole list for other places. It is matched the same way as the home and
        // company lists.
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME1, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("other_wifi_list", value);
        editor.commit();
    }

    public static String getIsDisturbAreaOtherWifi(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME1, Context.MODE_PRIVATE);
        return sp.getString("other_wifi_list", "");
    }

    public static void editDeviceMode(Context context, int value) {
        // Lives in the Wi-Fi area file, so it is separate from the PREFERENCE_KEY_MODE value used
        // by editMode and getMode.
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME1, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt("device_mode", value);
        editor.commit();
    }

    public static int getDeviceMode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME1, Context.MODE_PRIVATE);
        // Returns 0 when unset, unlike getMode, which returns 1.
        return sp.getInt("device_mode", 0);
    }

}
