/*
 * Tests the do-not-disturb Wi-Fi flow with a faked scan result that feeds the home, company and
 * other lists. Ticking a network in one list writes it to SharedPreferences, and the other lists
 * then show that network ticked but disabled. WifiDisturbAreaUtil is expected to report false
 * before a network is chosen, true once one is stored while the switch is on, and false again
 * after the switch is turned off. Every screen shares the application's preferences, so the steps
 * in the single test depend on their order.
 */
package com.mitano.btfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.util.SharedPreferencesUtils;
import com.mitano.btfinder.util.WifiDisturbAreaUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Quiet Wi-Fi areas: the switch, the three lists chosen from the scan, and the in-range check. */
@RunWith(RobolectricTestRunner.class)
public class QuietWifiAreasTest {

	static ScanResult network(String ssid) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		// The BSSID ends in the SSID's length, which gives the two networks different addresses: 2
		// for the first and 5 for the quoted one. A length above 9 would add a second digit.
		r.BSSID = "02:00:00:00:00:0" + ssid.length();
		return r;
	}

	static View row(Activity list, int position) {
		ListView lv = list.findViewById(R.id.lv_wifi_list);
		// A new row view is built from the adapter on each call, so after a click the row is
		// fetched again to see the updated tick.
		return lv.getAdapter().getView(position, null, lv);
	}

	static CheckBox tick(View row) {
		return row.findViewById(R.id.cb_checked);
	}

	@Test
	public void tickedNetworkIsStoredShownAndMakesAQuietArea() {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The second SSID is wrapped in quotes; the assertions below show the list and the stored
		// value both drop them.
		shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(network("家里"), network("\"咖啡店\""))));

		DisturbSettingActivity areas = Robolectric.buildActivity(DisturbSettingActivity.class).setup().get();
		// Turning the switch on stores 1.
		areas.findViewById(R.id.cb_not_disturb).performClick();
		assertEquals(1, SharedPreferencesUtils.getIsDisturbArea(app));
		assertEquals("点击添加Wi-Fi", ((TextView) areas.findViewById(R.id.tv_other_wifi_status)).getText().toString());
		int[] rows = {R.id.rl_disturb_home, R.id.rl_disturb_company, R.id.rl_disturb_other};
		Class<?>[] lists = {SelectHomeWifiActivity.class, SelectCompanyWifiActivity.class, SelectOtherWifiActivity.class};
		for (int i = 0; i < rows.length; i++) {
			areas.findViewById(rows[i]).performClick();
			assertEquals(lists[i].getName(), shadowOf(areas).getNextStartedActivity().getComponent().getClassName());
		}
		assertFalse(WifiDisturbAreaUtil.isWifiDisturbArea(app));

		SelectOtherWifiActivity other = Robolectric.buildActivity(SelectOtherWifiActivity.class).setup().get();
		// Row 1 is the quoted network, and it is shown without quotes.
		View cafe = row(other, 1);
		assertEquals("咖啡店", ((TextView) cafe.findViewById(R.id.tv_wifi)).getText().toString());
		cafe.performClick();
		assertEquals("咖啡店", SharedPreferencesUtils.getIsDisturbAreaOtherWifi(app));
		assertTrue(tick(row(other, 1)).isChecked());
		assertFalse(tick(row(other, 0)).isChecked());

		// The network chosen for other areas appears in the home and company lists ticked, with
		// both its row and its checkbox disabled, so it cannot be picked there.
		for (Class<? extends Activity> list : Arrays.asList(SelectHomeWifiActivity.class, SelectCompanyWifiActivity.class)) {
			View taken = row(Robolectric.buildActivity(list).setup().get(), 1);
			assertTrue(tick(taken).isChecked());
			assertFalse(tick(taken).isEnabled());
			assertFalse(taken.isEnabled());
		}

		// A fresh screen reads the stored state back: the switch is on, the other area is set and
		// the home area is still unset.
		areas = Robolectric.buildActivity(DisturbSettingActivity.class).setup().get();
		assertTrue(((CheckBox) areas.findViewById(R.id.cb_not_disturb)).isChecked());
		assertEquals("已设置", ((TextView) areas.findViewById(R.id.tv_other_wifi_status)).getText().toString());
		assertEquals("点击添加Wi-Fi", ((TextView) areas.findViewById(R.id.tv_home_wifi_status)).getText().toString());
		assertTrue(WifiDisturbAreaUtil.isWifiDisturbArea(app));
		// Clicking the switch again turns it off, and that alone makes the check false while the
		// network stays stored.
		areas.findViewById(R.id.cb_not_disturb).performClick();
		assertFalse(WifiDisturbAreaUtil.isWifiDisturbArea(app));

		// unticking takes it off the list again
		SelectOtherWifiActivity again = Robolectric.buildActivity(SelectOtherWifiActivity.class).setup().get();
		// Clicking an already ticked row clears the stored value to an empty string, not null.
		row(again, 1).performClick();
		assertEquals("", SharedPreferencesUtils.getIsDisturbAreaOtherWifi(app));
	}
}
