/*
 * Shows the application's shared WebView full-screen by moving its view out of the bookshelf
 * menu's group into this activity's own layout, over a centered spinner. The view stays invisible
 * until viewStart is called, which shows it and removes the spinner. Both finish and onDestroy
 * move the view back into the menu group; whichever runs first sets mViewGroup to null, so the
 * other returns early. The activity also registers itself with CommonApp, sets the app's active
 * flag while resumed, and can open a URL in WBInAppBrowser.
 */
package jp.cyletix.webapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import jp.cyletix.common.CommonApp;

public class WBWebViewActivity extends Activity {
    CommonApp mCommonApp;
    WindowMain.MenuInterface mMenuInterface;
    ViewGroup mViewGroup;
    WBInAppBrowser mWBInappBrowser;
    private ProgressBar mProgressBar;
    String mUrl;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // titlebar
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // progressbar
        RelativeLayout.LayoutParams wrapP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mProgressBar = new ProgressBar(this);
        wrapP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mViewGroup = new RelativeLayout(this);
        mViewGroup.addView(mProgressBar, wrapP);

        // webview
        mCommonApp = (CommonApp) getApplicationContext();
        mCommonApp.setActivityViewer(this);

        Intent intent = getIntent();
        mUrl = intent.getStringExtra("url");

        WindowMain.MenuInterface menuInterface = mCommonApp.getMenuInterface();
        WindowMain.MenuInfo menu = menuInterface.getMenuInfo(menuInterface.bookshelfIndex);

        //システム共通で使っているWebviewに利かせて先頭画面を表示
        menu.viewGroup.removeAllViews();

        mViewGroup.addView(mCommonApp.getWebView().getView());

        // Kept hidden so that only the spinner shows until viewStart is called.
        mCommonApp.getWebView().getView().setVisibility(View.INVISIBLE);

        setContentView(mViewGroup);
    }

    public void viewStart() {
        mCommonApp.getWebView().getView().setVisibility(View.VISIBLE);
        mViewGroup.removeView(mProgressBar);
    }

    public void openInAppBrowser(final String url) {
        Intent newIntent = new Intent(this, WBInAppBrowser.class);
        // WBInAppBrowser reads the URL from this same "url" extra.
        newIntent.putExtra("url", url);
        startActivity(newIntent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        mCommonApp.setIsActive(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mCommonApp.setIsActive(false);
    }

    @Override
    public void finish() {
        super.finish();

        // Guards against a second restore: after the first run, mViewGroup is null.
        if (mViewGroup == null) return;

        // Detaches the shared view so that the menu group can take it back.
        mViewGroup.removeAllViews();

        // Activityを閉じたのでWebViewを元のメニュー画面に戻す
        WindowMain.MenuInterface menuInterface = mCommonApp.getMenuInterface();

        WindowMain.MenuInfo menu = menuInterface.getMenuInfo(menuInterface.bookshelfIndex);

        menu.viewGroup.addView(mCommonApp.getWebView().getView());

        mViewGroup = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mViewGroup == null) return;

        mViewGroup.removeAllViews();

        // Activityを閉じたのでWebViewを元のメニュー画面に戻す
        WindowMain.MenuInterface menuInterface = mCommonApp.getMenuInterface();

        WindowMain.MenuInfo menu = menuInterface.getMenuInfo(menuInterface.bookshelfIndex);
        menu.viewGroup.addView(mCommonApp.getWebView().getView());

        mViewGroup = null;
    }

    @Override
    public void onBackPressed() {
        // Trace: super.onBackPressed normally calls finish, which restores the shared view and
        // sets mViewGroup to null; this second finish call then stops at the guard.
        super.onBackPressed();

        // webviewをアクティビティで利用している場合はメインページへの戻るボタンは、アクティビティを閉じる動作だけにしてしまう。
        finish();
    }
}
