/*
 * Loads app settings from the bundled appinfo/info.xml into the static AppInfo fields, and keeps
 * the current side-menu JSON with its version and URL. Menus are kept in default shared
 * preferences as one JSON object keyed by menu name, with the last saved name stored beside it.
 * The constructor reads info.xml first and then restores that menu. When the bundled app_version
 * is newer than the stored one, recoverMenu removes the saved menus and falls back to app_url with
 * version 0. Menu logos are written as logo.png in a per-menu folder under the app's files
 * directory.
 */
package jp.cyletix.webapp;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.cyletix.common.CommonApp;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * SideMenuManager
 * サイドメニュー内容関連のデータ/ロジックを整理
 * 
 */
public class SideMenuManager {
	/**
	 * Preference key for the JSON object that maps each menu name to its saved menu.
	 */
	public final static String SIDE_MENU_DATAS = "wb_webapp_side_menu_datas";
	/**
	 * Preference key for the name of the menu saved most recently, which loadLocalMenu() restores.
	 */
	public final static String SIDE_MENU_NAME = "wb_webapp_side_menu_name";
	public final static String DEFAULT_SIDE_MENU = "default";
	/**
	 * Preference key for the app_version that recoverMenu recorded last.
	 */
	public final static String PREFERENCE_APP_VERSION = "wb_sidemenu_app_version";

	/**
	 * Static values filled by loadInfo from info.xml and read elsewhere, for example senderId in
	 * CordovaApp.registGCM.
	 */
	public static class AppInfo {
		public static boolean useVersionCheck;
		public static boolean useDevelopPush;
		public static String appType;
		public static String appUrl;
		public static String menuName;
		public static int appVersion;
		public static String senderId;
		public static String storeUrl;
	};

	private CommonApp mCommonApp;
	private JSONObject mJsonMenu;
	private String mMenuDir;

	private JSONObject mAppInfo;
	
	private int mVersion;
	private String mCurrentUrl;
	
	public SideMenuManager(CommonApp commonApp) {
		mVersion = 0;
		mCommonApp = commonApp;
		// Logos go to <files>/menu/<name>/logo.png; the trailing slash lets a menu name be
		// appended directly.
		mMenuDir = mCommonApp.getFilesDir().getAbsolutePath()+"/menu/";
		
		//構成情報を読込
		loadInfo();
		// loadInfo must run first, because loadLocalMenu compares against AppInfo.appVersion and
		// falls back to AppInfo.appUrl.
		loadLocalMenu();
	}

