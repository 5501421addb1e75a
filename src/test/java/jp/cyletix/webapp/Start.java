/*
 * Prints the drawer one line per adapter item. Separators are bracketed. Other items are indented,
 * followed by their event's action when they have an event, or else by an arrow and their URL.
 * Last comes the URL shown by the active menu's WebView.
 */
package jp.cyletix.webapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app from IntroActivity under Robolectric, against the content server
 * stand-in, and prints what the main screen shows. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		App app = new App();
		WindowMain w = app.launchAndLoad();
		System.out.println("タイトル: " + app.title());
		SideMenuAdapter adapter = w.getMenuAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			WindowMain.MenuInfo info = adapter.getItem(i);
			boolean header = adapter.getItemViewType(i) == SideMenuAdapter.TYPE_SEPARATOR;
			System.out.println((header ? "[" + info.menuName + "]" : "  " + info.menuName
					+ (info.event != null ? " (" + WBUtils.getStringByJson(info.event, "action", "") + ")"
					: " -> " + info.menuUrl)));
		}
		System.out.println("表示中: " + w.mMenuInterface.activeMenuInfo().wbWebView.getUrl());
	}
}
