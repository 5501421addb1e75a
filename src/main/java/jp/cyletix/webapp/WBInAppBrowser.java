/*
 * Shows one URL, taken from the launching intent's "url" extra, in a full-screen WebView with a
 * custom action bar that holds Close and Reload buttons. onCreate sets up the WebView and attaches
 * the inner WebViewClient and WebChromeClient. It then starts the load, builds the action bar and
 * wires its buttons to close the activity or reload the current page. The WebViewClient sends tel:
 * links to the dialer and cancels any load that hits an SSL error, telling the user with a dialog;
 * its other overrides only call through to the defaults.
 */
package jp.cyletix.webapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class WBInAppBrowser extends Activity {

    //---------------------------------------------------
    // フィールド
    //---------------------------------------------------

    // コンテキストオブジェクト
    Context mContext;

    // 開くURL
    String mUrl;

    // 各種ボタン
    Button mLeftBarButton;
    Button mCustomBarButton;
    Button mReloadBarButton;
    TextView mBarTitleView;

    //---------------------------------------------------
    // override methods
    //---------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 自身のコンテキストオブジェクトの保持
        mContext = this;
        // The layout must be set before the findViewById calls below, otherwise they return null.
        setContentView(R.layout.in_app_browser);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        // From here on these clients receive every navigation and load event of this WebView; see
        // the inner classes below.
        mWebView.setWebViewClient(new DraptWebViewClient());
        mWebView.setWebChromeClient(new DraptWebChromeClient());
        mWebView.getSettings().setDomStorageEnabled(true);

        // Google Chrome Developer Tools でのデバッグを有効にする //
        // Android APIレベル 19（KitKat）以上で有効 //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This is a static switch, so it turns on remote debugging for every WebView in the
            // app process, not only this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        Intent intent = getIntent();
        // Null when the extra is absent; it is passed to loadUrl unchanged.
        String url = intent.getStringExtra("url");

        // The load starts before the action bar is built; page callbacks arrive later on the UI
        // thread, after onCreate has returned.
        mWebView.loadUrl(url);

        //ActionBarのレイアウトを変更する
        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);//trueの場合ヘッダーに戻るボタンらしきものが表示される
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setDisplayShowHomeEnabled(false);//show icon
        actionBar.setHomeButtonEnabled(true);

        actionBar.setDisplayShowTitleEnabled(false);//show text

        actionBar.setDisplayUseLogoEnabled(false);//アイコンのレイアウトにロゴを使う
        // Passing DISPLAY_SHOW_CUSTOM as both value and mask turns on only that flag and leaves
        // the flags set by the calls above as they are.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);//ナビゲーションのモードを設定 default NAVIGATION_MODE_STANDARD
        actionBar.setCustomView(R.layout.custom_actionbar);

        // Looked up through the activity after setCustomView, so views inflated into the action
        // bar's custom view are found as well.
        mLeftBarButton = (Button) findViewById(R.id.left_bar_button);
        mLeftBarButton.setText(R.string.i_04_close);
        mLeftBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Closes only this activity; its WebView goes with it and the screen that launched
                // it comes back.
                finish();
            }
        });

        mBarTitleView = (TextView) findViewById(R.id.bar_title);

        Button backBarButton = (Button) findViewById(R.id.back_bar_button);
        // Hidden here and never shown again anywhere in this class.
        backBarButton.setVisibility(View.GONE);

        mCustomBarButton = (Button) findViewById(R.id.custom_bar_button);
        mCustomBarButton.setText(R.string.i_00_enter);
        // Hidden, and its click handler below does nothing, so it has no effect while only this
        // class controls it.
        mCustomBarButton.setVisibility(View.GONE);
        mCustomBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mReloadBarButton = (Button) findViewById(R.id.right_bar_button);
        mReloadBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads whatever page the WebView shows now, which may differ from the starting
                // URL once the user has followed links.
                mWebView.reload();
            }
        });

    } // end onCreate

    //---------------------------------------------------
    // メインレイアウト
    //---------------------------------------------------

    /*
     * UIコンポーネント
     */
    WebView mWebView;

    //---------------------------------------------------
    // 内部クラス
    //---------------------------------------------------
    private class DraptWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Example: a link to "tel:123" opens the dialer prefilled with 123 through
            // ACTION_DIAL, which needs no call permission, and returning true stops the WebView
            // from loading it; every other URL goes to the default, which lets the WebView load
            // it.
            if (url.startsWith("tel:")) {
                Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                mContext.startActivity(telIntent);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * SSL証明書が信頼されていない場合は読み込みを止めて知らせる
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Cancelling aborts the load that failed the certificate check; the dialog only
            // informs, and its OK button has no listener, so it just dismisses the dialog.
            handler.cancel();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            builder.setPositiveButton("OK", null);
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private class DraptWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
        }
    }

} // class
