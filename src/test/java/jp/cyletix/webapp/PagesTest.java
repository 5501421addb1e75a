/*
 * Exercises how menu pages behave in WindowMain: pushing and popping pages in a menu's
 * ViewFlipper, the title, reload URL and custom right button that a page sets, the error view
 * after a failed load, and the WebViewClient rules that the in-app browser test reuses. Slide
 * animations do not run on their own here, so slide drives them to their end before the back
 * button's visibility and the web view stack are checked.
 */
package jp.cyletix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	App app = new App();

	/** Runs the flipper's slide-out to its end, as drawing frames would. */
	static void slide(ViewFlipper flipper) {
		Animation out = flipper.getOutAnimation();
		// Two samples are taken: the one at now starts the animation, and the one 10 s later is
		// past its end, which finishes it and runs its end listener. settle then waits out any
		// tasks that listener starts.
		long now = AnimationUtils.currentAnimationTimeMillis();
		out.getTransformation(now, new Transformation());
		out.getTransformation(now + 10000, new Transformation());
		App.settle();
	}

	@Test
	public void pushedPageSlidesInAndBackReturns() {
		WindowMain w = app.launchAndLoad();
		WindowMain.MenuInfo home = w.mMenuInterface.activeMenuInfo();
		View back = w.findViewById(R.id.back_bar_button);

		home.wbWebView.getWebAppInterface().interfaceNewWebView(App.BASE + "/pages/news");
		App.settle();
		// A pushed page is added to the menu's webviews list and becomes the menu's current
		// wbWebView.
		assertEquals(2, home.webviews.size());
		assertEquals(App.BASE + "/pages/news", home.wbWebView.getUrl());
		slide(home.viewGroup);
		// The back button appears only once the slide has finished.
		assertEquals(View.VISIBLE, back.getVisibility());

		back.performClick();
		slide(home.viewGroup);
		// Back removes the top page after the slide, restores the first page and hides the button
		// again.
		assertEquals(1, home.webviews.size());
		assertEquals(App.BASE + "/pages/home", home.wbWebView.getUrl());
		assertEquals(View.GONE, back.getVisibility());

		home.wbWebView.getWebAppInterface().interfaceNewWebView(App.BASE + "/pages/news");
		App.settle();
		// The system back key removes a pushed page in the same way.
		w.onBackPressed();
		slide(home.viewGroup);
		assertEquals(1, home.webviews.size());
	}

	@Test
	public void reloadTitleAndRightButton() {
		WindowMain w = app.launchAndLoad();
		WindowMain.MenuInfo home = w.mMenuInterface.activeMenuInfo();
		WebAppInterface page = home.wbWebView.getWebAppInterface();

		page.interfaceSetWindowTitle("新着");
		App.settle();
		assertEquals("新着", app.title());

		page.interfaceSetReloadUrl(App.BASE + "/pages/home?new");
		w.findViewById(R.id.right_bar_button).performClick();
		// The right bar button reloads the URL that the page set, not the page's own URL.
		assertEquals(App.BASE + "/pages/home?new", shadowOf(home.wbWebView).getLastLoadedUrl());

		page.interfaceSetRightBtn("search", App.BASE + "/pages/mypage");
		App.settle();
		Button custom = (Button) w.findViewById(R.id.custom_bar_button);
		assertEquals(View.VISIBLE, custom.getVisibility());
		// The "search" icon name shows as this glyph.
		assertEquals("★", custom.getText().toString());
		custom.performClick();
		// Tapping the custom button pushes the given URL as a new page.
		assertEquals(2, home.webviews.size());
		assertEquals(App.BASE + "/pages/mypage", home.wbWebView.getUrl());
	}

	@Test
	public void failedLoadShowsErrorViewWhoseButtonReloadsAndUntrustedPagesStop() {
		WindowMain w = app.launchAndLoad();
		WBWebView page = w.mMenuInterface.activeMenuInfo().wbWebView;
		WebViewClient client = shadowOf(page).getWebViewClient();
		client.onReceivedError(page, -2, "offline", page.getUrl());
		// After the error, about:blank is loaded into the page, and the start of that load shows
		// the error view instead of hiding it.
		client.onPageStarted(page, "about:blank", null);
		View reload = w.findViewById(R.id.reload_button);
		assertNotNull(reload);
		View error = (View) reload.getParent();
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
		reload.performClick();
		// The reload button loads the URL that failed, not about:blank.
		assertEquals(App.BASE + "/pages/home", shadowOf(page).getLastLoadedUrl());
		client.onPageStarted(page, App.BASE + "/pages/home", null);
		// The start of a real page load hides the error view again.
		assertEquals(View.GONE, error.getVisibility());

		assertStopsOnUntrustedCertificate(page, client);
		assertDials(page, client);
	}

	/** An untrusted certificate stops the load at once; the dialog only tells of it. */
	static void assertStopsOnUntrustedCertificate(WebView page, WebViewClient client) {
		String[] answer = {null};
		// This handler records which decision the client makes.
		client.onReceivedSslError(page, new SslErrorHandler() {
			@Override
			public void proceed() {
				answer[0] = "proceed";
			}

			@Override
			public void cancel() {
				answer[0] = "cancel";
			}
		}, null);
		// Cancel is chosen before the dialog is even answered.
		assertEquals("cancel", answer[0]);
		AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("このサイトの証明書は信頼できないため、表示できません。", App.message(told));
		told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pressing OK only closes the notice and never turns the decision into proceed.
		assertEquals("cancel", answer[0]);
	}

	/** A phone link opens the dialer instead of loading in the page. */
	static void assertDials(WebView page, WebViewClient client) {
		// Returning true stops the web view from loading the link itself.
		assertTrue(client.shouldOverrideUrlLoading(page, "tel:0312345678"));
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0312345678", dial.getDataString());
	}
}
