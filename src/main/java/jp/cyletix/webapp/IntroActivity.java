/*
 * Passes the launching intent's extras to CordovaApp and finishes at once, so it does not remain
 * on the back stack.
 */
package jp.cyletix.webapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * IntroActivity
 * イントロできたらメニュー管理画面へ
 * 
 */
public class IntroActivity extends Activity {

	/**
	 * イントロ画面
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent(this,CordovaApp.class);
		intent.putExtras(getIntent());
		startActivity(intent);
		finish();
	}
}
