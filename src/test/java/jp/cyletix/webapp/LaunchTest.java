/*
 * Walks the start chain step by step instead of through App.launch. IntroActivity starts
 * CordovaApp, which registers itself with the application, attaches the _AppMenu_ interface and
 * loads the bundled start page. Once that page is reported as loaded, follow builds WindowMain,
 * which registers itself and shows its action bar and drawer.
 */
package jp.cyletix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void introLeadsToCordovaAppAndWindowMain() {
		App app = new App();
		Robolectric.buildActivity(IntroActivity.class, new Intent(app.app, IntroActivity.class)).setup();
		// Only the recorded intent is checked here; Robolectric does not start the activity it
		// names.
		Intent next = shadowOf(app.app).getNextStartedActivity();
		assertEquals(CordovaApp.class.getName(), next.getComponent().getClassName());
		CordovaApp cordova = Robolectric.buildActivity(CordovaApp.class, next).setup().get();

		assertSame(cordova, app.app.getCordovaApp());
		WebView cordovaView = app.shelfView();
		assertTrue(shadowOf(cordovaView).getJavascriptInterface("_AppMenu_") instanceof WebAppInterface);
		assertEquals("file:///android_asset/www/index.html", shadowOf(cordovaView).getLastLoadedUrl());
		app.launchPageLoaded();

		// follow returns the last activity it built, which has to be WindowMain here.
		WindowMain w = (WindowMain) app.follow();
		assertSame(w, app.app.getWindowMain());
		assertTrue(w.getActionBar().isShowing());
		assertNotNull(App.find(w.getWindow().getDecorView(), MenuDrawer.class));
	}
}
