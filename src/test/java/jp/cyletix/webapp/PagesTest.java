package jp.cyletix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.SslErrorHandler;
import android.widget.Button;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	App app = new App();

	/** Runs the flipper's slide-out to its end, as drawing frames would. */
	static void slide(ViewFlipper flipper) {
		Animation out = flipper.getOutAnimation();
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
		assertEquals(2, home.webviews.size());
		assertEquals(App.BASE + "/pages/news", home.wbWebView.getUrl());
		slide(home.viewGroup);
		assertEquals(View.VISIBLE, back.getVisibility());

		back.performClick();
		slide(home.viewGroup);
		assertEquals(1, home.webviews.size());
		assertEquals(App.BASE + "/pages/home", home.wbWebView.getUrl());
		assertEquals(View.GONE, back.getVisibility());

		home.wbWebView.getWebAppInterface().interfaceNewWebView(App.BASE + "/pages/news");
		App.settle();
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
		assertEquals(App.BASE + "/pages/home?new", shadowOf(home.wbWebView).getLastLoadedUrl());

		page.interfaceSetRightBtn("search", App.BASE + "/pages/mypage");
		App.settle();
		Button custom = (Button) w.findViewById(R.id.custom_bar_button);
		assertEquals(View.VISIBLE, custom.getVisibility());
		assertEquals("★", custom.getText().toString());
		custom.performClick();
		assertEquals(2, home.webviews.size());
		assertEquals(App.BASE + "/pages/mypage", home.wbWebView.getUrl());
	}

	@Test
	public void failedLoadShowsErrorViewWhoseButtonReloads() {
		WindowMain w = app.launchAndLoad();
		WBWebView page = w.mMenuInterface.activeMenuInfo().wbWebView;
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", page.getUrl());
		View reload = w.findViewById(R.id.reload_button);
		assertNotNull(reload);
		assertEquals(View.VISIBLE, ((View) reload.getParent()).getVisibility());
		assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
		reload.performClick();
		assertEquals(App.BASE + "/pages/home", shadowOf(page).getLastLoadedUrl());

		boolean[] proceeded = {false};
		shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
			@Override
			public void proceed() {
				proceeded[0] = true;
			}
		}, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.settle();
		assertEquals(true, proceeded[0]);
	}
}
