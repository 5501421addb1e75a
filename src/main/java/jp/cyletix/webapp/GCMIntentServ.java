/*
 * Handles GCM callbacks. On registration it saves the ID in default shared preferences and asks
 * WindowMain to register for push. Unregistration and errors are only logged. Each incoming
 * message becomes either an in-app event or a system notification. The payload is a JSON string in
 * the message extra, carrying book_seq, mem_id and an aps object with alert and sound. While
 * CommonApp reports the app active, the built intent goes to CommonApp.eventDispatch. Otherwise a
 * notification opens IntroActivity with the same extras.
 */
package jp.cyletix.webapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import jp.cyletix.common.CommonApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCMIntentService Class
 * C2DMからDATAをJSONとして受け取る
 * 
 */
public class GCMIntentServ extends GCMBaseIntentService {
	
	private static final String TAG = "GCMIntentService";
	/**
	 * Preference key under which onRegistered stores the registration ID.
	 */
	public static final String CURRENT_TOKEN_ID = "GCMRegistrar.currentTokenID";
	public static final String OLD_TOKEN_ID = "GCMRegistrar.oldTokenID";
	
	@Override
	protected void onRegistered(Context context, String regId) {
		Log.i(TAG, "Device registered: regId = " + regId);
		
		// 端末に保存(sharedPreferences)
 		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
 		final SharedPreferences.Editor editor = preferences.edit();
 		editor.putString(CURRENT_TOKEN_ID, regId);
 		// commit writes synchronously, so the ID is already in preferences by the time registPush
 		// is called.
 		editor.commit();
 		
 		WindowMain windowMain = ((CommonApp)context.getApplicationContext()).getWindowMain();
 		// With no WindowMain yet, the stored ID is kept and registPush is not called.
 		if (windowMain == null) return;
 		
 		windowMain.registPush();
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i(TAG, "Device unregistered");
		
		// Nothing is undone in either case; the check only decides whether to log.
		if (!GCMRegistrar.isRegisteredOnServer(context)) {
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message WB");
		Bundle bundle = intent.getExtras();
		// The raw extra is passed on unchanged, and generateNotification parses it as JSON.
		String message = bundle.getString("message");
		generateNotification(context, message);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		// This fixed text is not JSON, so parsing fails and book_seq, mem_id, alert and sound all
		// stay null.
		generateNotification(context, "メッセージ削除:");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	  /**
     * Issues a notification to inform the user that server has sent a message.
     */
	protected void generateNotification(Context context, String message) {
		CommonApp commonApp = (CommonApp) context.getApplicationContext();
		CharSequence appName = context.getString(R.string.app_name);
		
		String bookSeq = null;
		String memId = null;
		String alert = null;
		String sound = null;
		
		// getString throws on a missing key, so the first missing key leaves every later field
		// null. For example, with no book_seq nothing is set, and with no aps object only bookSeq
		// and memId are set.
		try {
			JSONObject json = new JSONObject(message);
			bookSeq = json.getString("book_seq");
		
			memId = json.getString("mem_id");
			JSONObject apsObj = json.getJSONObject("aps");
			if (apsObj != null) {
				// alert と sound が両方取れた場合のみ採用する
				String apsAlert = apsObj.getString("alert");
				sound = apsObj.getString("sound");
				alert = apsAlert;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        // 表示するTitle / Message / Tickerを設定します
		Intent notificationIntent;
		// IntroActivity passes these extras, including mode=push, on to CordovaApp.
		notificationIntent = new Intent(context, IntroActivity.class);
		notificationIntent.putExtra("book_seq", bookSeq);
		notificationIntent.putExtra("mem_id", memId);
		notificationIntent.putExtra("msg", alert);
		notificationIntent.putExtra("mode", "push");
		
		//cordovaのプッシュ処理向けに、フラグはなにもつけない

		// アプリが前面にあるときは通知せず、WindowMain がダイアログで確認する
		if (commonApp.getIsActive()) {
			// The intent goes to eventDispatch with three zero arguments, and no notification is
			// shown.
			commonApp.eventDispatch(0, 0, 0, notificationIntent);
			return;
		}

		// Request code 100 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras. The notification is posted under the fixed id 200, so each new message replaces
		// the last one and a tap opens the latest book.
		PendingIntent intent = PendingIntent.getActivity(context, 100, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    Resources r = context.getResources();
	    Bitmap icon = BitmapFactory.decodeResource(r, R.drawable.icon);

	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	    builder.setContentIntent(intent);
	    builder.setTicker(alert);
	    builder.setSmallIcon(R.drawable.icon);
	    builder.setContentTitle(appName);
	    builder.setContentText(alert);
	    //アイコン
	    builder.setLargeIcon(icon);
	    //通知時刻の指定
	    builder.setWhen(System.currentTimeMillis());
	    // Only a sound value of exactly "1" adds the default sound and lights; any other or
	    // missing value gives a silent notification.
	    if ("1".equals(sound)) {
	    	builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
	    }
	    //自動消去
	    builder.setAutoCancel(true);
	    
	    // NotificationManager のインスタンス取得
	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	    // 通知を発行します
	    notificationManager.notify(200, builder.getNotification());
	}
}
