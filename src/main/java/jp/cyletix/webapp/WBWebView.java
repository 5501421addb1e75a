/*
 * A WebView subclass that applies the app's common settings and user agent, remembers the URL it
 * was asked to load, and replaces a failed page with an error overlay whose button reloads that
 * URL. The menu constructor also registers the view with the application's menu interface and
 * exposes a WebAppInterface to page scripts as "_AppMenu_". The XML constructor does neither, so
 * getMenuInfo and getWebAppInterface return null there. On an error the view loads about:blank and
 * shows the overlay in its parent; onPageStarted hides it again for any other URL, and
 * onPageFinished copies the page title into an optional title view.
 */
package jp.cyletix.webapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.cyletix.common.CommonApp;

public class WBWebView extends WebView {
    private WebAppInterface mWebAppInterface;
    private Context mContext;
    private WindowMain.MenuInfo mMenuInfo;
    /**
     * Inflated on the first load error, added to this view's parent and reused after that; null
     * until then.
     */
    private View mErrorWrap;
    protected String tag = "util";
    private ProgressBar mProgressBar;
    /**
     * Changed only through setLoadUrl or setUrl; unlike WebView's own URL, it does not follow
     * redirects or the about:blank page loaded after an error.
     */
    private String mUrl;
    // タイトルの定義//
    private TextView mTitleView;

    // コンストラクタ//
    public WBWebView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        initSetting();
    }

    public WBWebView(Context context, WindowMain.MenuInfo menuInfo) {
        super(context);
        mContext = context;
        mMenuInfo = menuInfo;

        //メニューにwebviewを設定
        CommonApp commonApp = (CommonApp) context.getApplicationContext();
        // Registration happens before initSetting, so the menu receives this view before its
        // settings, clients and user agent are applied.
        commonApp.getMenuInterface().addWebView(menuInfo, this);

        mWebAppInterface = new WebAppInterface(mContext, this);
        mWebAppInterface.interfaceSetWindowTitle(" ");
        // Pages loaded here can reach the interface object through the global name "_AppMenu_"; on
        // API 17 and later, only its methods annotated @JavascriptInterface can be called.
        this.addJavascriptInterface(mWebAppInterface, "_AppMenu_");

        initSetting();
    }

    // webviewに関連したメニュー情報を取得
    public WindowMain.MenuInfo getMenuInfo() {
        return mMenuInfo;
    }

    // javascript関連の処理を提供するオブジェクトを取得
    public WebAppInterface getWebAppInterface() {
        return mWebAppInterface;
    }

    /**
     * initialize WebView setting//
     */
    @SuppressLint("NewApi")
    private void initSetting() {
        // 宣言 //
        RelativeLayout.LayoutParams fillP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        fillP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        RelativeLayout loadingLayout = new RelativeLayout(mContext);

        this.addView(loadingLayout, fillP);


        getSettings().setJavaScriptEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setBuiltInZoomControls(false);
        setWebViewClient(new DraptWebViewClient());
        setWebChromeClient(new DraptWebChromeClient());
        getSettings().setDomStorageEnabled(true);

        // Google Chrome Developer Tools でのデバッグを有効にする //
        // Android APIレベル 19（KitKat）以上で有効 //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This is a static setting, so it applies to every WebView in the process.
            setWebContentsDebuggingEnabled(true);
        }


        // Userエージェントの設定//
        setUserAgent();
    }

    /**
     * constant word for useragent//
     */
    private void setUserAgent() {
        String defaultUa = getSettings().getUserAgentString();
        // The default string must be read before it is replaced, because WBUtils.userAgent builds
        // the new user agent from it.
        getSettings().setUserAgentString(WBUtils.userAgent(defaultUa, mContext));
    }

    /**
     * タイトル表示用のビューを設定//
     */
    public void setTitleView(TextView title) {
        mTitleView = title;
    }

    // URLを保持して読み込む//
    public void setLoadUrl(String url) {
        setUrl(url);
        // Storing the URL first means reloadOriginal and getUrl still give this URL even when the
        // load fails.
        this.loadUrl(url);
    }

    /**
     * reload original url//
     */
    public void reloadOriginal() {
        // Loads the stored URL instead of calling reload, because after an error the current page
        // is about:blank and reload would only load that again; for example, if setLoadUrl(u)
        // fails, the overlay's button loads u.
        this.loadUrl(mUrl);
    }

    /**
     * getURL//
     */
    @Override
    public String getUrl() {
        // Overrides WebView.getUrl to return the stored URL rather than the page actually shown,
        // so after a redirect or an error callers still get the URL given to setLoadUrl.
        return mUrl;
    }

    /**
     * setURL//
     */
    public void setUrl(String url) {
        this.mUrl = url;
    }

    /**
     * 読み込み開始時にエラー表示を隠す//
     */
    private void startLoadingBar() {
        // The overlay exists only after the first error, so before then there is nothing to hide.
        if (mErrorWrap != null) {
            mErrorWrap.setVisibility(View.GONE);
        }
    }

    /**
     * 読み込み完了時の処理//
     */
    private void stopLoadingBar() {
    }

    /**
     * クラス:WebViewClient//WebViewにとって良くない設定はここに追記する//
     */
    private class DraptWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("tel:")) {
                Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                mContext.startActivity(telIntent);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            stopLoadingBar();
            if (mTitleView != null) {
                // The about:blank page loaded after an error also finishes here, so the title view
                // then shows that page's title.
                mTitleView.setText(view.getTitle());
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // エラー時に読み込む about:blank ではエラー表示を残す//
            if (!url.equals("about:blank")) {
                startLoadingBar();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // 一旦表示中の画面を消す
            WBWebView.this.loadUrl("about:blank");
            // エラー時の処理//
            if (mErrorWrap == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                // Inflated with no root and then added to the parent, which must be a ViewGroup;
                // the WebView therefore has to be attached to one before its first error.
                mErrorWrap = inflater.inflate(R.layout.load_error, null);
                ((ViewGroup) WBWebView.this.getParent()).addView(mErrorWrap);
                Button button = (Button) mErrorWrap.findViewById(R.id.reload_button);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        reloadOriginal();
                    }
                });
            }
            // Runs on every error, including later ones after the overlay already exists.
            mErrorWrap.setVisibility(View.VISIBLE);
        }

        /**
         * SSL証明書が信頼されていない場合は読み込みを止めて知らせる//
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Cancel aborts this load instead of going on past the certificate error; the dialog
            // only tells the user, and its OK button simply dismisses it.
            handler.cancel();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            builder.setPositiveButton("OK", null);
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * クラス：ChromeClient
     */
    private class DraptWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
        }
    }

}
