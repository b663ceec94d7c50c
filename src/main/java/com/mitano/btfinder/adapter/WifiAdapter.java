/*
 * Lists scanned Wi-Fi networks with a checkbox per row and stores checked SSIDs in one of three
 * '#'-separated preference strings, chosen by type 1, 2 or 3 (the home, company and other
 * getters). getView sets each checkbox from those strings, and checking or unchecking a row writes
 * the change back. Checking calls cbCheckFalse, which adds the SSID, and unchecking calls
 * cbCheckTrue, which removes it, so the method names run opposite to the checkbox state.
 */
package com.mitano.btfinder.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.util.LogUtil;
import com.mitano.btfinder.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class WifiAdapter extends BaseAdapter {
    private static final String TAG = WifiAdapter.class.getName();
    LayoutInflater inflater;
    /**
     * Selects which stored list this adapter reads and writes. Any value other than 1, 2 or 3
     * leaves each checkbox at its layout default and makes both handlers do nothing.
     */
    int type;
    Context context;
    /**
     * The click handlers read the SSID from this list by position at click time.
     */
    List<ScanResult> list;

    public WifiAdapter(Context context, List<ScanResult> lists, int type) {
        inflater = LayoutInflater.from(context);
        list = lists;
        this.type = type;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the ScanResult.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void setList(ArrayList<ScanResult> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @SuppressLint({ "ViewHolder", "InflateParams" })
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so the state and
        // listeners of each row are rebuilt from preferences each time.
        View view = inflater.inflate(R.layout.item_wifi_list, null);
        ScanResult wifiConfiguration = list.get(position);
        final RelativeLayout rlDisturbArea = (RelativeLayout) view.findViewById(R.id.rl_disturb_area);
        final TextView textView = (TextView) view.findViewById(R.id.tv_wifi);
        // Quotes are stripped so the name matches the unquoted entries the handlers store.
        final String wifiName = wifiConfiguration.SSID.replace("\"", "");
        textView.setText(wifiName);
        final CheckBox cbChoose = (CheckBox) view.findViewById(R.id.cb_checked);
        final int pos = position;
        // A tap on the row first updates the stored list and then flips the box. Flipping also
        // fires the checked-change listener, which calls the same handler again. That second call
        // is harmless because adding skips an SSID already present, and removing an absent SSID
        // leaves the entries unchanged.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbChoose.isChecked()) {
                    cbCheckTrue(pos);
                    cbChoose.setChecked(false);
                } else {
                    cbCheckFalse(pos);
                    cbChoose.setChecked(true);
                }
            }
        });


        // Each branch gives a row one of three states. If the SSID is in this type's own list, the
        // row is checked and enabled. If it is in either of the other two lists, the row is shown
        // checked but with the area and checkbox disabled. If it is in none, the row is unchecked
        // and enabled.
        if (type == 1) {
            LogUtil.e(TAG, "++++1");
            if (getIsChecked(wifiName, 1)) {
                LogUtil.e(TAG, "++++11");
                cbChoose.setChecked(true);
                rlDisturbArea.setEnabled(true);
                cbChoose.setEnabled(true);
            } else if (getIsChecked(wifiName, 2) || getIsChecked(wifiName, 3)) {
                LogUtil.e(TAG, "++++12");
                cbChoose.setChecked(true);
                rlDisturbArea.setEnabled(false);
                cbChoose.setEnabled(false);
            } else {
                LogUtil.e(TAG, "++++13");
                cbChoose.setChecked(false);
                rlDisturbArea.setEnabled(true);
                cbChoose.setEnabled(true);
            }
        } else if (type == 2) {
            LogUtil.e(TAG, "++++2");
            if (getIsChecked(wifiName, 2)) {
                LogUtil.e(TAG, "++++21");
                cbChoose.setChecked(true);
                rlDisturbArea.setEnabled(true);
                cbChoose.setEnabled(true);
            } else if (getIsChecked(wifiName, 1) || getIsChecked(wifiName, 3)) {
                LogUtil.e(TAG, "++++22");
                cbChoose.setChecked(true);
                rlDisturbArea.setEnabled(false);
                cbChoose.setEnabled(false);
            } else {
                LogUtil.e(TAG, "++++23");
                cbChoose.setChecked(false);
                rlDisturbArea.setEnabled(true);
                cbChoose.setEnabled(true);
            }
        } else if (type == 3) {
            LogUtil.e(TAG, "++++3");
            if (getIsChecked(wifiName, 3)) {
                LogUtil.e(TAG, "++++31");
                cbChoose.setChecked(true);
                rlDisturbArea.setEnabled(true);
                cbChoose.setEnabled(true);
            } else if (getIsChecked(wifiName, 2) || getIsChecked(wifiName, 1)) {
                LogUtil.e(TAG, "++++32");
                cbChoose.setChecked(true);
                rlDisturbArea.setEnabled(false);
                cbChoose.setEnabled(false);
            } else {
                LogUtil.e(TAG, "++++31");
                cbChoose.setChecked(false);
                rlDisturbArea.setEnabled(true);
                cbChoose.setEnabled(true);
            }
        }

        // Attached only after the initial setChecked calls above, so drawing a row never writes to
        // preferences; only later changes do.
        cbChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.e(TAG, "onCheckedChanged");
                if (isChecked) {
                    cbCheckFalse(pos);
                } else {
                    cbCheckTrue(pos);
                }
            }
        });
        return view;
    }

    /**
     * Reports whether name is a whole entry in the '#'-separated list for the given type. An empty
     * stored string or an unknown type yields false. Matching is exact: with "A#AB" stored, the
     * name "A" matches but "B" does not.
     */
    private boolean getIsChecked(String name, int type) {
        LogUtil.i(TAG, "getIsChecked 1");
        if (type == 1) {
            LogUtil.i(TAG, "getIsChecked 11");
            String wl1= SharedPreferencesUtils.getIsDisturbAreaHomeWifi(context);
            if(!"".equals(wl1)){
                String[] wifi1 = wl1.split("#");
                for(int i=0;i<wifi1.length;i++){
                    if(name.equals(wifi1[i])){
                        return true;
                    }
                }
            }
        } else if (type == 2) {
            LogUtil.i(TAG, "getIsChecked 12");
            String wl1= SharedPreferencesUtils.getIsDisturbAreaCommpanyWifi(context);
            if(!"".equals(wl1)){
                String[] wifi1 = wl1.split("#");
                for(int i=0;i<wifi1.length;i++){
                    if(name.equals(wifi1[i])){
                        return true;
                    }
                }
            }
        } else if (type == 3) {
            LogUtil.i(TAG, "getIsChecked 13");
            String wl1= SharedPreferencesUtils.getIsDisturbAreaOtherWifi(context);
            if(!"".equals(wl1)){
                String[] wifi1 = wl1.split("#");
                for(int i=0;i<wifi1.length;i++){
                    if(name.equals(wifi1[i])){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes the SSID at position from this adapter's list by rebuilding the string from every
     * other entry. For example, "A#B#C" with ssid B becomes "A#C", and removing the only entry
     * writes an empty string. An already empty store is left untouched.
     */
    private void cbCheckTrue(int position) {
        LogUtil.e(TAG,"cbCheckTrue 1");
        String ssid = list.get(position).SSID.replace("\"", "");
        if (type == 1) {
            LogUtil.e(TAG,"cbCheckTrue 11 ssid=" + ssid);
            String wl1= SharedPreferencesUtils.getIsDisturbAreaHomeWifi(context);
            if(!"".equals(wl1)) {
                String[] wifi1 = wl1.split("#");
                // This local string shadows the field list; inside this block it holds the kept
                // entries, not scan results.
                String list = "";
                for (int i = 0; i < wifi1.length; i++) {
                    if(ssid.equals(wifi1[i])){

                    }else {
                        // Only the first kept entry is added without a separator, so the result
                        // never starts with '#'.
                        if("".equals(list)){
                            list=list+wifi1[i];
                        }else{
                            list=list+"#"+wifi1[i];
                        }
                    }
                }
                // Written back even if the SSID was absent, in which case the entries are
                // unchanged.
                SharedPreferencesUtils.editIsDisturbAreaHomeWifi(context, list);
            }
        } else if (type == 2) {
            LogUtil.e(TAG,"cbCheckTrue 12  ssid=" + ssid);
            String wl1= SharedPreferencesUtils.getIsDisturbAreaCommpanyWifi(context);
            if(!"".equals(wl1)) {
                LogUtil.e(TAG, "cbCheckTrue 121");
                String[] wifi1 = wl1.split("#");
                String list = "";
                for (int i = 0; i < wifi1.length; i++) {
                    if(ssid.equals(wifi1[i])){

                    }else {
                        if ("".equals(list)) {
                            list = list + wifi1[i];
                        } else {
                            list = list + "#" + wifi1[i];
                        }
                    }
                }
                LogUtil.e(TAG, "cbCheckTrue 122");
                // Same rebuild-and-write as the type 1 branch, against the company string.
                SharedPreferencesUtils.editIsDisturbAreaCommpanyWifi(context, list);
            }
        } else if (type == 3) {
            LogUtil.e(TAG,"cbCheckTrue 13  ssid=" + ssid);
            String wl1= SharedPreferencesUtils.getIsDisturbAreaOtherWifi(context);
            if(!"".equals(wl1)){
                String[] wifi1 = wl1.split("#");
                String list = "";
                for(int i=0;i<wifi1.length;i++){
                    if(ssid.equals(wifi1[i])){

                    }else{
                        if("".equals(list)){
                            list=list+wifi1[i];
                        }else{
                            list=list+"#"+wifi1[i];
                        }
                    }
                }
                // Same rebuild-and-write, against the other string.
                SharedPreferencesUtils.editIsDisturbAreaOtherWifi(context, list);
            }
        }
    }

    /**
     * Appends the SSID to this adapter's stored list. If it is already an entry, the method
     * returns without writing. For example, "A" with ssid B becomes "A#B", and an empty store
     * becomes just "B".
     */
    private void cbCheckFalse(int position) {
        LogUtil.e(TAG,"cbCheckFalse 1");
        String ssid = list.get(position).SSID.replace("\"", "");
        if (type == 1) {
            LogUtil.e(TAG,"cbCheckFalse 11 ssid=" + ssid);
            String wl1= SharedPreferencesUtils.getIsDisturbAreaHomeWifi(context);
            if(!"".equals(wl1)){
                String[] wifi1 = wl1.split("#");
                for(int i=0;i<wifi1.length;i++){
                    if(ssid.equals(wifi1[i])){
                        return;
                    }
                }
            }
            LogUtil.e(TAG,"cbCheckFalse 12");
            // The '#' goes only between entries, so an empty store gets the bare SSID.
            if("".equals(wl1)){
                wl1=wl1+ssid;
            }else{
                wl1=wl1+"#"+ssid;
            }
            LogUtil.e(TAG,"cbCheckFalse 13 wl1=" + wl1);
            SharedPreferencesUtils.editIsDisturbAreaHomeWifi(context, wl1);
        } else if (type == 2) {
            LogUtil.e(TAG,"cbCheckFalse 12 ssid=" + ssid);
            String wl1= SharedPreferencesUtils.getIsDisturbAreaCommpanyWifi(context);
            if(!"".equals(wl1)){
                String[] wifi1 = wl1.split("#");
                for(int i=0;i<wifi1.length;i++){
                    if(ssid.equals(wifi1[i])){
                        return;
                    }
                }
            }
            if("".equals(wl1)){
                wl1=wl1+ssid;
            }else{
                wl1=wl1+"#"+ssid;
            }
            // Same append rule as the type 1 branch, against the company string.
            SharedPreferencesUtils.editIsDisturbAreaCommpanyWifi(context, wl1);
        } else if (type == 3) {
            LogUtil.e(TAG,"cbCheckFalse 13 ssid=" + ssid);
            String wl1= SharedPreferencesUtils.getIsDisturbAreaOtherWifi(context);
            if(!"".equals(wl1)){
                String[] wifi1 = wl1.split("#");
                for(int i=0;i<wifi1.length;i++){
                    if(ssid.equals(wifi1[i])){
                        return;
                    }
                }
            }
            if("".equals(wl1)){
                wl1=wl1+ssid;
            }else{
                wl1=wl1+"#"+ssid;
            }
            // Same append rule, against the other string.
            SharedPreferencesUtils.editIsDisturbAreaOtherWifi(context, wl1);
        }
    }

}