	/**
	 * 構成情報を読込
	 */
	private void loadInfo() {
		// Starts as an empty object, so getAppInfo never returns null even when the asset or its
		// appinfo element cannot be read.
		mAppInfo = new JSONObject();
		AssetManager assetManager = mCommonApp.getResources().getAssets();
		try {
			InputStream is = assetManager.open("appinfo/info.xml");
			String res = WBUtils.convertStreamToString(is);
			try {
				// Keys are read in order, and the first missing or mistyped key stops the rest.
				// For example, a missing app_type leaves appType, appUrl, menuName, appVersion,
				// senderId, storeUrl and mCurrentUrl unchanged.
				mAppInfo = XML.toJSONObject(res).getJSONObject("appinfo");
				AppInfo.useVersionCheck = mAppInfo.getBoolean("use_version_check");
				AppInfo.useDevelopPush = mAppInfo.getBoolean("use_develop_push");
				AppInfo.appType = mAppInfo.getString("app_type");
				AppInfo.appUrl = mAppInfo.getString("app_url");
				AppInfo.menuName = mAppInfo.getString("menu_name");
				AppInfo.appVersion = mAppInfo.getInt("app_version");
				AppInfo.senderId = mAppInfo.getString("sender_id");
				AppInfo.storeUrl = mAppInfo.getString("store_url");
				mCurrentUrl = AppInfo.appUrl;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public JSONObject getAppInfo() {
		return this.mAppInfo;
	}
	
	/**
	 * Saves the bundled version, so this reset runs only once per version increase. It then
	 * deletes the saved menu name and all saved menus and resets to app_url with version 0.
	 */
	public void recoverMenu() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCommonApp);
 		final SharedPreferences.Editor editor = preferences.edit();
		
 		editor.putInt(SideMenuManager.PREFERENCE_APP_VERSION, AppInfo.appVersion);
		editor.remove(SideMenuManager.SIDE_MENU_NAME);
		editor.remove(SideMenuManager.SIDE_MENU_DATAS);
		editor.commit();

		currentMenuInit(null);
		
		
	}

	/**
	 * A null menu means the defaults. Otherwise version is read before url, so a missing version
	 * keeps both old values, and a missing url keeps the old URL with the new version.
	 */
	private void currentMenuInit(JSONObject menu) {
		if (menu == null) {
			mVersion = 0;
			mCurrentUrl = AppInfo.appUrl;
			return;
		}
		try {
			mVersion = menu.getInt("version");
			mCurrentUrl = menu.getString("url");
		} catch (JSONException e) {
		}
	}
	
	/**
	 * If nothing is saved yet, the stored text is not JSON, or menuName has no entry, mJsonMenu
	 * becomes null and the defaults apply.
	 */
	public void loadLocalMenu(String menuName) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCommonApp);
		JSONObject menus;
		String menusData = preferences.getString(SideMenuManager.SIDE_MENU_DATAS, "");
		try {
			menus = new JSONObject(menusData);
			mJsonMenu = menus.getJSONObject(menuName);
			currentMenuInit(mJsonMenu);
		} catch (JSONException e) {
			// local一時保存されているのがjson形式出ない場合はnull
			mJsonMenu = null;
			currentMenuInit(null);
		}
	}

	public void loadLocalMenu() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCommonApp);
		
		// Defaults to 0 when never stored, so any positive bundled app_version triggers
		// recoverMenu on first run. For example, a stored 3 against a bundled 4 also resets.
		int version = preferences.getInt(SideMenuManager.PREFERENCE_APP_VERSION, 0);
		if (AppInfo.appVersion > version) {
			recoverMenu();
			return;
		}
		
		String menuName = preferences.getString(SideMenuManager.SIDE_MENU_NAME, "");
		loadLocalMenu(menuName);
	}
	
	/**
	 * The saved menu becomes mJsonMenu at once, but mVersion and mCurrentUrl change only on the
	 * next loadLocalMenu.
	 */
	public void saveMenu(JSONObject menu) {
		if (menu == null) {
			return;
		}
		
		// A menu without a name is saved and selected under "default".
		String menuName = WBUtils.getStringByJson(menu, "name", SideMenuManager.DEFAULT_SIDE_MENU);
		mJsonMenu = menu;
		JSONObject menus = null;

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCommonApp);
		String menusData = preferences.getString(SideMenuManager.SIDE_MENU_DATAS, "");
		try {
			if (menusData.equalsIgnoreCase("")) {
				menus = new JSONObject();
			} else {
				menus = new JSONObject(menusData);
			}
			// Saving under an existing name replaces that entry, and other saved menus are kept.
			menus.put(menuName, menu);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SideMenuManager.SIDE_MENU_NAME, menuName);
		editor.putString(SideMenuManager.SIDE_MENU_DATAS, menus.toString());
		editor.commit();
	}
	
	public void saveLogo(String menuName, byte[] bin) {
		// The path uses menuName exactly as given, and localLogo reads from the same path.
		WBUtils.writeFile(bin, mMenuDir+menuName+"/logo.png");
	}
	
	public Bitmap localLogo(String menuName) {
		String logoPath = mMenuDir+menuName+"/logo.png";
		
		// A missing file returns null; BitmapFactory.decodeFile also returns null when the file
		// cannot be decoded.
		if (!new File(logoPath).exists()) {
			return null;
		}
		
		Bitmap bitmap = BitmapFactory.decodeFile(logoPath);
		return bitmap;
	}

	public JSONObject getJsonMenu() {
		return mJsonMenu;
	}
	
	public String getMenuDir() {
		return mMenuDir;
	}
	
	public int getVersion() {
		return mVersion;
	}
	
	public String getCurrentUrl() {
		return mCurrentUrl;
	}
	
	public void setCurrentUrl(String url) {
		mCurrentUrl = url;
	}
	
	public String getMenuName() {
		// With no menu loaded, the name is "default", the same name saveMenu uses for a menu
		// without one.
		if (mJsonMenu == null) {
			return SideMenuManager.DEFAULT_SIDE_MENU;
		}
		return WBUtils.getStringByJson(mJsonMenu, "name", SideMenuManager.DEFAULT_SIDE_MENU);
	}
	
	/**
	 * Returns the bookshelfInfo value as JSON text, or an empty string when it is absent or no
	 * menu is loaded.
	 */
	public String getBookshelfInfo() {
		if (mJsonMenu == null) {
			return "";
		}
		String bookshelfInfo = "";
		try {
			bookshelfInfo = mJsonMenu.get("bookshelfInfo").toString();
		} catch (JSONException e) {
		}
		return bookshelfInfo;
	}
	
	public JSONObject urlBooks() {
		JSONObject urlbookstable = null;
		try {
			// Returns null when urlBooks is absent or is not an object.
			urlbookstable = mJsonMenu.getJSONObject("urlBooks");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return urlbookstable;
	}
	
	public String urlDetail() {
		String urlDetail = null;
		JSONObject urlBooks = urlBooks();
		// Returns the detail URL from urlBooks, or null when either one is missing.
		if (urlBooks == null) {
			return null;
		}
		try {
			urlDetail = urlBooks.getString("detail");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return urlDetail;
	}
	
	public JSONObject getPushInfo() {
		// Returns null when no menu is loaded or when push is absent.
		if (mJsonMenu == null) {
			return null;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = (JSONObject)mJsonMenu.get("push");
		} catch (JSONException e) {
		}
		return jsonObject;
	}
	
	/**
	 * ブック情報取得用URLを返す
	 */
	public String getUrlBookInfo() {
		JSONObject urls;
		String bookInfoUrl = null;
		try {
			// Follows the path bookshelfInfo, then urls, then bookinfo; a missing level at any
			// step gives null.
			urls = (JSONObject)((JSONObject)mJsonMenu.get("bookshelfInfo")).get("urls");
			bookInfoUrl = (String)urls.get("bookinfo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bookInfoUrl;
	}
}
