/*
 * Exercises the side-menu drawer of WindowMain: tapping list entries, switching to another menu
 * from an entry, logout with its confirmation, and the lock that applies while books are being
 * deleted. Taps go through ListView.performItemClick with a row built by the menu adapter, the
 * same listener path a touch takes. Const.isDeletingBooks is static and would carry over between
 * tests, so it is reset after each one.
 */
package jp.cyletix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListView;

import net.simonvt.menudrawer.MenuDrawer;

import jp.cyletix.common.Const;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
	App app = new App();

	static void tap(WindowMain w, int position) {
		ListView list = (ListView) w.findViewById(R.id.listView);
		// getView builds a fresh row because no convert view is passed, and the id argument is
		// simply the position.
		list.performItemClick(w.getMenuAdapter().getView(position, null, list), position, position);
	}

	@After
	public void notDeleting() {
		Const.isDeletingBooks = false;
	}

	@Test
	public void tapShowsThePageAndTitle() {
		WindowMain w = app.launchAndLoad();
		tap(w, 2);
		App.settle();
		WindowMain.MenuInfo news = w.mMenuInterface.activeMenuInfo();
		assertEquals("お知らせ", news.menuName);
		assertEquals("お知らせ", app.title());
		assertEquals(View.VISIBLE, news.viewGroup.getVisibility());
		assertEquals(View.GONE, w.mMenuInterface.getMenuInfo(0).viewGroup.getVisibility());
		assertEquals(App.BASE + "/pages/news", news.wbWebView.getUrl());
	}

	@Test
	public void eventItemChangesToTheOtherMenuAndLogoutAsksFirst() {
		WindowMain w = app.launchAndLoad();
		// Pointing entry 5 at the member menu makes the tap exchange menus. The reload is
		// asynchronous, so the wait checks both the menu name and the entry count.
		w.getMenuAdapter().getItem(5).menuUrl = App.BASE + "/menu/member"; // an event item's own address
		tap(w, 5);
		App.idleUntil(() -> "member".equals(app.app.getSideMenuManager().getMenuName())
				&& w.getMenuAdapter().getCount() == 4);
		assertEquals("マイページ", app.title());

		String cookieUrl = w.getCookieURL();
		CookieManager.getInstance().setCookie(cookieUrl, "_cookie_appuser_info_=abc");
		CookieManager.getInstance().setCookie(cookieUrl, "PHPSESSID=s1");
		// In the member menu, entry 3 logs out, but only after a confirmation.
		tap(w, 3);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ログアウトしてもよろしいでしょうか？", App.message(ask));
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.settle();
		// Cancelling leaves the login cookie in place.
		assertTrue(CookieManager.getInstance().getCookie(cookieUrl).contains("_cookie_appuser_info_"));

		tap(w, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.settle();
		// Confirming removes only the login cookie, keeps the session cookie, and then returns to
		// the six-entry main menu.
		assertFalse(CookieManager.getInstance().getCookie(cookieUrl).contains("_cookie_appuser_info_"));
		assertTrue(CookieManager.getInstance().getCookie(cookieUrl).contains("PHPSESSID=s1"));
		App.idleUntil(() -> "main".equals(app.app.getSideMenuManager().getMenuName())
				&& w.getMenuAdapter().getCount() == 6);
		assertEquals("ホーム", app.title());
	}

	@Test
	public void drawerStaysShutWhileBooksAreDeleted() {
		WindowMain w = app.launchAndLoad();
		MenuDrawer drawer = App.find(w.getWindow().getDecorView(), MenuDrawer.class);
		// "1" marks books as being deleted, so the left bar button shows an alert instead of
		// opening the drawer.
		w.mMenuInterface.getMenuInfo(0).wbWebView.getWebAppInterface().setDeleteStatus("1");
		w.findViewById(R.id.left_bar_button).performClick();
		App.settle();
		assertEquals("削除中の本が存在します。削除が終わるまでお待ちください。",
				App.message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(MenuDrawer.STATE_CLOSED, drawer.getDrawerState());

		w.mMenuInterface.getMenuInfo(0).wbWebView.getWebAppInterface().setDeleteStatus("0");
		w.findViewById(R.id.left_bar_button).performClick();
		App.settle();
		// After "0" the drawer leaves the closed state, whether it is still opening or already
		// open.
		assertNotEquals(MenuDrawer.STATE_CLOSED, drawer.getDrawerState());
	}
}
