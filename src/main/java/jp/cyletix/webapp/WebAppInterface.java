/*
 * Connects JavaScript in WBWebView pages to the native app. Page scripts call the
 * @JavascriptInterface methods on the WebView bridge thread, so most of them move onto an
 * activity's UI thread with runOnUiThread before touching views. State is held in fields that
 * pages set (title, custom button URL and icon) and in static Const data (book list info, delete
 * flag). Answers go back to pages by building "javascript:" strings with PrintStream.printf and
 * loading them into a web view. interfaceCommand and interfaceUICommand call methods by name
 * through reflection, but only those listed in COMMANDS, which open, start and close the viewer
 * activity.
 */
package jp.cyletix.webapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.cyletix.common.CommonApp;
import jp.cyletix.common.Const;
import jp.cyletix.webapp.WindowMain.MenuInfo;
import jp.cyletix.webapp.WindowMain.MenuInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
    // interfaceCommand / interfaceUICommand から名前で呼べるメソッド
    static final List<String> COMMANDS = Arrays.asList("openViewer", "openedViewer", "closeViewerToLibrary", "closeViewerToBookshelf");

    /**
     * Used as the context for every WBWebView created here.
     */
    Context mContext;

    /**
     * Only the two-argument constructor sets this. Several methods reassign it from mCommonApp
     * before use, but interfaceSetWindowTitle, interfaceOpenBookStream, interfaceUICommand,
     * openViewer, changeMenuBookshelf and interfaceExchangeMenu use it as it stands.
     */
    WindowMain mWindowMain;
    /**
     * Holds the last non-empty title from the page, including titles set while this view was not
     * the active menu.
     */
    String mTitle;
    /**
     * A null or empty value makes pushCustomBtn do nothing.
     */
    String mCustomBtnUrl;
    String mCustomBtnIcon;
    /**
     * Only set by the two-argument constructor. interfaceSetReloadUrl, interfaceBookshelf and
     * isEqualToActiveMenu dereference it.
     */
    WBWebView mWebView;

    CommonApp mCommonApp;

    public WebAppInterface(Context c, WBWebView web)
    {
        mContext = c; 
        // The cast requires the application object to be a CommonApp; any other type throws
        // ClassCastException here.
        mCommonApp = (CommonApp) c.getApplicationContext();
        mWindowMain = mCommonApp.getWindowMain();
        mWebView = web;
    }
    
    /**
     * Leaves mWindowMain and mWebView null.
     */
    public WebAppInterface(Context c)
    {
        mContext = c;       
        mCommonApp = (CommonApp) c.getApplicationContext();
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getCustomBtnIcon() // not call JS
    {
        return mCustomBtnIcon;
    }
    
    public void pushCustomBtn()
    {
        if(mCustomBtnUrl == null || mCustomBtnUrl.equalsIgnoreCase(""))
        {
            return;
        }
        newCustomWebView(mCustomBtnUrl);
    }
    
    public void newCustomWebView(String url) {
		MenuInfo menuInfo = mCommonApp.getMenuInterface().activeMenuInfo();
		// The new view is not kept here, and unlike newWebView this leaves the menu's menuUrl
		// unchanged.
		new WBWebView(mContext, menuInfo).setLoadUrl(url);
    }
    public void newWebView(String url) {
		MenuInfo menuInfo = mCommonApp.getMenuInterface().activeMenuInfo();
		WBWebView view = new WBWebView(mContext, menuInfo);
    	
		// Order matters: the previous menuUrl is stored under "backPage" before the url overwrites
		// menuInfo.menuUrl on the next line.
		Const.setCurrentPageToBookInfo(url);
		Const.putData("backPage", menuInfo.menuUrl);
		
		menuInfo.menuUrl = url;
		view.setLoadUrl(url);
    }
    
    @JavascriptInterface
    public void interfaceNewWebView(final String url) {
        final WindowMain wm = mCommonApp.getWindowMain();

        // The bridge thread must not build views, so creating the WBWebView is posted to the main
        // window's UI thread.
        wm.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	newWebView(url);
            }
        });
    }
    /*
     * BEGIN interface from JS.
     */
    // カスタムボタンのアイコンとURLをセットする JavaScript からオブジェクトが呼ばれる
    @JavascriptInterface
    public void interfaceSetRightBtn(final String icon, final String url) // not call JS
    {
        final WindowMain wm = mCommonApp.getWindowMain();

        // The values are stored even when this view is not active, so pushCustomBtn and
        // getCustomBtnIcon reflect them later; only the toolbar update is skipped.
        mCustomBtnUrl = url;
        mCustomBtnIcon = icon;
        if(!isEqualToActiveMenu()) return;
        
        wm.runOnUiThread(new Runnable() {
            @Override
           public void run() {
        	   wm.setCustomBtn(icon);
            }
        });
    }
    
    @JavascriptInterface
    public void interfaceSetReloadUrl(String url) // not call JS
    {
    	// Runs directly on the bridge thread with no UI-thread hop.
    	mWebView.setUrl(url);
    }
    
    // set title バーのtitleをセットする JavaScript からオブジェクトが呼ばれる
    @JavascriptInterface
    public void interfaceSetWindowTitle(final String title) // not call JS
    {
        // An empty title keeps the previous one; a null title throws NullPointerException on this
        // call.
        if(title.equalsIgnoreCase("")) return;
        mTitle = title;

        if(!isEqualToActiveMenu()) return;
        
        mWindowMain.runOnUiThread(new Runnable() {
            @Override
           public void run() {               
                mWindowMain.setBarTitle(title);
            }
        });
    }

    @JavascriptInterface
    public void interfaceOpenBookStream(final String str) {
        mWindowMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        // Asks the page, through $webApiRouter.openViewerIsNotDownloading, to answer with the
        // download state for str; the reply arrives in the method below.
        String js = Const.createAddDataScript("$webApiRouter.openViewerIsNotDownloading('%s')", str);
        mCommonApp.getWebView().loadUrlIntoView(js, false);
            }
        });
    }

    @JavascriptInterface
    public void openViewerIsNotDownloading(String isDownloading, final String str) {
        mWindowMain = mCommonApp.getWindowMain();
        // Only the exact string "false" opens the viewer. Any other value, including "FALSE",
        // shows the downloading alert instead.
        if (isDownloading.equals("false")) {
            mWindowMain.runOnUiThread(new Runnable() {
                @Override
               public void run() {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    PrintStream ps = new PrintStream(bos);
                    // str is inserted unquoted as the argument of openBookStream, so it must
                    // already be a JS expression. For example, str "123" yields
                    // "javascript:$webApiRouter.interFaceBookshelf($webApiRouter.openBookStream(123),
                    // '', 0)".
                    ps.printf("javascript:$webApiRouter.interFaceBookshelf(%s(%s), '%s', %d)", "$webApiRouter.openBookStream", str, "", 0);
                    String javascriptfunc = bos.toString();

                    mCommonApp.getWebView().loadUrl(javascriptfunc);
                    // The viewer is started right after the script load is requested.
                    openViewer("");
                }
            });
        } else {
            MenuInfo menuInfo = mCommonApp.getMenuInterface().activeMenuInfo();
            // The alert uses the active menu's web view context. Its OK button only dismisses it.
            AlertDialog.Builder builder = new AlertDialog.Builder(menuInfo.wbWebView.getContext());
            AlertDialog alert;
            builder.setMessage("ダウンロード中です。").setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                        }
                    });
            alert = builder.create();
            alert.show();
        }
    }

    public void openViewer(String str)
    {
        // Any existing viewer activity is finished before a new one is started. The argument is
        // not used.
        if(mCommonApp.getActivityViewer() != null) {
            mCommonApp.getActivityViewer().finish();
        }
        
        Intent intent = new Intent(mWindowMain,WBWebViewActivity.class);
        mWindowMain.startActivity(intent);
    }
    
    @JavascriptInterface
    public void interfaceUICommand(final String function, final String arg) {
        mWindowMain.runOnUiThread(new Runnable() {
            @Override
               public void run() {
                try {
                    // The name is checked against COMMANDS before reflection. A listed name
                    // without a public String overload lands in the NoSuchMethodException handler.
                    Method method = COMMANDS.contains(function) ? WebAppInterface.this.getClass().getMethod(function, String.class) : null;
                    if(method != null)
                    {
                        try {
                            // Failures inside the target are printed and swallowed, so the calling
                            // script gets no error.
                            method.invoke(WebAppInterface.this, arg);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            
            }
        });
    }
    
    // call js ui 
    @JavascriptInterface
    public void interfaceCommand(String function, String arg) {
        // Unlike interfaceUICommand, the target runs on the calling bridge thread. openedViewer
        // and the close methods post to the UI thread themselves, but openViewer calls finish and
        // startActivity directly.
        Log.d("interfaceCommand" ,function);
        try {
            Method method = COMMANDS.contains(function) ? this.getClass().getMethod(function, String.class) : null;
            if(method != null)
            {
                Log.d("ismethod" ,function);
                try {
                    method.invoke(this, arg);
                    Log.d("interfaceCommand method" ,function);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
    
    public void openedViewer(String str)
    {
        mWindowMain = mCommonApp.getWindowMain();
        mWindowMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no viewer open, the main window just hides its action bar; otherwise the
                // viewer is told to start.
                if(mCommonApp.getActivityViewer() == null) 
                {
                    mWindowMain.hideActionBar();
                    return;
                }
                mCommonApp.getActivityViewer().viewStart();
            }
        });
    }
    
    public void closeViewerToLibrary(String str)
    {
        Log.e("closeViewerToLibrary", "");
        mWindowMain = mCommonApp.getWindowMain();
        mWindowMain.runOnUiThread(new Runnable() {
            @Override
               public void run() {
                mWindowMain.showActionBar();
                // The book list is reset only when a viewer was actually open. The reference is
                // cleared after finish so later null checks see no viewer.
                if(mCommonApp.getActivityViewer() != null) {
                    mCommonApp.getActivityViewer().finish();
                    mCommonApp.setActivityViewer(null);
                    // getBookShelfList posts another runnable, so the reload runs after this one
                    // finishes.
                    getBookShelfList("windowRouter.resetBookList");
                }
            }
        });
    }
    
    public void closeViewerToBookshelf(String str)
    {
        mWindowMain = mCommonApp.getWindowMain();
        mWindowMain.runOnUiThread(new Runnable() {
            @Override
               public void run() {
                mWindowMain.showActionBar();
            }
        });
    }
    
    //interfaceBookshelf
    @JavascriptInterface
    public void interfaceBookshelf(String function, String arg, String menu) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        PrintStream ps = new PrintStream(bos);
        // The menu index comes from this view's MenuInfo, but the script loads into
        // mCommonApp.getWebView(). For example, function "f", arg "1", menu "m" and index 2 give
        // "javascript:$webApiRouter.interFaceBookshelf(f(1), 'm', 2)".
        ps.printf("javascript:$webApiRouter.interFaceBookshelf(%s(%s), '%s', %d)",function, arg, menu, mWebView.getMenuInfo().menuIndex);
        final String javascriptfunc = bos.toString();
        
        mCommonApp.getWindowMain().runOnUiThread(new Runnable() {
            @Override
               public void run() {
                mCommonApp.getWebView().loadUrl(javascriptfunc);
            }
        });
    }
    
    @JavascriptInterface
    public void interfaceBookshelf(String function, String arg) {
        // Same as above with an empty menu string.
        interfaceBookshelf(function, arg, "");
    }
    
    //changeMenuBookshelf
    @JavascriptInterface
    public void changeMenuBookshelf() {
            mWindowMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
        // The menu switch and the adapter highlight both use bookshelfIndex, so the shown page and
        // the selected item stay in step.
        MenuInterface menuInterface = mCommonApp.getMenuInterface();
        menuInterface.change(menuInterface.getMenuInfo(menuInterface.bookshelfIndex));
        mWindowMain.getMenuAdapter().setActiveIndex(menuInterface.bookshelfIndex);
                }
            });
    }
    /*
     * END interface from JS
     */ 
    
    
    /*
     * BEGIN call JS from app
     */
    @JavascriptInterface
    public void interfaceCallResult(final String callbackKey, final String resultParam, final int menuIndex) // call JS
    {
    	// menuIndex chooses which menu's web view receives the callback, not necessarily this one.
    	final MenuInterface menuInterface = mCommonApp.getMenuInterface();
        mWindowMain = mCommonApp.getWindowMain();
        mWindowMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(callbackKey, resultParam);
                
                MenuInfo menuInfo = menuInterface.getMenuInfo(menuIndex);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                PrintStream ps = new PrintStream(bos);
                // For example, key "k1" and result "ok" give "javascript:routerCallback('k1',
                // 'ok')", loaded into that menu's wbWebView.
                ps.printf("javascript:routerCallback('%s', '%s')",callbackKey,resultParam);
                final String javascriptfunc = bos.toString();

                menuInfo.wbWebView.loadUrl(javascriptfunc);
            }
        
        });
    }

    /*
     * END call JS from app
     */ 

    @JavascriptInterface
    public void interfaceExchangeMenu(final String url, final String menuId) {
        mWindowMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	mWindowMain.exchangeMenu(url, menuId);
            }
        });
    }
    
    @JavascriptInterface
    public void interfaceExchangeMenuWithData(final String menu) {
        mWindowMain.runOnUiThread(new Runnable() {
    	      @Override
    	      public void run() {
    	      	  MenuInterface menuInterface = mCommonApp.getMenuInterface();
             	  try {
     				// The parsed menu is saved first and then applied. Invalid JSON is printed and
     				// neither step happens.
     				JSONObject menuJson = new JSONObject(menu);
     				mCommonApp.getSideMenuManager().saveMenu(menuJson);
     				menuInterface.setMenus(menuJson);
     			} catch (JSONException e) {
     				e.printStackTrace();
     			}
    	      }
        });
    }
    
    @JavascriptInterface
    public void saveCookie() {
    	// Called directly on the bridge thread.
    	mWindowMain.saveCookie();
    }
    
    public void changeBookshelfInfo() {
    	// Calls loadUrl directly, so the caller must be on the UI thread.
    	mCommonApp.getWebView().loadUrl("javascript:$webApiRouter.changeBookshelfInfo()");
    }
    
    @JavascriptInterface
	public String interfaceBookshelfInfo() {
		// Returns the string synchronously to the calling script.
		return mCommonApp.getSideMenuManager().getBookshelfInfo();
	}
    
    // 現在表示しているメニューとwebviewが同じかどうか
    private boolean isEqualToActiveMenu() // not call JS
    {
        // Compares references: true only when the active menu and this view share the same
        // MenuInfo object.
        return mCommonApp.getMenuInterface().activeMenuInfo() == mWebView.getMenuInfo();
    }
    
    @JavascriptInterface
    public void interfaceJSAlertForViewer(final String text, final String caption, final String key) {
        // 前面の画面（ビューア、なければメイン）の UI スレッドで表示する
        WBWebViewActivity viewer = mCommonApp.getActivityViewer();
        // A viewer that is finishing is treated like no viewer, so the alert falls back to the
        // main window.
        final Activity activity = viewer != null && !viewer.isFinishing() ? viewer : mCommonApp.getWindowMain();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // ダイアログの設定
        alertDialogBuilder.setMessage(text).setCancelable(true)
            .setPositiveButton(caption, new DialogInterface.OnClickListener(){
                public void onClick(final DialogInterface dialog, final int id) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    PrintStream ps = new PrintStream(bos);
                    // Pressing the button answers the page with the given key and an empty JSON
                    // object.
                    ps.printf("javascript:$webApiRouter.routerCallback('%s', '%s')",key, "{}");
                    final String javascriptfunc = bos.toString();

                    mCommonApp.getWebView().loadUrl(javascriptfunc);
                }
            });            
            // ダイアログの作成と表示
            alertDialogBuilder.show();
            }
        });
    }

    @JavascriptInterface
    public void getBookShelfList(final String jsFunc) {
        final MenuInfo menuInfo = mCommonApp.getMenuInterface().activeMenuInfo();

        // Const.bookListInfo is wrapped in a JSONObject and passed to jsFunc. The "javascript:"
        // prefix is added here, so jsFunc must be a bare function name such as
        // "windowRouter.resetBookList".
        String js = Const.createAddDataScript("javascript:" + jsFunc + "('%s')", new JSONObject(Const.bookListInfo));
        setWebViewPage(js, menuInfo, mCommonApp.getWindowMain());

        }

    /**
     * Loads js into the given menu's web view on wm's UI thread, whichever menu is active.
     */
    public void setWebViewPage(final String js, final MenuInfo menuInfo, WindowMain wm) {
        wm.runOnUiThread(new Runnable() {
            @Override
               public void run() {
                    menuInfo.wbWebView.loadUrl(js);
                }
            });
    }

    /* 本棚に表示されている本のリストJsonを受け取る */
    @JavascriptInterface
    public void setBookListInfo(final String json, final String jsFunc) throws JSONException {
        // Throws JSONException back to the bridge if json is invalid or lacks "downloadBookList".
        JSONObject rawBookListJson = new JSONObject(json);
        JSONObject bookList = new JSONObject(rawBookListJson.get("downloadBookList").toString());


        // Only the keys are read. For example, {"downloadBookList":{"a":{...},"b":{...}}} becomes
        // {"a":{"isUpdated":false},"b":{"isUpdated":false}}.
        Iterator<?> keys = bookList.keys();
        HashMap<String, Object> bookListInfo = new HashMap<String, Object>();
    
        while(keys.hasNext()) {
            HashMap<String, Object> book = new HashMap<String, Object>();
            String key = (String) keys.next();
            book.put("isUpdated", false);

            bookListInfo.put(key, book);
        }
        // Replaces the whole "bookList" entry on each call instead of merging with earlier
        // entries.
        Const.bookListInfo.put("bookList", bookListInfo);
        setCurrentPageToBookInfo();
    }

    /* 本棚に移動し、指定された本の更新処理を本棚のWebViewに依頼する */
    @JavascriptInterface
    public void updateBookToBookStoreFromHomePage(String json, String jsFunc) throws JSONException {
        // The bookshelf switch is only posted to the UI thread, so it may not have happened yet
        // when the update script below is sent.
        changeMenuBookshelf(); //本棚に移動

        JSONObject rawBookListJson = new JSONObject(json);
        // Only "bookID" is read from the JSON; a missing key throws JSONException.
        String js = Const.createAddDataScript("$webApiRouter.updateBookFromWBWebViewController('%s')", rawBookListJson.getString("bookID"));
        mCommonApp.getWebView().loadUrlIntoView(js, false);
    }

    @JavascriptInterface
    public void setDeleteStatus(final String status) {
        // Only "1" sets the flag; any other value clears it, and null throws NullPointerException.
        Const.isDeletingBooks = status.equals("1");
    }

    private void setCurrentPageToBookInfo() {
        // Records the active menu's URL as the current page in the book info.
        Const.setCurrentPageToBookInfo(mCommonApp.getMenuInterface().activeMenuInfo().menuUrl);
    }

    @JavascriptInterface
    public void showSpin() {
        mWindowMain = mCommonApp.getWindowMain();
        final ProgressDialog progressDialog = ProgressDialog.show(mWindowMain, "", "本棚のデータを最適化しています。");
        // new Handler() binds to the calling thread's Looper, so the dismissal runs on that thread
        // 2000 ms later, whatever the loading state.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                }
            }, 2000);
    }

    
}
