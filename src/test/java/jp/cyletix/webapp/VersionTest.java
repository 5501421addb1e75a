/*
 * Checks the update check that runs on resume. resumeWithInstalled fakes the installed versionName
 * in Robolectric's package manager, pauses and resumes main, settles, and returns the newest alert
 * dialog, or null when none appeared. Only installed 0.9, below the store's 1.0, with a reachable
 * store and useVersionCheck on, shows the dialog.
 */
package jp.cyletix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The store stand-in serves version 1.0 for the app's package. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
	App app = new App();

	AlertDialog resumeWithInstalled(String version) {
		shadowOf(app.app.getPackageManager()).getInternalMutablePackageInfo(app.app.getPackageName())
				.versionName = version;
		// Resetting keeps a dialog from an earlier call from being returned as this call's result.
		ShadowAlertDialog.reset();
		app.main.pause().resume();
		App.settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerStoreVersionShowsTheUpdateDialogWhoseButtonOpensTheStore() {
		app.launchAndLoad();
		AlertDialog dialog = resumeWithInstalled("0.9");
		assertEquals("新しいアプリが公開されました。最新バージョンにアップデードしてください。", App.message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.settle();
		Intent store = shadowOf(app.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store page is AppInfo.storeUrl with the package name appended.
		assertEquals(App.BASE + "/store/apps/details?id=jp.cyletix.webapp", store.getDataString());
	}

	@Test
	public void sameOrOlderVersionUnreachableStoreOrNoCheckShowNone() {
		app.launchAndLoad();
		assertNull(resumeWithInstalled("1.0"));
		assertNull(resumeWithInstalled("1.10"));

		// With an unreachable store, the failed fetch must show no dialog.
		SideMenuManager.AppInfo.storeUrl = "http://127.0.0.1:9/store?id=";
		assertNull(resumeWithInstalled("0.9"));

		SideMenuManager.AppInfo.storeUrl = App.BASE + "/store/apps/details?id=";
		SideMenuManager.AppInfo.useVersionCheck = false;
		assertNull(resumeWithInstalled("0.9"));
	}
}
