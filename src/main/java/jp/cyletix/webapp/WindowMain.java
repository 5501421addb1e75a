/*
 * Hosts the main screen: a left slide-out side menu whose entries each own a stack of web pages,
 * with a custom action bar over them. onCreate restores saved cookies, builds the drawer and bar,
 * applies any cached menu JSON, then downloads the current menu. LoadMenuTask, LoadBookInfoTask,
 * DownloadLogoTask and Version do network work off the UI thread and report back in onPostExecute.
 * MenuInterface holds the built MenuInfo list and the active index, and switches, reloads and
 * pushes or pops pages. A push notification's book is opened only after the bookshelf reports it
 * has loaded, through pushAlert.
 */
package jp.cyletix.webapp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import jp.cyletix.common.CommonApp;
import jp.cyletix.common.Const;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Session cookies are kept in the "user_info" preferences under "cookie" and copied into the
 * WebView cookie store at start. The push intent is held in mIntent until pushAlert consumes it.
 */
public class WindowMain extends Activity {
	private CommonApp mCommonApp;

	private WindowMain mContext;
	private ListView mMenuListView;
	ViewGroup mViewGroup;
	ViewGroup mLogoWrap;
	private Button mLeftBarButton;
	private Button mBackBarButton;
	private Button mCustomBarButton;
	private Button mReloadBarButton;
	/**
	 * True when the downloaded menu has two or more entries, section headers included;
	 * hideBackButton shows the left menu button only then.
	 */
	boolean mIsMenuButton = false;
	private TextView mBarTitleView;
	private MenuDrawer mMenuDrawer;

	ImageView mLogo;
	TextView mLogoText;

	MenuInterface mMenuInterface;

	CookieManager cm;
	SharedPreferences preferences;
	Intent mIntent;
	/**
	 * Counts failed menu downloads in a row; LoadMenuTask.onPostExecute stops retrying at three
	 * and resets it to zero on success.
	 */
	private int mCntTryMenu = 0;

	private SideMenuAdapter mMenuAdapter;

	//プッシュのハンドリング
	Handler mHandler = new Handler() {
		// The message object must be an Intent with book_seq, mem_id and msg extras. CLEAR_TOP with
		// SINGLE_TOP reuses a DialogActivity already on top instead of stacking another.
		public void handleMessage(Message inputMessage) {
			// データを取り出す
			//get the data
			Intent data = (Intent) inputMessage.obj;
			String book_seq = data.getStringExtra("book_seq");
			String msg = data.getStringExtra("msg");
			String mem_id = data.getStringExtra("mem_id");
			// ダイアログを呼び出す
			// dialogue call
			Intent i = new Intent(mContext, DialogActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("book_seq", book_seq);
			i.putExtra("msg", msg);
			i.putExtra("mem_id", mem_id);
			mContext.startActivity(i);
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mCommonApp = (CommonApp) mContext.getApplicationContext();
		mIntent = getIntent();
		String book_seq = mIntent.getStringExtra("book_seq");
		String mem_id = mIntent.getStringExtra("mem_id");

		// Must be set before loadCookie, which reads the saved cookie string from these
		// preferences.
		preferences = mContext.getSharedPreferences("user_info",Context.MODE_PRIVATE);

		// コンテキストを渡す
		//context pass
		mCommonApp.setHandler(mHandler);
		mCommonApp.setMainActivity(this);

		String menuName = mCommonApp.getSideMenuManager().getMenuName();
		String urlMenu = SideMenuManager.AppInfo.menuName;
		if (menuName != null && !menuName.equalsIgnoreCase("")) {
			urlMenu = menuName;
		}

		// Clears every WebView cookie, then restores only the saved set, so a cookie not in
		// preferences does not survive a restart. When the saved string has _autologin_ set to 0,
		// nothing is restored at all.
		CookieSyncManager.createInstance(this);
		cm = CookieManager.getInstance();
		cm.removeAllCookie();
		loadCookie();

		// drawerを読み込む
		//load the drawer
		mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY,
				Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
		mMenuDrawer.setContentView(R.layout.activity_windowsample);
		mMenuDrawer.setMenuView(R.layout.sidebar_menu);
		mMenuListView = (ListView) findViewById(R.id.listView);
		mLogoWrap = (ViewGroup) findViewById(R.id.logo_wrap);
		// In the "pre-select" app type, tapping the logo area asks for confirmation and logs out
		// to the app's base URL and default menu.
		if (SideMenuManager.AppInfo.appType.equals("pre-select") == true) {
			mLogoWrap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					logout(SideMenuManager.AppInfo.appUrl,
							SideMenuManager.AppInfo.menuName);
				}
			});
		}
		mLogo = (ImageView) findViewById(R.id.logo);
		mLogoText = (TextView) findViewById(R.id.logo_text);
		mMenuDrawer.setDrawOverlay(true);
		mMenuDrawer.setDropShadowEnabled(false);
		//Drawer's right input is made inactive
		//Drawerの右からの入力を非アクティブにする
		mMenuDrawer.setDrawerIndicatorEnabled(false);
		mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
		mViewGroup = (FrameLayout) findViewById(R.id.wrap);

		mMenuDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
			@Override
			public void onDrawerStateChange(int oldState, int newState) {
				Log.d("a", "oldState" + oldState + " newState" + newState);
				// Any state other than fully open puts the list highlight back on the active page,
				// dropping a highlight from a tap that did not change the page.
				if (newState != MenuDrawer.STATE_OPEN) {
					mMenuAdapter.setActiveIndex(mMenuInterface.activeIndex);
				}
				switch (newState) {
				case MenuDrawer.STATE_CLOSED:
					if (mMenuInterface.activeIndex == mMenuInterface.newIndex) {
						return;
					}

					return;
				case MenuDrawer.STATE_OPEN:
					return;
				}

			}

