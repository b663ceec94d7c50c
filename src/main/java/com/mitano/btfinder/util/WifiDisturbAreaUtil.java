/*
 * Decides whether the phone is in a do-not-disturb place by matching nearby Wi-Fi networks against
 * SSID lists saved through SharedPreferencesUtils. isWifiDisturbArea first checks the area switch.
 * It then passes each scanned SSID to getContainWifi, which reads the home, company or other list,
 * splits it on "#" and compares whole names.
 */
package com.mitano.btfinder.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiDisturbAreaUtil {

    public static boolean isWifiDisturbArea(Context context) {
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // 扫描前确保WiFi已打开
        if (!mWifiManager.isWifiEnabled()) {
            // Enabling Wi-Fi does not start a scan. getScanResults returns the latest cached
            // results, which can be empty right after enabling, and then the method returns false.
            mWifiManager.setWifiEnabled(true);
        }
        List<ScanResult> mWifiConfiguration = mWifiManager.getScanResults();
        boolean isEnterService = false;
        // With the switch at 0, its default, the lists are never read and the result stays false.
        if (SharedPreferencesUtils.getIsDisturbArea(context) != 0) {
            for (int i = 0; i < mWifiConfiguration.size(); i++) {
                ScanResult mWifi = mWifiConfiguration.get(i);
                // Quotes are stripped so that a quoted SSID matches the bare names in the lists.
                // The first network found in any of the three lists ends the loop with true.
                if (getContainWifi(context, mWifi.SSID.replace("\"", ""), 1)) {
                    isEnterService = true;
                    break;
                }
                if (getContainWifi(context, mWifi.SSID.replace("\"", ""), 2)) {
                    isEnterService = true;
                    break;
                }
                if (getContainWifi(context, mWifi.SSID.replace("\"", ""), 3)) {
                    isEnterService = true;
                    break;
                }
            }
        }
        return isEnterService;
    }

    private static boolean getContainWifi(Context context, String ssid, int index) {
        if (index == 1) {
            String wifi = SharedPreferencesUtils.getIsDisturbAreaHomeWifi(context);
            if (!"".equals(wifi)) {
                // For example, the list "Home#Home5G" splits into two names, so the SSID "Home5G"
                // matches. Matching is exact and case-sensitive, and an SSID that itself contains
                // "#" can never match.
                String wifis[] = wifi.split("#");
                for (int i = 0; i < wifis.length; i++) {
                    if (ssid.equals(wifis[i])) {
                        return true;
                    }
                }
            }
        } else if (index == 2) {
            String wifi = SharedPreferencesUtils.getIsDisturbAreaCommpanyWifi(context);
            if (!"".equals(wifi)) {
                String wifis[] = wifi.split("#");
                for (int i = 0; i < wifis.length; i++) {
                    if (ssid.equals(wifis[i])) {
                        return true;
                    }
                }
            }
        } else if (index == 3) {
            String wifi = SharedPreferencesUtils.getIsDisturbAreaOtherWifi(context);
            if (!"".equals(wifi)) {
                String wifis[] = wifi.split("#");
                for (int i = 0; i < wifis.length; i++) {
                    if (ssid.equals(wifis[i])) {
                        return true;
                    }
                }
            }
        }
        // Also reached for an index other than 1, 2 or 3, and whenever the chosen list is empty.
        return false;
    }
}
