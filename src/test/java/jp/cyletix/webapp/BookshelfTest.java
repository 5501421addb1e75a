/*
 * Exercises the bookshelf side of the app through the Cordova plug-in and through the _AppMenu_
 * interface that CordovaApp attaches to the shared web view. Each test launches through App and
 * then calls interface methods directly, as page script would. Results are checked through the
 * last URL loaded into a web view, the parent and visibility of the shared view, alerts, and files
 * on disk. The one shared Cordova view moves between the bookshelf menu's container and the viewer
 * activity, so the order of calls within a test matters.
 */
package jp.cyletix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.cyletix.common.Const;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Cordova plug-in, the viewer and the bridge that the bookshelf and menu pages call. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {
	/**
	 * A new App for each test instance; its constructor makes sure the local server is running
	 * before any test method runs.
	 */
	App app = new App();

	/** The bookshelf page's `_AppMenu_` object, made by CordovaApp. */
	WebAppInterface shelf() {
		// Returns the object recorded under that name, the same one page script would call.
		return (WebAppInterface) shadowOf(app.shelfView()).getJavascriptInterface("_AppMenu_");
	}

	@Test
	public void pluginAnswersPathsUnpacksDeletesAndOpensAWaitingBook() throws Exception {
		// The book_seq extra names a book to open; the last step of the test checks that it opens
		// once the library reports that it has started.
		Intent push = new Intent().putExtra("book_seq", "1002").putExtra("mem_id", "m1");
		WindowMain w = app.launch(push);
		App.idleUntil(() -> w.getMenuAdapter() != null);

		JSONObject paths = app.plugin("getAppParamInfo");
		// tmpDir ends with a slash but docDir does not, so callers have to join paths to them
		// differently.
		assertEquals(app.app.getCacheDir().getAbsolutePath() + "/", paths.getString("tmpDir"));
		String docDir = paths.getString("docDir");
		assertEquals(app.app.getFilesDir().getAbsolutePath() + "/books", docDir);

		File zip = new File(app.app.getCacheDir(), "B1.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("pages/1.html"));
			out.write("<p>1</p>".getBytes());
		}
		// The returned path is relative to docDir, made of the type and then the book id: here
		// "comic/B1".
		assertEquals("comic/B1", app.plugin("unzipProcessing", zip.getPath(), "comic", "B1").getString("path"));
		assertTrue(new File(docDir + "/comic/B1/pages/1.html").exists());
		// A successful unpack deletes the source zip.
		assertFalse(zip.exists());
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// An entry whose name climbs above the target folder makes the whole unpack answer
			// with an error, and the zip is kept.
			out.putNextEntry(new ZipEntry("../../B2.html"));
		}
		assertTrue(app.plugin("unzipProcessing", zip.getPath(), "comic", "B2").has("error"));
		assertTrue(zip.exists());
		app.plugin("bookDeleteProcessing", docDir + "/comic/B1");
		assertFalse(new File(docDir + "/comic/B1").exists());

		// Reporting the library's start sets the loaded flag, then opens the book from the launch
		// extras, which shows up as an openViewerIsNotDownloading call loaded into the shelf view.
		app.plugin("libraryInitiationEnd");
		assertTrue(app.app.getLoadedBookshelf());
		App.idleUntil(() -> shadowOf(app.shelfView()).getLastLoadedUrl().contains("openViewerIsNotDownloading"));
	}

	@Test
	public void viewerShowsTheCordovaViewAndGivesItBack() {
		WindowMain w = app.launchAndLoad();
		// Kept so the test can check later that the shared view returns to the bookshelf menu's
		// container.
		WindowMain.MenuInfo shelfMenu = w.mMenuInterface.getMenuInfo(w.mMenuInterface.bookshelfIndex);
		// "false" opens the viewer, while "true" only shows the downloading alert, as the end of
		// this test checks.
		shelf().openViewerIsNotDownloading("false", "{\"bookSeq\":\"1002\"}");
		assertTrue(shadowOf(app.shelfView()).getLastLoadedUrl().contains("$webApiRouter.openBookStream({\"bookSeq\":\"1002\"})"));
		// The viewer activity has only been requested at this point, and follow builds it.
		WBWebViewActivity viewer = (WBWebViewActivity) app.follow();
		assertSame(viewer, app.app.getActivityViewer());
		// Opening the viewer reparents the single shared web view into the viewer and hides it
		// until the viewer page reports that it has opened.
		assertSame(viewer.mViewGroup, app.shelfView().getParent());
		assertEquals(View.INVISIBLE, app.shelfView().getVisibility());

		// openedViewer makes the shared view visible again.
		shelf().interfaceCommand("openedViewer", "");
		App.settle();
		assertEquals(View.VISIBLE, app.shelfView().getVisibility());

		// Closing finishes the viewer, moves the view back to the bookshelf container and asks the
		// active menu page to reset its book list.
		shelf().interfaceUICommand("closeViewerToLibrary", "");
		App.settle();
		assertTrue(viewer.isFinishing());
		assertSame(shelfMenu.viewGroup, app.shelfView().getParent());
		assertTrue(shadowOf(w.mMenuInterface.activeMenuInfo().wbWebView).getLastLoadedUrl()
				.contains("windowRouter.resetBookList"));
		// only the viewer's commands run by name
		shelf().interfaceCommand("newWebView", App.BASE + "/pages/news");
		// Neither channel pushes a page, so the active menu keeps its single web view.
		shelf().interfaceUICommand("newWebView", App.BASE + "/pages/news");
		App.settle();
		assertEquals(1, w.mMenuInterface.activeMenuInfo().webviews.size());

		shelf().openViewerIsNotDownloading("true", "{}");
		assertEquals("ダウンロード中です。", App.message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void inAppBrowserOpensTheUrlAndItsButtonsReloadAndClose() {
		app.launchAndLoad();
		shelf().openViewerIsNotDownloading("false", "{}");
		WBWebViewActivity viewer = (WBWebViewActivity) app.follow();
		// The in-app browser is a separate activity that follow then builds.
		viewer.openInAppBrowser(App.BASE + "/pages/news");
		WBInAppBrowser browser = (WBInAppBrowser) app.follow();
		assertEquals(App.BASE + "/pages/news", shadowOf(browser.mWebView).getLastLoadedUrl());
		browser.mReloadBarButton.performClick();
		// The reload button calls reload on the web view exactly once.
		assertEquals(1, shadowOf(browser.mWebView).getReloadInvocations());
		// The browser's client applies the same certificate and phone-link rules that PagesTest
		// checks for menu pages.
		PagesTest.assertStopsOnUntrustedCertificate(browser.mWebView, shadowOf(browser.mWebView).getWebViewClient());
		PagesTest.assertDials(browser.mWebView, shadowOf(browser.mWebView).getWebViewClient());
		browser.mLeftBarButton.performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void pagesAndBookshelfCallEachOther() throws Exception {
		WindowMain w = app.launchAndLoad();
		WBWebView home = w.mMenuInterface.getMenuInfo(0).wbWebView;
		WebAppInterface page = home.getWebAppInterface();

		// A menu page's call is forwarded to the shelf view as script that runs the named function
		// on the argument text. Example: "$webApiRouter.getBook" with "'b1'" becomes
		// javascript:$webApiRouter.interFaceBookshelf($webApiRouter.getBook('b1'), '', 0).
		page.interfaceBookshelf("$webApiRouter.getBook", "'b1'");
		App.settle();
		assertEquals("javascript:$webApiRouter.interFaceBookshelf($webApiRouter.getBook('b1'), '', 0)",
				shadowOf(app.shelfView()).getLastLoadedUrl());
		// The shelf's answer goes back to the page that asked, here home, through routerCallback
		// with the callback id.
		shelf().interfaceCallResult("cb1", "{}", 0);
		assertEquals("javascript:routerCallback('cb1', '{}')", shadowOf(home).getLastLoadedUrl());

		// The list is stored in the static Const.bookListInfo, and each downloadBookList entry
		// appears under bookList.
		page.setBookListInfo("{\"downloadBookList\":{\"b7\":{}}}", "");
		assertTrue(((HashMap<?, ?>) Const.bookListInfo.get("bookList")).containsKey("b7"));
		assertEquals("home", Const.getCurrentPageFromBookInfo());
		// The answer is delivered by calling the named function, showList, in the page, with each
		// book given isUpdated false.
		page.getBookShelfList("showList");
		App.settle();
		assertTrue(shadowOf(home).getLastLoadedUrl().contains("\"bookList\":{\"b7\":{\"isUpdated\":false}}"));

		// The answer is the bookshelfInfo part of the side-menu JSON, as text.
		assertEquals(app.app.getSideMenuManager().getJsonMenu().get("bookshelfInfo").toString(),
				page.interfaceBookshelfInfo());

		// Switches the active menu to the bookshelf, sets its title and asks the shelf to update
		// the given book id.
		page.updateBookToBookStoreFromHomePage("{\"bookID\":\"b9\"}", "");
		App.settle();
		assertEquals(w.mMenuInterface.bookshelfIndex, w.mMenuInterface.activeMenuInfo().menuIndex);
		assertEquals("本棚", app.title());
		assertTrue(shadowOf(app.shelfView()).getLastLoadedUrl().contains("updateBookFromWBWebViewController('b9')"));
	}

	@Test
	public void pagesExchangeTheMenu() throws Exception {
		WindowMain w = app.launchAndLoad();
		WebAppInterface page = w.mMenuInterface.getMenuInfo(0).wbWebView.getWebAppInterface();
		page.changeMenuBookshelf();
		App.settle();
		assertEquals("本棚", app.title());

		// The menu is fetched asynchronously, so the wait ends only when both the title and the
		// four-entry list of the new menu are in place.
		page.interfaceExchangeMenu(App.BASE + "/menu/member", "member");
		App.idleUntil(() -> "マイページ".equals(app.title()) && w.getMenuAdapter().getCount() == 4);

		// A copy of the current menu, renamed and with the second entry's name changed, so the
		// menu that results can be told apart from the current one.
		JSONObject given = new JSONObject(app.app.getSideMenuManager().getJsonMenu().toString());
		given.put("name", "given");
		given.getJSONArray("menus").getJSONObject(1).put("nm", "渡されたページ");
		w.mMenuInterface.getMenuInfo(0).wbWebView.getWebAppInterface().interfaceExchangeMenuWithData(given.toString());
		App.settle();
		assertEquals("渡されたページ", app.title());
		// The exchanged menu's name is also stored in the default shared preferences.
		assertEquals("given", PreferenceManager.getDefaultSharedPreferences(app.app)
				.getString(SideMenuManager.SIDE_MENU_NAME, ""));
	}

	@Test
	public void alertForViewerAnswersItsKeyAndSpinShowsANotice() {
		WindowMain w = app.launchAndLoad();
		shelf().interfaceJSAlertForViewer("保存しました", "OK", "k1");
		assertEquals("保存しました", App.message(ShadowAlertDialog.getLatestAlertDialog()));
		// The dialog is built on WindowMain, not on the Cordova activity.
		assertSame(w, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.settle();
		// Pressing OK answers the key with an empty JSON object through routerCallback in the
		// shelf view.
		assertEquals("javascript:$webApiRouter.routerCallback('k1', '{}')", shadowOf(app.shelfView()).getLastLoadedUrl());

		shelf().showSpin();
		Dialog spin = ShadowDialog.getLatestDialog();
		assertTrue(spin.isShowing());
		// The spinner dismisses itself, and advancing the main looper by 3 s of virtual time is
		// enough for that.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(spin.isShowing());
	}
}
