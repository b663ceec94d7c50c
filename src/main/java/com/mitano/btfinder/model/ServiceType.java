/*
 * Pairs one BluetoothGattService with a caller-built list of its characteristics. The list starts
 * empty and grows only through addCharacteristics, in call order, keeping duplicates.
 */
package com.mitano.btfinder.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

public class ServiceType {

    private BluetoothGattService mService;

    private List<BluetoothGattCharacteristic> mCharacteristics;


    public ServiceType(BluetoothGattService bluetoothGattService) {
        mService = bluetoothGattService;
        mCharacteristics = new ArrayList<>();
    }


    /**
     * Returns the internal list, not a copy, so edits by callers change this object.
     */
    public List<BluetoothGattCharacteristic> getCharacteristics() {
        return mCharacteristics;
    }


    public BluetoothGattService getService() {
        return mService;
    }


    public void addCharacteristics(final BluetoothGattCharacteristic characteristic) {
        mCharacteristics.add(characteristic);
    }

}