			@Override
			public void onDrawerSlide(float openRatio, int offsetPixels) {
			}
		});

		mMenuInterface = new MenuInterface(mMenuDrawer);
		mCommonApp.setMenuInterface(mMenuInterface);
		mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// pos is an adapter position, which counts section headers, while
				// MenuInfo.menuIndex counts only real items.
				int itemType = mMenuAdapter.getItemViewType(pos);
				// セクションヘッダーは何もしない
				//section headers do nothing
				if (itemType == SideMenuAdapter.TYPE_SEPARATOR) {
					return;
				}

				MenuInfo menuinfo = mMenuAdapter.getItem(pos);
				// Menu URLs containing "http" have the current page recorded and the shared book
				// list pushed into the page as a resetBookList script. Event items have no page.
				if (menuinfo.wbWebView != null && menuinfo.menuUrl.indexOf("http", 0) > -1) {
					Const.setCurrentPageToBookInfo(menuinfo.menuUrl);
					String bookinfo = Const.createAddDataScript(
							"javascript:windowRouter.resetBookList('%s')",
							new JSONObject(Const.bookListInfo));
					menuinfo.wbWebView.getWebAppInterface().setWebViewPage(
							bookinfo, menuinfo, mCommonApp.getWindowMain());
				}
				// Event items carry a JSON object with action, url and name; they never switch
				// pages, so the method returns after dispatching the action. An unknown action
				// does nothing.
				if (menuinfo.event != null) {
					String action = WBUtils.getStringByJson(menuinfo.event,
							"action", "");
					String url = WBUtils.getStringByJson(menuinfo.event, "url",
							"");
					String name = WBUtils
							.getStringByJson(menuinfo.event, "name", "");
					if (action.equalsIgnoreCase("interfaceExchangeMenu")) {
						// 別のサイドメニューに変更
						// Changed to another side menu
						exchangeMenu(url, name);
					} else if (action.equalsIgnoreCase("logout")) {
						// ログアウト
						// logout
						logout(url, name);
					}
					return;
				}
				view.setBackgroundColor(mMenuAdapter.getSelectedColor());
				mMenuInterface.change(menuinfo);
			}
		});

		// Order matters: setActionBar creates the bar buttons that MenuInterface.setMenus
		// recolors, and loadMenu may call setMenus at once with a cached menu.
		setActionBar();
		setMenuSize(mMenuDrawer);
		loadMenu();
	}

	/**
	 * Called when the bookshelf has loaded; it sets the loaded flag first so that pushAlert no
	 * longer returns early for a pending push.
	 */
	public void loadedBookshelf() {
		mCommonApp.setLoadedBookshelf();
		pushAlert();
	}

	/**
	 * Posts this device's push token to the menu's regist_url; it is called from
	 * LoadMenuTask.doInBackground, so the blocking post runs off the UI thread. It returns quietly
	 * when there is no push info, no current token, or no info or regist_url field.
	 */
	public void registPush() {
		JSONObject pushInfo = mCommonApp.getSideMenuManager().getPushInfo();
		if (pushInfo == null) {
			return;
		}
		String test = "0";
		// "test" is sent as "1" only when the app is set to use the development push environment.
		if (SideMenuManager.AppInfo.useDevelopPush) {
			test = "1";
		}
		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(this);
		String current_token = preference.getString(
				GCMIntentServ.CURRENT_TOKEN_ID, "");
		if (current_token.equalsIgnoreCase("")) {
			return;
		}
		// The previous token defaults to a single space when none has been registered, and it is
		// sent as old_device_token.
		String old_token = preference.getString(GCMIntentServ.OLD_TOKEN_ID, " ");

		String version = "1";
		String os_tp = "A";

		String info;
		String regist_url;
		try {
			info = pushInfo.getString("info");
			regist_url = pushInfo.getString("regist_url");
		} catch (JSONException e) {
			return;
		}
		if (regist_url.equalsIgnoreCase("")) {
			return;
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("old_device_token", old_token);
		map.put("device_token", current_token);
		map.put("os_tp", os_tp);
		map.put("version", version);
		map.put("info", info);
		map.put("device", Build.DEVICE);
		map.put("os", Build.VERSION.RELEASE);
		map.put("test", test);

		// Only a successful post marks push as received and records the current token as the old
		// one, so a failed post is sent again with the same old token next time.
		try {
			if (WBUtils.post(regist_url, map)) {
				SharedPreferences.Editor editor = preference.edit();
				editor.putString("recieve_push", "1");
				editor.putString(GCMIntentServ.OLD_TOKEN_ID, current_token);
				editor.commit();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ログアウト
	//logout
	private void logout(final String url, final String name) {
		// OK/キャンセルダイアログ
		//dialog for OK/Cancel
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setMessage("ログアウトしてもよろしいでしょうか？");
		alertDlg.setCancelable(true);
		alertDlg.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						// クッキー削除
						//cookie clear
						deleteCookie();
						exchangeMenu(url, name);
					}
				});
		alertDlg.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDlg.show();
	}

	// ログアウト時のクッキー削除
	private void deleteCookie(){
		String cookie_url = getCookieURL();
		// No cookie for this origin means there is nothing to remove and the saved preference is
		// left as it is.
		if (cm.getCookie(cookie_url) == null) {
			return;
		}
		String[] cookies = cm.getCookie(cookie_url).split(";");
		cm.removeAllCookie();
		for (String c : cookies) {
			String name = c.split("=")[0];
			if (name.trim().equalsIgnoreCase("_cookie_appuser_info_")) {
				continue;
			} else {
				cm.setCookie(cookie_url, c);
			}
		}
		CookieSyncManager.getInstance().sync();
		preferences.edit().putString("cookie", cm.getCookie(cookie_url))
				.apply();
	}

	// クッキー読み込み
	private void loadCookie() {
		String cookie_url = getCookieURL();
		// preferencesから読み込み
		//read from preferences
		String saved_cookies = preferences.getString("cookie", "");
		String[] cookies = saved_cookies.split(";");

		// 自動ログインがオフならクッキーを復元しない
		//the cookie does not return if auto-login is off
		for (String c : cookies) {
			// A single _autologin_=0 pair anywhere in the saved string stops the restore before
			// any cookie is set.
			if (c.split("=")[0].trim().equals("_autologin_")
					&& c.split("=")[1].equals("0")) {
				return;
			}
		}

		for (String c : cookies) {
			cm.setCookie(cookie_url, c);
		}
		// 端末側のCookieに保存
		//save in device cookie
		CookieSyncManager.getInstance().sync();

		try {
			// しばらく待つ
			//wait for a while
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// クッキー保存
	//save cookie
	public void saveCookie() {
		String cookie_url = getCookieURL();
		if (cm.getCookie(cookie_url) == null) {
			return;
		}
		String cookie = cm.getCookie(cookie_url);
		String[] cookies = cookie.split(";");

		// preferencesに保存
		//Save in preferences
		SharedPreferences.Editor editor = preferences.edit();
		for (String c : cookies) {
			String[] set_cookie = c.split("=");
			// For example a _user_ value of "abc%40123" decodes to abc@123, giving app_keycode
			// "abc" and app_user_id "123"; double quotes are removed first.
			if (set_cookie[0].trim().equals("_user_")) {
				String app_keycode = "";
				try {
					app_keycode = URLDecoder.decode(set_cookie[1], "UTF-8")
							.replace("\"", "");
				} catch (UnsupportedEncodingException e) {
					Log.e("WindowMain.saveCookie()", e.getMessage());
				}
				editor.putString("app_keycode", app_keycode.split("@")[0]);
				editor.putString("app_user_id", app_keycode.split("@")[1]);
			} else if (set_cookie[0].trim().equals("PHPSESSID")) {
				editor.putString("session_id", set_cookie[1]);
			}
		}
		// The full cookie string is saved too, so loadCookie can restore every pair on the next
		// start.
		editor.putString("cookie", cm.getCookie(cookie_url));
		editor.apply();
	}

	// クッキーURL取得
	//get cookie URL
	public String getCookieURL() {
		String cookie_protocol = null;
		String cookie_domain = null;
		try {
			URL url = new URL(SideMenuManager.AppInfo.appUrl);
			cookie_protocol = url.getProtocol() + "://";
			cookie_domain = url.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return cookie_protocol + cookie_domain;
	}

	/**
	 * Sets the drawer width to 300dp, limited to 90% of the screen's shorter side. For example, at
	 * density 2.0, 300 * 2 + 0.5 gives 600px; on a 540px-wide portrait screen 600 > 540, so the
	 * width becomes 486.
	 */
	private void setMenuSize(MenuDrawer menuDrawer) {
		int menuSize = (int) (300 * getResources().getDisplayMetrics().density + 0.5f);

		int width;
		int height;
		Display display;
		display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		height = size.y;
		// Using the shorter side keeps the width the same in portrait and landscape.
		if (width > height) {
			width = height;
		}

		if (menuSize > width) {
			menuSize = (int) (width * 0.9);
		}
		menuDrawer.setMenuSize(menuSize);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String book_seq = intent.getStringExtra("book_seq");
		if (book_seq == null) {
			return;
		}
		Log.i("CordovaApp",
				"onNewIntent" + intent.getStringExtra("mem_id") + book_seq);
		mIntent = intent;
		pushAlert();
	}

	// プッシュで来た読み込みを行う
	// handle the book request that came with push
	public void pushAlert() {
		Log.i("CordovaApp", "pushAlert");
		if (mCommonApp.getLoadedBookshelf() == false) {
			// 本棚が読み込まれる前は処理しない
			//do nothing before the bookshelf is loaded
			return;
		}
		if (mIntent == null) {
			return;
		}
		String book_seq = mIntent.getStringExtra("book_seq");
		if (book_seq == null) {
			return;
		}
		String memId = mIntent.getStringExtra("mem_id");
		Log.i("CordovaApp", "pushAlert" + memId + book_seq);
		loadBookInfoTask(memId, book_seq);
		mIntent = null;

	}

	@Override
	public void onResume() {
		super.onResume();
		mCommonApp.setIsActive(true);

		// バージョンチェック
		//Version check
		if (SideMenuManager.AppInfo.useVersionCheck) {
			new Version().execute(mCommonApp.getPackageName());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mCommonApp.setIsActive(false);
	}

	/**
	 * A cached menu (version above zero) is shown at once; the download then replaces it only when
	 * its name differs or its version is newer.
	 */
	private void loadMenu() {
		SideMenuManager menumanager = mCommonApp.getSideMenuManager();
		if (menumanager.getVersion() > 0) {
			mMenuInterface.setMenus(menumanager.getJsonMenu());
		}
		// サーバーからメニューをダウンロードする
		//download menu from server
		new LoadMenuTask().execute("");
	}

	/**
	 * mBarTitleView is only assigned by setActionBar on Ice Cream Sandwich and later.
	 */
	public void setBarTitle(String title) {
		mBarTitleView.setText(title);
	}

	/**
	 * Installs the custom action bar layout and wires its left menu, title, back, custom and
	 * reload buttons; on older platforms none of these fields are set.
	 */
	private void setActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final ActionBar actionBar = getActionBar();

			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);

			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
					ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setCustomView(R.layout.custom_actionbar);
			// タイトルバーの左ボタン
			//title bar left button
			mLeftBarButton = (Button) findViewById(R.id.left_bar_button);
			// The builder is made once and reused by every tap of the left button.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			mLeftBarButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						// キーボードを隠す
						//keyboard hidden
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					// While books are being deleted the drawer stays shut and a notice is shown
					// instead.
					if (Const.isDeletingBooks == true) {
						//本の削除中はメニューを開かない
						//do not open the menu while books are being deleted
						builder.setMessage("削除中の本が存在します。削除が終わるまでお待ちください。")
								.setCancelable(true)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											
											}
										});
						builder.show();	
						return;
					} else {
						mMenuDrawer.toggleMenu();
					}
				}
			});

			// 中央の文字
			//title bar text
			mBarTitleView = (TextView) findViewById(R.id.bar_title);
			if (SideMenuManager.AppInfo.appType.equals("pre-select") == true) {
				mBarTitleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						logout(SideMenuManager.AppInfo.appUrl,
								SideMenuManager.AppInfo.menuName);
					}
				});
			}
			// 戻るボタン
			//back button
			mBackBarButton = (Button) findViewById(R.id.back_bar_button);
			mBackBarButton.setVisibility(View.GONE);
			mBackBarButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When going back from a search or category page, the active menu's URL is
					// reset to the page saved under "backPage" by the custom button.
					mMenuInterface.goBackWebView();
					if (Const.getCurrentPageFromBookInfo().indexOf("search") > -1
							|| Const.getCurrentPageFromBookInfo().indexOf(
									"category") > -1) {
						mMenuInterface.activeMenuInfo().menuUrl = Const
								.getDataToString("backPage");
					}
				}
			});

			mCustomBarButton = (Button) findViewById(R.id.custom_bar_button);
			mCustomBarButton.setVisibility(View.GONE);
			mCustomBarButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Before the custom button's page loads, the current menu URL is saved as
					// "backPage" and the menu URL moves to the custom page, so the back button can
					// restore it.
					WebAppInterface wbObj = mMenuInterface.activeMenuInfo().wbWebView
							.getWebAppInterface();
					MenuInfo mi = mMenuInterface.activeMenuInfo();
					Const.setCurrentPageToBookInfo(wbObj.mCustomBtnUrl);
					Const.putData("backPage", mi.menuUrl);
					mi.menuUrl = wbObj.mCustomBtnUrl;
					wbObj.pushCustomBtn();
				}
			});

			// タイトルバーの右ボタン
			//title bar right button
			mReloadBarButton = (Button) findViewById(R.id.right_bar_button);
			mReloadBarButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMenuInterface.reload();
				}
			});
		}
	}

	public void hideActionBar() {
		getActionBar().hide();
	}

	public void showActionBar() {
		getActionBar().show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			mMenuDrawer.toggleMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		final int drawerState = mMenuDrawer.getDrawerState();
		if (drawerState == MenuDrawer.STATE_OPEN
				|| drawerState == MenuDrawer.STATE_OPENING) {
			mMenuDrawer.closeMenu();
			return;
		}
		MenuInfo menuInfo = mMenuInterface.activeMenuInfo();
		if (menuInfo.webviews.size() > 1) {
			mMenuInterface.goBackWebView();
		} else {
			super.onBackPressed();
		}
	}

	// サイドメニュー変更
	//side menu change
	public void exchangeMenu(String url, String name) {
		mCommonApp.getSideMenuManager().loadLocalMenu(name);
		mCommonApp.getSideMenuManager().setCurrentUrl(url);
		loadMenu();
	}

	/**
	 * Switches straight to the bookshelf container for the book viewer, setting activeIndex
	 * without going through change, so the title and bar buttons are left as they were.
	 */
	public void openedViewer() {
		hideActionBar();

		mMenuInterface.getMenuInfo(mMenuInterface.activeIndex).viewGroup.setVisibility(View.GONE);
		mMenuInterface.activeIndex = mMenuInterface.bookshelfIndex;
		mMenuInterface.getMenuInfo(mMenuInterface.bookshelfIndex).viewGroup.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCommonApp.getCordovaApp().finish();
		System.exit(0);
	}

	/**
	 * iconUrl is taken as the name of a string resource; when no such resource exists the button
	 * is still shown but keeps its old text.
	 */
	public void setCustomBtn(String iconUrl) {
		mCustomBarButton.setVisibility(View.VISIBLE);
		int resID = mContext.getResources().getIdentifier(iconUrl, "string",
				mContext.getPackageName());
		if (resID == 0)
			return;
		mCustomBarButton.setText(resID);
	}

	public SideMenuAdapter getMenuAdapter() {
		return mMenuAdapter;
	}

	// 書籍情報読み込みタスクの呼び出し
	//call the book info load task
	public void loadBookInfoTask(String memId, String bookSeq) {
		mMenuInterface.change(0);
		new LoadBookInfoTask().execute(memId, bookSeq);
	}

	// バージョンチェック
	private class Version extends AsyncTask<String, Void, String> {
		String versionName, rtn, packageName;
		AlertDialog.Builder alt_bld;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Reads the store page (AppInfo.storeUrl) and takes the text of the last ".content" element whose
		 * itemprop is "softwareVersion". It returns null when none is found or the request fails,
		 * which skips the dialog.
		 */
		@Override
		protected String doInBackground(String... params) {
			org.jsoup.nodes.Document doc;
			Elements elmts;

			try {
				packageName = params[0];
				doc = Jsoup
						.connect(
								SideMenuManager.AppInfo.storeUrl
										+ packageName).get();

				elmts = doc.select(".content");
				for (Element elmt : elmts) {
					if (elmt.attr("itemprop").equals("softwareVersion")) {
						rtn = elmt.text();
					}
				}
				return rtn;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String rtn) {
			// versionName is read from the installed package; a NameNotFoundException is only
			// printed.
			PackageInfo packageInfo = null;
			if (rtn == null) {
				return;
			}
			try {
				packageInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			versionName = packageInfo.versionName;
			this.rtn = rtn;
			alt_bld = new AlertDialog.Builder(mContext);
			// compare(store, installed) is false only when the store version sorts after the
			// installed one, and only then is the dialog shown.
			if (!compare(this.rtn, versionName)) {
				alt_bld.setMessage(
						"新しいアプリが公開されました。最新バージョンにアップデードしてください。")
						.setCancelable(false)
						.setPositiveButton("マーケットへ移動",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setData(Uri
												.parse(SideMenuManager.AppInfo.storeUrl
														+ packageName));
										startActivity(intent);
										// Finishing after launching the store keeps the outdated
										// app from being used.
										finish();
									}
								});
				AlertDialog alert = alt_bld.create();
				alert.setTitle("アップデートお知らせ");
				alert.show();
			}
			super.onPostExecute(rtn);
		}
	}

	/**
	 * Returns true when inst is at or below toCheck in normalized form. For example "1.3" gives "
	 * 1   3" and "1.2.10" gives "   1   2  10"; the first difference is '3' against '2', so "1.3"
	 * is greater and the result is false.
	 */
	public boolean compare(String inst, String toCheck) {
		String instVersion = normalisedVersion(inst);
		String toCheckVersion = normalisedVersion(toCheck);

		return instVersion.compareTo(toCheckVersion) <= 0;
	}

	public String normalisedVersion(String version) {
		return normalisedVersion(version, ".", 4);
	}

	/**
	 * Right-pads each sep-separated part to maxWidth characters with spaces so that string order
	 * follows numeric order. A part longer than maxWidth is kept whole, not cut, and a version
	 * with fewer parts sorts before a longer one that starts the same.
	 */
	public String normalisedVersion(String version, String sep, int maxWidth) {
		String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
		StringBuilder sb = new StringBuilder();
		for (String s : split) {
			sb.append(String.format("%" + maxWidth + 's', s));
		}
		return sb.toString();
	}

	/**
	 * One side menu entry. Section headers use only name and colors. Page items get a ViewFlipper
	 * whose children are the pages opened in that menu, with webviews in the same order and
	 * wbWebView the top one; event items have an event and no container.
	 */
	public class MenuInfo {
		String menuName;
		String menuUrl;
		String icon;
		int textColor;
		int background;
		/**
		 * Position among the real items only, equal to the entry's index in MenuInterface.sMenus;
		 * section headers are not counted.
		 */
		int menuIndex;
		JSONObject event;
		public WBWebView wbWebView;

		// ViewFlipper；ビューの切り替え用コンテナ
		//ViewFlipper: change view container
		ViewFlipper viewGroup;
		ArrayList<WBWebView> webviews = new ArrayList<WBWebView>();
	}

	/**
	 * Owns the built menu entries and which one is shown. activeIndex and newIndex index sMenus,
	 * not adapter positions, and bookshelfIndex stays -1 when the menu has no bookshelf entry.
	 */
	public class MenuInterface {
		private int activeIndex;
		private int newIndex;
		private ArrayList<MenuInfo> sMenus = new ArrayList<MenuInfo>();
		public int bookshelfIndex = -1;
		/**
		 * False while a back or go-to-first animation runs, so a second back cannot start until
		 * the first has removed its view.
		 */
		private boolean backable = true;
		MenuDrawer sMenuDrawer;
		private int returnIndex;

		public MenuInterface(MenuDrawer menuDrawer) {
			sMenuDrawer = menuDrawer;
		}

		/**
		 * Rebuilds the whole side menu from the menu JSON: clears old containers and list, applies
		 * theme colors (defaults fill missing keys), loads the logo, then creates an entry for
		 * each element of "menus". A JSONException stops the build where it occurred, and entries
		 * added before it stay.
		 */
		public void setMenus(JSONObject menus) {
			JSONArray menuArray;
			try {
				newIndex = activeIndex = 0;
				bookshelfIndex = -1;

				// メニュー変更に伴う処理
				//process for change menu
				int menuCnt = sMenus.size();
				// Old web views are dropped from each container before mViewGroup is cleared, so
				// no view stays attached to an entry that is discarded.
				for (int i = 0; i < menuCnt; i++) {
					sMenus.get(i).wbWebView = null;
					if (sMenus.get(i).viewGroup != null) {
						sMenus.get(i).viewGroup.removeAllViews();
					}
				}
				mViewGroup.removeAllViews();
				sMenus.clear();
				mMenuAdapter = new SideMenuAdapter(
						mMenuDrawer.getContext());
				mMenuListView.setAdapter(mMenuAdapter);
				int secFontColor = 0;

				JSONObject theme = menus.getJSONObject("theme");

				String menuColor = WBUtils.getStringByJson(theme, "topbg",
						"#4CA1FF");
				String menuFontColor = WBUtils.getStringByJson(theme, "topcolor",
						"#ffffff");
				String logoColor = WBUtils.getStringByJson(theme, "logobg", "#cfcfcf");
				String sideColor = WBUtils.getStringByJson(theme, "menubg", "#cfcfcf");
				String secHeaderColor = WBUtils.getStringByJson(theme, "secbg", "#00000000");
				String itemBackColor = WBUtils.getStringByJson(theme, "itmbg", "#00000000");
				String secHeaderFontColor = WBUtils.getStringByJson(theme, "secfon", "#000000");
				String itemTextColor = WBUtils.getStringByJson(theme, "itmfon", "#000000");
				String selectedItemColor = WBUtils.getStringByJson(theme, "selitm", "#000000");
				String logoUrl = WBUtils.getStringByJson(theme, "logo", "");
				if (menuFontColor.equalsIgnoreCase("") == false) {
					secFontColor = Color.parseColor(menuFontColor);
					mLeftBarButton.setTextColor(secFontColor);
					mBackBarButton.setTextColor(secFontColor);
					mBarTitleView.setTextColor(secFontColor);
					mCustomBarButton.setTextColor(secFontColor);
					mReloadBarButton.setTextColor(secFontColor);
				}
				if (logoUrl.equalsIgnoreCase("") == false) {
					String menuname = WBUtils.getStringByJson(menus, "name",SideMenuManager.DEFAULT_SIDE_MENU);
					DownloadLogoTask dlt = new DownloadLogoTask();
					dlt.execute(logoUrl, menuname);
				} else {
					mLogo.setVisibility(View.INVISIBLE);
				}
				mLogoText.setVisibility(View.GONE);
				mMenuAdapter.setSelectedColor(Color.parseColor(selectedItemColor));
				mMenuListView.setBackgroundColor(Color.parseColor(sideColor));
				mLogoWrap.setBackgroundColor(Color.parseColor(logoColor));

				ColorDrawable cd = new ColorDrawable(Color.parseColor(menuColor));
				getActionBar().setBackgroundDrawable(cd);

				menuArray = menus.getJSONArray("menus");
				int menuLength = menuArray.length();
				// The count includes section headers, so one header and one item still enable the
				// menu button.
				if (menuLength < 2) {
					mIsMenuButton = false;
				} else {
					mIsMenuButton = true;
				}
				int menuIndex = 0;
				for (int i = 0; i < menuLength; i++) {
					JSONObject menu = menuArray.getJSONObject(i);

					// tp 0 marks a section header; any other value is a selectable item.
					int tp = menu.getInt("tp");
					MenuInfo menuinfo = new MenuInfo();

					menuinfo.menuName = menu.getString("nm");
					if (tp == 0) {
						String secHeaderS = WBUtils.getStringByJson(menu, "bg", secHeaderColor);
						String secFontS = WBUtils.getStringByJson(menu, "fon",secHeaderFontColor);
						menuinfo.textColor = Color.parseColor(secFontS);
						menuinfo.background = Color.parseColor(secHeaderS);
						mMenuAdapter.addSectionHeaderItem(menuinfo);
					} else {
						String itmIcon = WBUtils.getStringByJson(menu, "ic", "");
						String itmColor = WBUtils.getStringByJson(menu, "bg", itemBackColor);
						String itmFontColor = WBUtils.getStringByJson(menu, "fon", itemTextColor);
						JSONObject itmEvent = null;
						if (!menu.isNull("event")) {
							itmEvent = menu.getJSONObject("event");
						}
						menuinfo.icon = itmIcon;
						menuinfo.textColor = Color.parseColor(itmFontColor);
						menuinfo.background = Color.parseColor(itmColor);
						menuinfo.menuIndex = menuIndex;
						menuinfo.menuUrl = menu.getString("ur");
						if (itmEvent != null) {
							menuinfo.event = itmEvent;
						} else {
							menuinfo.viewGroup = new ViewFlipper(mContext);
							menuinfo.viewGroup
									.setBackgroundColor(Color.WHITE);
							menuinfo.viewGroup.setVisibility(View.GONE);
							// Each container is added at child index 0 and starts hidden; change
							// makes the chosen one visible.
							mViewGroup.addView(
									menuinfo.viewGroup, 0);
							// 本棚は特別扱い
							//bookshelf is special treatment
							if (!menuinfo.menuUrl.equalsIgnoreCase("bookshelf")) {
								menuinfo.wbWebView = new WBWebView(
										sMenuDrawer.getContext(),
										menuinfo);

							} else {
								if (menuinfo.menuUrl.startsWith("http") == false) {
									menuinfo.menuUrl = "file:///android_asset/"
											+ menuinfo.menuUrl;
								}
								bookshelfIndex = menuIndex;

								ViewGroup parentPage = (ViewGroup) mCommonApp
										.getWebView().getView().getParent();
								// The shared web view is detached from its previous parent first,
								// since a view can have only one parent.
								if (parentPage != null) {
									parentPage.removeAllViews();
								}
								menuinfo.viewGroup.addView(mCommonApp.getWebView()
										.getView());

							}
						}
						mMenuAdapter.addItem(menuinfo);
						sMenus.add(menuinfo);
						menuIndex++;
					}
				}
				// The first real item becomes the starting page: its title is shown, its URL
				// loaded, its bookshelf info refreshed, and it is made active.
				MenuInfo menuinfo = sMenus.get(0);
				mBarTitleView.setText(menuinfo.menuName);
				menuinfo.wbWebView.setLoadUrl(menuinfo.menuUrl);
				menuinfo.wbWebView.getWebAppInterface().changeBookshelfInfo();
				change(menuinfo);

			} catch (JSONException e) {
			}
		}

		public void setReturnIndex(int index) {
			returnIndex = index;
		}

		public int getReturnIndex() {
			return returnIndex;
		}

		/**
		 * Returns null for an index at or past the end of the list.
		 */
		public MenuInfo getMenuInfo(int index) {
			if (sMenus.size() <= index) {
				return null;
			}
			return sMenus.get(index);
		}

		public MenuInfo activeMenuInfo() {
			return getMenuInfo(activeIndex);
		}

		/**
		 * The bookshelf reloads the shared web view at its current URL; other menus go back to
		 * their original page.
		 */
		public void reload() {
			MenuInfo menuInfo = activeMenuInfo();
			if (menuInfo.menuIndex == mMenuInterface.bookshelfIndex) {
				mCommonApp.getWebView().loadUrl(mCommonApp.getWebView().getUrl());
			} else {
				menuInfo.wbWebView.reloadOriginal();
			}
		}

		@JavascriptInterface
		public void change(final MenuInfo menuInfo) {
			Log.i("menu index", "activeIndex " + mMenuInterface.activeIndex
					+ " currentIndex " + menuInfo.menuIndex);
			newIndex = menuInfo.menuIndex;
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getMenuInfo(activeIndex).viewGroup.setVisibility(View.GONE);

					menuInfo.viewGroup.setVisibility(View.VISIBLE);
					activeIndex = newIndex;
					mBarTitleView.setText(menuInfo.menuName);

					// A page already loaded gets the transitionsview(0) script instead of being
					// loaded again; a web view with no URL yet loads menuUrl on first use.
					if (newIndex == mMenuInterface.bookshelfIndex) {
						mCommonApp.getWebView()
								.loadUrl(
										"javascript:transitionsview(0)");
					} else {

						if (menuInfo.wbWebView != null) {
							if (menuInfo.wbWebView.getUrl() == null) {
								menuInfo.wbWebView
										.setLoadUrl(menuInfo.menuUrl);
							} else {
								menuInfo.wbWebView.loadUrl("javascript:transitionsview(0)");
							}
						}
					}
					mMenuDrawer.closeMenu();
					setActionBarButton();
				}
			});
		}

		@JavascriptInterface
		public void change(final int index) {
			change(getMenuInfo(index));
		}

		/**
		 * Pushes webView onto the menu's page stack and makes it current. The first page is added
		 * as is; later ones slide in from the right, starting invisible until the out animation
		 * ends.
		 */
		public void addWebView(final MenuInfo menuInfo,
				final WBWebView webView) {
			menuInfo.webviews.add(webView);
			menuInfo.viewGroup.addView(webView);
			menuInfo.wbWebView = webView;
			if (menuInfo.webviews.size() > 1) {
				webView.setAlpha(0.0f);
				mCustomBarButton.setVisibility(View.GONE);

				menuInfo.viewGroup.setInAnimation(AnimationUtils
						.loadAnimation(mContext,
								R.anim.push_left_in));
				menuInfo.viewGroup.setOutAnimation(AnimationUtils
						.loadAnimation(mContext,
								R.anim.push_left_out));
				menuInfo.viewGroup.getOutAnimation()
						.setAnimationListener(
								new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										// The listener removes itself, so it handles only this
										// transition and not later ones on the same container.
										menuInfo.viewGroup
												.getOutAnimation()
												.setAnimationListener(
														null);
										webView.setAlpha(255f);
										showBackButton();
									}
								});
				menuInfo.viewGroup.showNext();
			}
		}

		/**
		 * Goes back to the menu's first page: the list entries above it are removed at once, but
		 * their views are removed only when the slide animation ends.
		 */
		public void goFirstWebView() {
			final MenuInfo menuInfo = activeMenuInfo();
			final int cnt = menuInfo.webviews.size();
			for (int i = 1; i < cnt; i++) {
				menuInfo.webviews.remove(1);
			}

			backable = false;
			menuInfo.viewGroup
					.setInAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.push_right_in));
			menuInfo.viewGroup
					.setOutAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.push_right_out));
			menuInfo.viewGroup.getOutAnimation()
					.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Removing child 1 cnt-1 times deletes every page above the first, as
							// each removal shifts the next page down to index 1.
							for (int i = 1; i < cnt; i++) {
								menuInfo.viewGroup
										.removeView(menuInfo.viewGroup
												.getChildAt(1));
							}
							menuInfo.viewGroup.getOutAnimation()
									.setAnimationListener(null);
							menuInfo.wbWebView = (WBWebView) menuInfo.viewGroup
									.getCurrentView();
							backable = true;
							setActionBarButton();
						}
					});
			menuInfo.viewGroup.setDisplayedChild(0);
		}

		/**
		 * Pops the top page with a slide to the right. The list entry goes at once, while the view
		 * is removed when the animation ends so it stays visible during the slide.
		 */
		public void goBackWebView() {
			final MenuInfo menuInfo = activeMenuInfo();
			if (backable && menuInfo.webviews.size() > 1) {
				backable = false;
				final int cnt = menuInfo.webviews.size() - 1;
				menuInfo.webviews.remove(cnt);
				menuInfo.viewGroup
						.setInAnimation(AnimationUtils.loadAnimation(
								mContext, R.anim.push_right_in));
				menuInfo.viewGroup
						.setOutAnimation(AnimationUtils.loadAnimation(
								mContext, R.anim.push_right_out));
				menuInfo.viewGroup.getOutAnimation()
						.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(
									Animation animation) {
							}

							@Override
							public void onAnimationRepeat(
									Animation animation) {
							}

							@Override
							public void onAnimationEnd(
									Animation animation) {
								String pageTitle;
								menuInfo.viewGroup
										.removeView(menuInfo.viewGroup
												.getChildAt(cnt));
								menuInfo.viewGroup.getOutAnimation()
										.setAnimationListener(null);
								menuInfo.wbWebView = (WBWebView) menuInfo.viewGroup
										.getCurrentView();
								backable = true;
								// cnt is the index of the removed page, so 1 means only the first
								// page remains and the back button gives way to the menu button.
								if (cnt == 1) {
									hideBackButton();
								}
								setCustomBtn();
								pageTitle = menuInfo.wbWebView
										.getWebAppInterface().getTitle();
								if (pageTitle != null) {
									mBarTitleView.setText(pageTitle);
								}
								// When the menu URL is a web address, the current page is recorded
								// and the shared book list is pushed to the page now showing, as
								// on a menu tap.
								if (menuInfo.menuUrl.indexOf("http", 0) > -1) {
									Const.setCurrentPageToBookInfo(menuInfo.menuUrl);
									String bookinfo = Const
											.createAddDataScript(
													"javascript:windowRouter.resetBookList('%s')",
													new JSONObject(
															Const.bookListInfo));
									menuInfo.wbWebView
											.getWebAppInterface()
											.setWebViewPage(
													bookinfo,
													menuInfo,
													mCommonApp
															.getWindowMain());
								}
							}
						});
				menuInfo.viewGroup.showPrevious();
			}
		}

		/**
		 * The left menu button comes back only when the menu has two or more entries.
		 */
		private void hideBackButton() {
			mBackBarButton.setVisibility(View.GONE);
			
			if (mIsMenuButton) {
				mLeftBarButton.setVisibility(View.VISIBLE);
			} else {
				mLeftBarButton.setVisibility(View.GONE);
			}
		}

		private void showBackButton() {
			mBackBarButton.setVisibility(View.VISIBLE);
			mLeftBarButton.setVisibility(View.GONE);
		}

		/**
		 * The custom button shows only when the current page's interface reports a non-empty
		 * button icon.
		 */
		private void setCustomBtn() {
			MenuInfo menuInfo = activeMenuInfo();
			if (menuInfo.wbWebView == null) {
				mCustomBarButton.setVisibility(View.GONE);
				return;
			}
			String btnIcon = menuInfo.wbWebView.getWebAppInterface()
					.getCustomBtnIcon();
			if (btnIcon == null || btnIcon.equalsIgnoreCase("")) {
				mCustomBarButton.setVisibility(View.GONE);
			} else {
				mCustomBarButton.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Refreshes the bar after a page change: reload hidden for the bookshelf, custom button
		 * per page, and back or menu button by stack depth. A menu with no web view stops after
		 * the custom button.
		 */
		public void setActionBarButton() {
			MenuInfo menuinfo = activeMenuInfo();
			if (menuinfo.menuIndex == mMenuInterface.bookshelfIndex) {
				mReloadBarButton.setVisibility(View.GONE);
			}
			setCustomBtn();
			if (menuinfo.wbWebView == null) {
				return;
			}
			if (menuinfo.webviews.size() > 1) {
				showBackButton();
			} else {
				hideBackButton();
			}
			if (menuinfo.menuIndex == mMenuInterface.bookshelfIndex) {
				mReloadBarButton.setVisibility(View.GONE);
			} else {
				mReloadBarButton.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Downloads the menu JSON from the SideMenuManager's current URL. doInBackground returns 0 to
	 * apply the new menu, 1 on a network or JSON failure, and 2 when the menu is unchanged.
	 */
	public class LoadMenuTask extends AsyncTask<String, Integer, Integer> {
		private JSONObject jsonMenu;

		@Override
		protected Integer doInBackground(String... menuid) {
			try {
				SideMenuManager menumanager = mCommonApp
						.getSideMenuManager();
				String urlMenu = menumanager.getCurrentUrl();

				URL httpurl = null;
				URLConnection urlconn = null;
				httpurl = new URL(urlMenu);
				if (urlMenu.startsWith("https")) {
					HttpsURLConnection conn = (HttpsURLConnection)httpurl.openConnection();
					// HTTPS redirects are not followed, so a redirect response is read as the body
					// and usually fails JSON parsing, which is result 1.
					conn.setInstanceFollowRedirects(false);
					urlconn = conn;
				} else {
					urlconn = (HttpURLConnection)httpurl.openConnection();
				}
				urlconn.setRequestProperty("User-Agent",WBUtils.getCustomUserAgent(urlconn));
				// The WebView's cookies for the menu URL are sent, so the server sees the same
				// session as the pages.
				urlconn.addRequestProperty("Cookie",CookieManager.getInstance().getCookie(urlMenu));
				InputStream is = urlconn.getInputStream();
				
				try {
					jsonMenu = WBUtils.convertInputStreamToJSONObject(is);

					int version = jsonMenu.getInt("version");
					// menuname
					String menuname = WBUtils.getStringByJson(jsonMenu, "name", SideMenuManager.DEFAULT_SIDE_MENU);

					// 現在のメニュー
					//current menu
					int curVersion = menumanager.getVersion();
					String curMenuName = menumanager.getMenuName();
					
					// The menu is saved even when it will not be applied, and push registration
					// and the pending push run on each successful parse.
					menumanager.saveMenu(jsonMenu);
					registPush();
					pushAlert();

					// メニュー名が違うか、同じメニューでバージョンが新しければ反映する
					//apply if the menu name differs or the same menu has a newer version
					if (menuname.equalsIgnoreCase(curMenuName) == false
							|| (menuname.equalsIgnoreCase(curMenuName) 
									&& version > curVersion)) {
						return 0;
					}
				} catch (JSONException e) {
					return 1;
				} catch (IOException e) {
					return 1;
				} 

			} catch (IOException e) {
				return 1;
			} 

			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
		  	// On failure while online the saved menu is recovered and the download is tried again:
		  	// one initial attempt and up to two retries, as the counter stops at three.
		  	if(result == 0) {
				mMenuInterface.setMenus(jsonMenu);
				mCntTryMenu = 0;
			} else if (result == 1 && WBUtils.isOnline(mContext)) {
				mCommonApp.getSideMenuManager().recoverMenu();
				mCntTryMenu++;
				if (mCntTryMenu < 3) {
					new LoadMenuTask().execute("");
				}
			}
		}
	}

	// 書籍情報読み込み
	//book info loading
	public class LoadBookInfoTask extends AsyncTask<String, Integer, Integer> {
		private String memId;
		private String bookSeq;
		private JSONObject bookInfo;

		@Override
		protected Integer doInBackground(String... params) {
			try {
				memId = params[0];
				bookSeq = params[1];

				SideMenuManager menumanager = mCommonApp.getSideMenuManager();
				// The URL is the base followed by memId, "/", and bookSeq.
				String urlBookInfo = menumanager.getUrlBookInfo()
						+ memId + "/" + bookSeq;

				URL httpurl = new URL(urlBookInfo);
				URLConnection urlconn = httpurl.openConnection();
				InputStream is = urlconn.getInputStream();
				try {
					bookInfo = WBUtils.convertInputStreamToJSONObject(is);
				} catch (JSONException e) {
					return 1;
				} catch (IOException e) {
					return 1;
				}
			} catch (IOException e) {
				return 1;
			}

			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 2) {
				try {
					// 詳細情報をwebviewでhtmlを開き表示させる
					// show the detail information as html in a webview
					if (bookInfo.getString("detailinfo_flag").equalsIgnoreCase(
									"1")) {
						SideMenuManager menumanager = mCommonApp.getSideMenuManager();
						// 詳細情報のURLを取得
						//get the URL of the details
						String urlBookInfo = menumanager.urlDetail();
						if (urlBookInfo != null) {
							urlBookInfo += memId + "/" + bookSeq;
							mMenuInterface.activeMenuInfo().wbWebView
									.getWebAppInterface().newWebView(urlBookInfo);
							mMenuInterface.activeMenuInfo().wbWebView
								.getWebAppInterface()
								.closeViewerToLibrary("");
						}
					} else {
						// 書籍をビューアで開く
						//Open the book in the viewer
						String bookPath = bookInfo.getString("stream_url");
						JSONObject json = new JSONObject();

						// The viewer receives bookPath, keys holding memId then bookSeq, and the
						// two ids again as separate fields.
						json.put("bookPath", bookPath);
						JSONArray keys = new JSONArray();
						keys.put(memId);
						keys.put(bookSeq);
						json.put("keys", keys);
						json.put("bookSeq", bookSeq);

						json.put("memId", memId);

						mMenuInterface.activeMenuInfo().wbWebView
								.getWebAppInterface().interfaceOpenBookStream(
										json.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ロゴ画像
	//logo graphics
	public class DownloadLogoTask extends AsyncTask<String, Integer, Boolean> {
		Bitmap bm;
		String menuName;

		@Override
		protected Boolean doInBackground(String... param) {
			try {
				String logoUrl = param[0];
				menuName = param[1];
				URL httpurl = new URL(logoUrl);
				URLConnection urlconn = httpurl.openConnection();
				InputStream is = urlconn.getInputStream();
				SideMenuManager sideMenuManager = mCommonApp.getSideMenuManager();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				byte[] byteBuffer = new byte[1024];
				int readBytes = 0;
				try {
					// Reads in 1 KB chunks until read no longer returns a positive count; the
					// stream is closed even if a read throws.
					while ((readBytes = is.read(byteBuffer)) > 0) {
						byteArrayOutputStream.write(byteBuffer, 0, readBytes);
					}
				} finally {
					is.close();
				}

				byte[] logobuf = byteArrayOutputStream.toByteArray();
				bm = BitmapFactory.decodeByteArray(logobuf, 0, logobuf.length);
				sideMenuManager.saveLogo(menuName, logobuf);
			} catch (IOException e) {
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == false) {
				SideMenuManager sideMenuManager = mCommonApp.getSideMenuManager();
				bm = sideMenuManager.localLogo(menuName);
			}
			// The image stays as it was when neither the download nor the saved copy gives a
			// decodable bitmap.
			if (bm != null) {
				mLogo.setVisibility(View.VISIBLE);
				mLogo.setImageBitmap(bm);
			}
		}
	}
}
