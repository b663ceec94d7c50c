/*
 * Drives the About, More, user-info, shop and terms screens through Robolectric by clicking rows
 * and checking what each click starts, what each screen shows and which toasts appear. Most tests
 * rest on two helpers: text reads a TextView, and open clicks a view, asserts which activity it
 * started and returns that intent, so the target screen can be built from it. The More test writes
 * the user's name, gender and icon to SharedPreferences before it builds any screen, because the
 * screens read those values during setup.
 */
package com.mitano.btfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lantetix.dfu.DfuActivity;
import com.mitano.btfinder.R;
import com.mitano.btfinder.activity.about.FeedbackActivity;
import com.mitano.btfinder.activity.about.UseClausesActivity;
import com.mitano.btfinder.activity.about.WebViewActivity;
import com.mitano.btfinder.util.BitmapUtils;
import com.mitano.btfinder.util.DESUtils;
import com.mitano.btfinder.util.SharedPreferencesUtils;
import com.oblafen.upgrade.Upgraded;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** About, more, user info and the pages nothing in the app starts (shop, terms). */
@RunWith(RobolectricTestRunner.class)
public class AboutMoreTest {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each open call consumes one click's
	 * intent. If the click started nothing, next is null and the assertion line throws a
	 * NullPointerException.
	 */
	static Intent open(Activity from, int id, Class<?> screen) {
		from.findViewById(id).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void aboutShowsVersionPagesUpdateCheckFeedbackAndFirmware() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("当前版本:1.1", text(about, R.id.tv_new_version));
		// Each pair holds the expected toolbar title and asset URL, in the same order as the rows
		// array, so index i of each array belongs to the same row.
		String[][] pages = {{"隐私协议", "file:///android_asset/privacypolicy.html"}, {"使用条款", "file:///android_asset/useagreement.html"}};
		int[] rows = {R.id.rl_privacy_agreement, R.id.rl_use_clause};
		for (int i = 0; i < rows.length; i++) {
			Intent page = open(about, rows[i], WebViewActivity.class);
			// The page is built from the intent About started, so its title and loaded URL show
			// what that intent asked for.
			WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
			assertEquals(pages[i][0], text(web, R.id.toolbar_title));
			assertEquals(pages[i][1], shadowOf((WebView) web.findViewById(R.id.wv_content)).getLastLoadedUrl());
		}
		// The update row answers with a toast instead of a new screen, so the check goes through
		// ShadowToast.
		about.findViewById(R.id.rl_update).performClick();
		assertEquals("当前版本为最新版本", ShadowToast.getTextOfLatestToast());
		// Setting up the feedback screen from its intent must not throw; nothing else about that
		// screen is asserted.
		Robolectric.buildActivity(FeedbackActivity.class, open(about, R.id.rl_feedback, FeedbackActivity.class)).setup();
		open(about, R.id.rl_fw_update, DfuActivity.class);
	}

	@Test
	public void moreShowsUserAndOpensItsScreens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The stored user name is encrypted, but the screens are expected to show it decrypted and
		// masked: the first three and last four digits stay and the middle four become asterisks.
		SharedPreferencesUtils.editUserName(app, DESUtils.encrypt("13812345678"));
		// An empty nickname makes More show the masked phone number; once a nickname is set, the
		// nickname is shown instead.
		SharedPreferencesUtils.editUName(app, "");
		SharedPreferencesUtils.editGender(app, "男");
		// A 9-pixel-wide bitmap is saved as a string. Checking the shown width against 9 proves
		// the screens decode the stored icon and do not fall back to a default image.
		Bitmap icon = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
		SharedPreferencesUtils.editIco(app, BitmapUtils.convertIconToString(icon));

		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals("138****5678", text(more, R.id.tv_more_name));
		assertEquals(9, ((BitmapDrawable) ((ImageView) more.findViewById(R.id.riv_more_icon)).getDrawable()).getBitmap().getWidth());
		open(more, R.id.rl_more_add, ScanActivity.class);
		open(more, R.id.rl_disturb_setting, DisturbSettingActivity.class);
		open(more, R.id.rl_about_setting, AboutActivity.class);
		Intent info = open(more, R.id.riv_more_icon, UseInfoActivity.class);

		// The nickname is changed after More was built, so only screens built later see it. The
		// last line builds More again to confirm the nickname now replaces the phone number.
		SharedPreferencesUtils.editUName(app, "小明");
		UseInfoActivity user = Robolectric.buildActivity(UseInfoActivity.class, info).setup().get();
		assertEquals("小明", text(user, R.id.tv_user_name));
		assertEquals("男", text(user, R.id.tv_user_gender));
		assertEquals("138****5678", text(user, R.id.tv_user_phone));
		assertEquals(9, ((BitmapDrawable) ((ImageView) user.findViewById(R.id.civ_user_icon)).getDrawable()).getBitmap().getWidth());
		assertEquals("小明", text(Robolectric.buildActivity(MoreActivity.class).setup().get(), R.id.tv_more_name));
	}

	@Test
	public void shopAndTermsPagesOpen() {
		assertEquals("官方商店", text(Robolectric.buildActivity(BuyActivity.class).setup().get(), R.id.toolbar_title));
		assertEquals("使用条款", text(Robolectric.buildActivity(UseClausesActivity.class).setup().get(), R.id.toolbar_title));
		Upgraded upgraded = Robolectric.buildActivity(Upgraded.class).setup().get();
		// A PopupMenu supplies a Menu object without needing an action bar; a true result means
		// the screen asks for its menu to be shown.
		assertTrue(upgraded.onCreateOptionsMenu(new PopupMenu(upgraded, upgraded.getWindow().getDecorView()).getMenu()));
	}
}
