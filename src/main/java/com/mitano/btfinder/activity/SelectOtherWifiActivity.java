package com.mitano.btfinder.activity;

/**
 * Shows the Wi-Fi scan results as SelectHomeWifiActivity does; a ticked row goes into the "other"
 * quiet-area list (WifiAdapter type 3).
 */
public class SelectOtherWifiActivity extends SelectHomeWifiActivity {

    public SelectOtherWifiActivity() {
        wifiType = 3;
    }
}
