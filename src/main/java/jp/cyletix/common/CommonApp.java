/*
 * Holds the app-wide objects in one shared registry. Activities and views register themselves
 * through the setters, and other code, such as the Cordova plugin, reaches them through the
 * getters on the Application instance. Every reference stays null until its setter runs, except
 * the SideMenuManager, which onCreate builds at process start. Two flags record whether the app is
 * active and whether the bookshelf has loaded.
 */
package jp.cyletix.common;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

import jp.cyletix.webapp.CordovaApp;
import jp.cyletix.webapp.SideMenuManager;
import jp.cyletix.webapp.WBWebViewActivity;
import jp.cyletix.webapp.WindowMain;

import org.apache.cordova.CordovaWebView;

/**
 * アプリケーションのコンテキスト
 * アプリケーションを通してユニークなインスタンスの取得を提供する
 */
public class CommonApp extends Application {

    private WindowMain mWindowMain;

    private CordovaApp mCordovaApp;
    private CordovaWebView mAppView;
    private WBWebViewActivity mActivityViewer;
    private SideMenuManager mSideMenuManager;
    private Handler mHandler;

    private boolean mIsActive = false;
    private boolean mLoadedBookshelf = false;

    WindowMain.MenuInterface mMenuInterface = null;

    protected final String label = "main";

	@Override
    public void onCreate() {
        super.onCreate();

        // Built here so getSideMenuManager returns a manager for any component created after the
        // application.
        mSideMenuManager = new SideMenuManager(this);
    }

	// ----------------------------------------------------------------------
	// accessor

	public void setMainActivity(WindowMain mainActivity) { mWindowMain = mainActivity; }
	public WindowMain getWindowMain() { return mWindowMain; }
	
	public void setCordovaApp(CordovaApp webview) { mCordovaApp = webview; }
	public CordovaApp getCordovaApp() { return mCordovaApp; }

    public void setWebView(CordovaWebView webview) { mAppView = webview; }
    public CordovaWebView getWebView() { return mAppView;}

	public void setActivityViewer(WBWebViewActivity activity) { mActivityViewer= activity;	}
	public WBWebViewActivity getActivityViewer() { return mActivityViewer;	}
	
    public void setMenuInterface(WindowMain.MenuInterface swipeInfo) { mMenuInterface = swipeInfo; }
    public WindowMain.MenuInterface getMenuInterface() {
        return mMenuInterface; 
    }

    public SideMenuManager getSideMenuManager() { return mSideMenuManager; }
    
    public void setHandler(Handler handler){ mHandler = handler; }
    /**
     * Wraps the values in a pooled Message aimed at the handler from setHandler and posts it to
     * that handler's queue, so setHandler must be called first.
     */
    public void eventDispatch(int what, int arg1, int arg2, Object obj){
        Message msg = Message.obtain(mHandler, what, arg1, arg2, obj);
        msg.sendToTarget();
    };

    public void setIsActive(boolean val) { mIsActive = val; }
    public boolean getIsActive() { return mIsActive;}

    /**
     * One-way flag: once set, it stays true for the life of the process.
     */
    public void setLoadedBookshelf() { mLoadedBookshelf = true; }
    public boolean getLoadedBookshelf() { return mLoadedBookshelf; }
}
