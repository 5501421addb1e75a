/*
 * Checks the side menu's life cycle through the drawer adapter and the default SharedPreferences.
 * On first start, menu main is downloaded and its name and data are stored. A later start shows
 * the stored copy at once. A stored app version below info.xml's discards stored menus. A failing
 * download is requested three times in all. A recycled row drops the previous row's icon and
 * colours. Each test builds its own App, and some set static SideMenuManager.AppInfo fields.
 */
package jp.cyletix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	@Test
	public void firstStartDownloadsSavesAndBuildsTheDrawer() throws Exception {
		App app = new App();
		WindowMain w = app.launchAndLoad();
		SideMenuAdapter adapter = w.getMenuAdapter();

		// Menu main yields six rows with separators at 0 and 3. Row 4 is the bookshelf, which
		// hosts the app's WebView as its first child.
		assertEquals(6, adapter.getCount());
		assertEquals(SideMenuAdapter.TYPE_SEPARATOR, adapter.getItemViewType(0));
		assertEquals(SideMenuAdapter.TYPE_SEPARATOR, adapter.getItemViewType(3));
		WindowMain.MenuInfo news = adapter.getItem(2);
		assertEquals(Color.parseColor("#FFF8E1"), news.background);
		assertEquals(Color.parseColor("#C62828"), news.textColor);
		assertEquals(App.BASE + "/pages/home", adapter.getItem(1).wbWebView.getUrl());
		assertEquals("ホーム", app.title());
		WindowMain.MenuInfo shelf = adapter.getItem(4);
		assertEquals(shelf.menuIndex, w.mMenuInterface.bookshelfIndex);
		assertSame(app.app.getWebView().getView(), shelf.viewGroup.getChildAt(0));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.app);
		assertEquals("main", prefs.getString(SideMenuManager.SIDE_MENU_NAME, ""));
		// SIDE_MENU_DATAS holds one JSON object keyed by menu name.
		assertTrue(new JSONObject(prefs.getString(SideMenuManager.SIDE_MENU_DATAS, "")).has("main"));
	}

	@Test
	public void nextStartShowsTheSavedMenuAtOnce() throws Exception {
		App app = new App();
		app.launchAndLoad();
		App.settle();
		// the saved copy, told apart by a name, and of the server's version so that it stays
		JSONObject saved = app.app.getSideMenuManager().getJsonMenu();
		saved.getJSONArray("menus").getJSONObject(1).put("nm", "保存済みホーム");
		app.app.getSideMenuManager().saveMenu(saved);

		// Rerunning onCreate makes the manager load the stored menu. The name is checked before
		// and after settle, so it must show at once and must not be overwritten when the download
		// ends.
		app.app.onCreate();
		App next = new App();
		WindowMain w = next.launch(new Intent());
		assertEquals("保存済みホーム", w.getMenuAdapter().getItem(1).menuName);
		App.settle();
		assertEquals("保存済みホーム", w.getMenuAdapter().getItem(1).menuName);
	}

	@Test
	public void higherAppVersionDropsSavedMenus() throws Exception {
		App app = new App();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.app);
		prefs.edit().putString(SideMenuManager.SIDE_MENU_NAME, "main")
				.putString(SideMenuManager.SIDE_MENU_DATAS, "{\"main\":{\"version\":3,\"url\":\"x\"}}")
				.putInt(SideMenuManager.PREFERENCE_APP_VERSION, 1).commit();
		app.app.onCreate(); // info.xml's app_version 1, as stored: the saved menu stays
		assertEquals(3, app.app.getSideMenuManager().getVersion());

		// A stored app version of 0 is below info.xml's 1, so onCreate drops every stored menu.
		// The version resets to 0, the URL falls back to AppInfo.appUrl and SIDE_MENU_DATAS is
		// removed.
		prefs.edit().putInt(SideMenuManager.PREFERENCE_APP_VERSION, 0).commit();
		app.app.onCreate();
		SideMenuManager manager = app.app.getSideMenuManager();
		assertEquals(0, manager.getVersion());
		assertEquals(SideMenuManager.AppInfo.appUrl, manager.getCurrentUrl());
		assertFalse(prefs.contains(SideMenuManager.SIDE_MENU_DATAS));
	}

	@Test
	public void failedDownloadIsTriedThreeTimesInAll() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the system choose a free port. Every request is counted and answered with a
		// 500 and no body.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", ex -> {
			hits.incrementAndGet();
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		failing.start();
		try {
			App app = new App();
			SideMenuManager.AppInfo.appUrl = "http://127.0.0.1:" + failing.getAddress().getPort() + "/menu/main";
			app.app.getSideMenuManager().recoverMenu();
			app.launch(new Intent());
			App.idleUntil(() -> hits.get() >= 3);
			// Settling after the third hit gives any further retry time to run, so the exact count
			// below would catch a fourth request.
			App.settle();
			assertEquals(3, hits.get());
		} finally {
			failing.stop(0);
		}
	}

	@Test
	public void recycledRowShowsItsOwnIconAndColour() {
		App app = new App();
		WindowMain w = app.launchAndLoad();
		SideMenuAdapter adapter = w.getMenuAdapter();
		ListView list = new ListView(w);
		// Row 1 is drawn fresh, and its view is then passed as convertView for row 2. Row 2 must
		// clear the inherited ⌂ icon and item_bg colour and put its own background on the whole
		// row.
		View home = adapter.getView(1, null, list);
		assertEquals("⌂", ((TextView) home.findViewById(R.id.icon)).getText().toString());
		assertEquals(Color.parseColor("#A5D6A7"), colour(home.findViewById(R.id.item_bg)));

		View row = adapter.getView(2, home, list);
		TextView icon = (TextView) row.findViewById(R.id.icon);
		assertEquals("", icon.getText().toString());
		assertEquals(Color.parseColor("#C62828"), icon.getCurrentTextColor());
		assertEquals("お知らせ", ((TextView) row.findViewById(R.id.text)).getText().toString());
		assertEquals(Color.TRANSPARENT, colour(row.findViewById(R.id.item_bg)));
		assertEquals(Color.parseColor("#FFF8E1"), colour(row));
	}

	private static int colour(View view) {
		// Throws if the view has no background or one that is not a ColorDrawable.
		return ((ColorDrawable) view.getBackground()).getColor();
	}
}
