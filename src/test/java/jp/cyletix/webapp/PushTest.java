/*
 * Tests push handling against the content server at App.BASE. The GCMRegistrar stub only records a
 * started service, so deliver runs registration and message intents through GCMIntentServ. The
 * tests then poll with App.idleUntil for the effects: the server's /push/devices list,
 * notification 200 or a started activity. A message that arrives while main is paused must post a
 * notification that reopens IntroActivity with the book. One that arrives in front asks through
 * DialogActivity instead. Either way the detail page opens in a second WebView of the active menu.
 */
package jp.cyletix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	App app = new App();

	/**
	 * Creates the service and starts it with this one intent. Its IntentService base hands the
	 * intent to the stub's onHandleIntent, which dispatches by action and extras.
	 */
	static void deliver(Intent intent) {
		Robolectric.buildService(GCMIntentServ.class, intent).create().startCommand(0, 1);
	}

	/** The registrations that the content server stand-in keeps. */
	static JSONObject devices() {
		// Returns the server's registrations as one object keyed by registration id, each with an
		// info field. Any failure becomes an AssertionError, so no checked exception escapes and
		// the call can sit inside idleUntil conditions.
		try (InputStream is = new URL(App.BASE + "/push/devices").openStream()) {
			return WBUtils.convertInputStreamToJSONObject(is);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * bookSeq is pasted into the JSON unescaped, so only plain values such as digits fit. With
	 * member m1, message("1001") should end on /books/detail/m1/1001.
	 */
	static Intent message(String bookSeq) {
		return new Intent(GCMIntentServ.ACTION_RECEIVE).putExtra("message", "{\"book_seq\":\"" + bookSeq
				+ "\",\"mem_id\":\"m1\",\"aps\":{\"alert\":\"新刊です\",\"sound\":\"1\"}}");
	}

	Notification posted() {
		NotificationManager nm = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
		App.idleUntil(() -> shadowOf(nm).getNotification(200) != null);
		return shadowOf(nm).getNotification(200);
	}

	@Test
	public void registrationReachesTheServerAndANewOneReplacesIt() throws Exception {
		app.launchAndLoad();
		// The stub's register only records its REGISTRATION intent as a started service, and this
		// takes that intent for deliver to run. Its id is the sender id, a colon and a random
		// UUID, hence the prefix check.
		Intent registration = shadowOf(app.app).getNextStartedService();
		String first = registration.getStringExtra("registration_id");
		assertTrue(first.startsWith("123456789012:"));
		deliver(registration);
		App.idleUntil(() -> devices().has(first));
		assertEquals("main", devices().getJSONObject(first).getString("info"));

		GCMRegistrar.register(app.app, SideMenuManager.AppInfo.senderId);
		// peek reads the new id without consuming the intent, so the following
		// getNextStartedService hands that same intent to deliver.
		String second = shadowOf(app.app).peekNextStartedService().getStringExtra("registration_id");
		assertNotEquals(first, second);
		deliver(shadowOf(app.app).getNextStartedService());
		App.idleUntil(() -> devices().has(second));
		assertFalse(devices().has(first));
		assertEquals(second, PreferenceManager.getDefaultSharedPreferences(app.app)
				.getString(GCMIntentServ.CURRENT_TOKEN_ID, null));
	}

	@Test
	public void noSenderIdRegistersNothing() {
		// With an empty sender id, launch must not register, so no service is started at all.
		SideMenuManager.AppInfo.senderId = "";
		app.launch(new Intent());
		assertNull(shadowOf(app.app).getNextStartedService());
	}

	@Test
	public void notificationOpensTheBookOnceTheBookshelfHasLoaded() throws Exception {
		WindowMain w = app.launchAndLoad();
		App.settle();
		app.main.pause();
		deliver(message("1001"));
		Intent open = shadowOf(posted().contentIntent).getSavedIntent();
		assertEquals(IntroActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1001", open.getStringExtra("book_seq"));

		app.main.resume();
		app.launch(open);
		App.settle();
		// Until the bookshelf reports libraryInitiationEnd, the book is held back and only the
		// menu's own WebView exists. The plugin call releases it into a second WebView.
		assertEquals(1, w.mMenuInterface.activeMenuInfo().webviews.size());
		app.plugin("libraryInitiationEnd");
		App.idleUntil(() -> w.mMenuInterface.activeMenuInfo().webviews.size() == 2);
		assertEquals(App.BASE + "/books/detail/m1/1001", w.mMenuInterface.activeMenuInfo().wbWebView.getUrl());
	}

	@Test
	public void bookWithoutDetailGoesToTheBookshelfStreamAndAnUnknownOneOrOneWithoutDetailPagesNowhere() throws Exception {
		WindowMain w = app.launchAndLoad();
		app.plugin("libraryInitiationEnd");
		android.webkit.WebView shelf = app.shelfView();
		String before = shadowOf(shelf).getLastLoadedUrl();
		w.loadBookInfoTask("m1", "9999"); // unknown to the server: nothing opens
		App.settle();
		assertEquals(1, w.mMenuInterface.activeMenuInfo().webviews.size());
		assertEquals(before, shadowOf(shelf).getLastLoadedUrl());

		// With urlBooks gone, 1001 opens nothing. Yet 1002 below still reaches the shelf's stream
		// URL, so that route does not depend on urlBooks.
		app.app.getSideMenuManager().getJsonMenu().remove("urlBooks"); // a menu without detail pages
		w.loadBookInfoTask("m1", "1001");
		App.settle();
		assertEquals(1, w.mMenuInterface.activeMenuInfo().webviews.size());

		w.loadBookInfoTask("m1", "1002");
		App.idleUntil(() -> shadowOf(shelf).getLastLoadedUrl().contains("openViewerIsNotDownloading"));
		// The shelf's last URL carries the stream URL with its slashes escaped as \/, so they are
		// unescaped before matching.
		assertTrue(shadowOf(shelf).getLastLoadedUrl().replace("\\/", "/").contains(App.BASE + "/books/stream/m1/1002"));
	}

	@Test
	public void inFrontTheDialogAsksAndOkOpensTheBook() {
		WindowMain w = app.launchAndLoad();
		App.settle();
		deliver(message("1001"));
		App.idleUntil(() -> shadowOf(app.app).peekNextStartedActivity() != null);
		Intent ask = shadowOf(app.app).peekNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals("m1", ask.getStringExtra("mem_id"));
		app.follow();
		// The dialog text is the payload's alert followed by a fixed question line.
		assertEquals("新刊です\nブックを表示しますか？", App.message(ShadowAlertDialog.getLatestAlertDialog()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idleUntil(() -> w.mMenuInterface.activeMenuInfo().webviews.size() == 2);
		assertEquals(App.BASE + "/books/detail/m1/1001", w.mMenuInterface.activeMenuInfo().wbWebView.getUrl());
		NotificationManager nm = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(200));
	}

	@Test
	public void deletedMessagesPostANotification() {
		app.launchAndLoad();
		app.main.pause();
		// The stub parses total_deleted with Integer.parseInt, so it is given as a numeric string.
		deliver(new Intent(GCMIntentServ.ACTION_RECEIVE).putExtra("message_type", "deleted_messages")
				.putExtra("total_deleted", "3"));
		assertEquals(IntroActivity.class.getName(),
				shadowOf(posted().contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
