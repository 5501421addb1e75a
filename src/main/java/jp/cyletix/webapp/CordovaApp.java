/*
 * Starts the Cordova web view while CommonApp holds none, and sends every launch on to WindowMain.
 * On that first creation it builds the web view and stores this activity and the view in the
 * shared CommonApp. It then turns on DOM storage, exposes WebAppInterface to JavaScript as
 * _AppMenu_, loads launchUrl and registers with GCM. Later creations find the stored web view and
 * skip all of that. Each incoming intent, whether from onCreate or onNewIntent, is passed to
 * WindowMain with its extras.
 */
package jp.cyletix.webapp;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMRegistrar;

import jp.cyletix.common.CommonApp;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;

/**
 * CordovaApp
 * Cordovaのエントリポイント
 */
public class CordovaApp extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The application object must be a CommonApp, because it carries the web view from one
		// activity instance to the next.
		CommonApp commonApp = (CommonApp)getApplicationContext();

		// パーミッション設定
		ActivityCompat.requestPermissions(this, new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
		// この super.onCreateは必ず上記より後にしなきゃだめ
		super.onCreate(savedInstanceState);

		// A stored web view means an earlier instance already ran the set-up below, so only the
		// intent is forwarded.
		if (commonApp.getWebView() == null) {
			super.init(); //<- これがCordovaWebviewを生成するので、必ず上記より
			// 後でないとダメ..DB とかアクセスするから
			commonApp.setCordovaApp(this);
			commonApp.setWebView(appView);

			// DomStorageを利用するために、DOM_STORAGE_ENABLEDにする。
			((WebView)appView.getEngine().getCordovaWebView().getView()).getSettings().setDomStorageEnabled(true);

			((WebView)appView.getEngine().getCordovaWebView().getView()).addJavascriptInterface(new WebAppInterface(this), "_AppMenu_");

			// The page loads after the JavaScript interface is added, so its first scripts can
			// already reach _AppMenu_.
			loadUrl(launchUrl);
			
			// GCM登録
			registGCM();
			
			Intent intent = getIntent();
			String bookSeq = intent.getStringExtra("book_seq");
			String memId = intent.getStringExtra("mem_id");
			Log.i("CordovaApp",memId+bookSeq);
			// A book_seq extra, such as one carried from a notification through IntroActivity,
			// goes to WindowMain through onNewIntent. Otherwise the bookshelf opens with no
			// extras.
			if (bookSeq != null) {
				onNewIntent(intent);
			} else {
				// 本棚を開く
				startActivity(new Intent(this, WindowMain.class));
			}
		} else {
			onNewIntent(getIntent());
		}
	}

	/**
	 * GCM登録
	 */
	protected void registGCM() {
        // Each failed check ends registration quietly: an unsupported device or an incomplete
        // manifest means no GCM at all.
        try {
        	//GCMチェック
        	GCMRegistrar.checkDevice(this);
        } catch (UnsupportedOperationException e) {
        	return;
        }
		
        try {
        	//AndroidManifest.xmlの情報チェック
        	GCMRegistrar.checkManifest(this);
        } catch (IllegalStateException e) {
        	return;
        }
		
		// The device is marked as not registered on the app server before every registration
		// attempt.
		GCMRegistrar.setRegisteredOnServer(this, false);
		final String regId = SideMenuManager.AppInfo.senderId;
		// A sender ID from info.xml that is absent or empty skips registration.
		if (regId == null || regId.equalsIgnoreCase("")) {
			return;
		}
		GCMRegistrar.register(this, regId);
	}

    /**
     * Create the view. If a subclass is not dependent on the Activity lifecycle, then they can override to
     * create the view hierarchy
     */
	@Override
	protected void createViews() {
        LOG.d(TAG, "CordovaActivity.createViews()");
        // Only the view's id and its full-size, weighted layout parameters are set here;
        // super.createViews is not called.
        appView.getView().setId(100);
        appView.getView().setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));

	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Intent intent2 = new Intent(this, WindowMain.class);
		// CLEAR_TOP together with SINGLE_TOP reuses a running WindowMain and delivers the extras
		// to its onNewIntent, instead of stacking another copy.
		intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent2.putExtras(intent);
		startActivity(intent2);
	}
}
