/*
 * Exercises the menu logo and the persistence of login cookies. The logo is fetched after the menu
 * loads and kept as a file in the menu folder, and that file is shown again when a later download
 * fails. Cookies are copied into the user_info preferences and restored on the next launch, unless
 * the autologin cookie is 0.
 */
package jp.cyletix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.CookieManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoAndCookieTest {
	App app = new App();

	@Test
	public void logoIsShownAndKeptAndTheKeptOneShowsWhenTheDownloadFails() throws Exception {
		WindowMain w = app.launchAndLoad();
		App.idleUntil(() -> w.mLogo.getDrawable() != null);
		assertEquals(View.VISIBLE, w.mLogo.getVisibility());
		// The kept logo lies in a subfolder named after the menu.
		assertTrue(new File(app.app.getSideMenuManager().getMenuDir() + "main/logo.png").exists());

		JSONObject menu = app.app.getSideMenuManager().getJsonMenu();
		menu.getJSONObject("theme").put("logo", App.BASE + "/missing.png");
		// Cleared first so that the wait below can only end on a newly set image.
		w.mLogo.setImageDrawable(null);
		w.mLogo.setVisibility(View.INVISIBLE);
		w.mMenuInterface.setMenus(menu);
		// setMenus with a missing logo URL makes the download fail, and the kept file is shown
		// instead.
		App.idleUntil(() -> w.mLogo.getDrawable() != null);
		assertEquals(View.VISIBLE, w.mLogo.getVisibility());
		assertEquals(120, ((BitmapDrawable) w.mLogo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void cookiesAreKeptAndRestoredUnlessAutologinIsOff() {
		WindowMain w = app.launchAndLoad();
		String url = w.getCookieURL();
		CookieManager cm = CookieManager.getInstance();
		// The value is URL-encoded: %40 decodes to '@', and the part before it is stored as the
		// key code and the part after it as the user id.
		cm.setCookie(url, "_user_=key1%40user9");
		cm.setCookie(url, "PHPSESSID=s42");
		w.mMenuInterface.getMenuInfo(0).wbWebView.getWebAppInterface().saveCookie();
		SharedPreferences prefs = app.app.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		assertEquals("key1", prefs.getString("app_keycode", null));
		assertEquals("user9", prefs.getString("app_user_id", null));
		assertEquals("s42", prefs.getString("session_id", null));

		cm.removeAllCookie();
		// A fresh launch restores the saved session cookie after all cookies were removed.
		new App().launch(new Intent());
		assertTrue(cm.getCookie(url).contains("PHPSESSID=s42"));

		cm.setCookie(url, "_autologin_=0");
		w.saveCookie();
		new App().launch(new Intent());
		// With autologin 0 saved, the next launch restores nothing.
		assertNull(cm.getCookie(url));
	}
}
