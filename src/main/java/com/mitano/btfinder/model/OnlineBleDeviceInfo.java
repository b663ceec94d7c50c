/*
 * Holds one BLE device's address and its BluetoothGatt handle, plus a list of ServiceType entries
 * for that device. The list starts empty and is filled either one entry at a time or replaced all
 * at once.
 */
package com.mitano.btfinder.model;

import android.bluetooth.BluetoothGatt;

import java.util.ArrayList;
import java.util.List;

public class OnlineBleDeviceInfo {
    private String address;
    private BluetoothGatt bleGatt;
    private List<ServiceType> bleServices;


    public OnlineBleDeviceInfo(final String address, final BluetoothGatt bluetoothGatt) {
        this.address = address;
        this.bleGatt = bluetoothGatt;

        bleServices = new ArrayList<>();
    }


    public String getAddress() {
        return address;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bleGatt;
    }


    public void addService(final ServiceType bleService) {
        bleServices.add(bleService);
    }


    /**
     * Replaces rather than appends: the current list is cleared before copying, so repeated calls
     * leave only the last list's entries.
     */
    public void addServiceAll(final List<ServiceType> list) {
        bleServices.clear();
        bleServices.addAll(list);
    }

    /**
     * Returns the internal list itself, so changes made by callers show up in this object.
     */
    public List<ServiceType> getBluetoothGattServices() {
        return bleServices;
    }


}
