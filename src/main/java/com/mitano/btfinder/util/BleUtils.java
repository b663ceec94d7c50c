/*
 * Two static checks on the Bluetooth Low Energy state of the device. Both reject API levels below
 * 18 or a null Context, then need a BluetoothManager system service, the FEATURE_BLUETOOTH_LE
 * system feature and a non-null adapter. isOpenBle further needs the adapter to be enabled.
 */
package com.mitano.btfinder.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class BleUtils {

    /**
     * True when the hardware and OS can do BLE, whether or not Bluetooth is switched on.
     */
    public static boolean isSupportBle(Context context) {
        boolean ret = false;
        // BluetoothManager was added in API level 18, so older systems are reported as unsupported
        // before the service is requested.
        if (Build.VERSION.SDK_INT < 18 || null == context) {
            return ret;
        } else {
            BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return ret;
            } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return ret;
            } else {
                BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
                if (mBluetoothAdapter == null) {
                    return ret;
                }
            }
        }
        // Reached only after every guard above has passed.
        ret = true;
        return ret;
    }

    /**
     * Same guards as isSupportBle, plus the adapter must currently be enabled.
     */
    public static boolean isOpenBle(Context context) {
        boolean ret = false;
        if (Build.VERSION.SDK_INT < 18 || null == context) {
            return ret;
        } else {
            BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return ret;
            } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return ret;
            } else {
                BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
                if (mBluetoothAdapter == null) {
                    return ret;
                } else if (!(mBluetoothManager.getAdapter().isEnabled())) {// 蓝牙是否打开
                    return ret;
                }
            }
        }
        ret = true;
        return ret;
    }
}
