/*
 * Static helpers for files, HTTP, JSON and device state, with no shared state. Stream input is
 * read whole into memory by readAll before it is written to a file or decoded as UTF-8 text.
 * writeAll always closes the stream it is given, so the writeFile overloads and post hand their
 * output streams over to it. post form-encodes a map and reports only whether the status was 2xx.
 * userAgent packs a base agent string, a fixed marker and the app's version name into one JSON
 * object, and getCustomUserAgent supplies it with the agent taken from a connection.
 */
package jp.cyletix.webapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WBUtils
 * ファイル・通信・JSON の共通処理
 */
public class WBUtils {

	/**
	 * ストリームの内容をファイルに書き出す。親ディレクトリがなければ作る
	 */
	public static void writeFile(InputStream is, String path) {
		// An IOException from reading or writing is printed and swallowed, so callers cannot tell
		// a failed write from a good one.
		try {
			writeFile(readAll(is), path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeFile(byte[] data, String path) {
		File file = new File(path);
		// mkdirs creates every missing ancestor and its result is ignored; if it fails, the
		// failure shows up as the FileOutputStream error below, which is caught and printed.
		file.getParentFile().mkdirs();
		try {
			// An existing file is truncated and replaced, not appended to.
			writeAll(new FileOutputStream(file), data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads until end of stream in 8 KiB chunks and holds the whole content in memory. The input
	 * stream is left open for the caller.
	 */
	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return bos.toByteArray();
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		// All bytes are decoded at once, so a multi-byte UTF-8 character split across two 8 KiB
		// reads still decodes correctly.
		return new String(readAll(is), "UTF-8");
	}

	public static JSONObject convertInputStreamToJSONObject(InputStream is) throws JSONException, IOException {
		// Throws JSONException when the text is not one JSON object, for example an array or an
		// empty body.
		return new JSONObject(convertStreamToString(is));
	}

	/**
	 * キーの文字列値。ないときは defaultValue
	 */
	public static String getStringByJson(JSONObject json, String key, String defaultValue) {
		// Values that are not strings are returned in their text form rather than replaced by the
		// default.
		return json.optString(key, defaultValue);
	}

	public static String getVersionName(Context context) {
		try {
			// Flag 0 asks only for basic package info. If the package is not found, the result is
			// an empty string, which userAgent then embeds as appver.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * フォーム形式で POST し、サーバーが受け付けた（2xx）なら true
	 */
	public static boolean post(String url, Map<String, String> params) throws IOException {
		// Pairs are joined with '&' in the map's iteration order, and an empty map sends an empty
		// body. Example: {q: "a b"} becomes "q=a+b".
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (body.length() > 0) body.append('&');
			// String.valueOf turns a null value into the text "null" instead of failing.
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// getOutputStream opens the connection and writeAll closes the body stream before
		// getResponseCode, which waits for the server's status line.
		writeAll(conn.getOutputStream(), body.toString().getBytes("UTF-8"));
		int code = conn.getResponseCode();
		conn.disconnect();
		// Any 1xx, 3xx, 4xx or 5xx status gives false, while network failures throw IOException
		// instead.
		return code >= 200 && code < 300;
	}

	private static void writeAll(OutputStream os, byte[] data) throws IOException {
		try {
			// The finally block closes the stream whether or not the write succeeds, and an
			// exception from the write still reaches the caller.
			os.write(data);
		} finally {
			os.close();
		}
	}

	/**
	 * アプリのユーザーエージェント（JSON）。WBWebView と通信で共通
	 */
	public static String userAgent(String defaultUa, Context context) {
		// HashMap keeps no key order, so the JSON keys may come out in any order and consumers
		// must parse the text rather than compare it.
		Map<String, Object> uaObj = new HashMap<String, Object>();
		uaObj.put("default", defaultUa);
		uaObj.put("ostp", 'A');
		uaObj.put("appver", getVersionName(context));
		return new JSONObject(uaObj).toString();
	}

	/**
	 * 通信用のユーザーエージェント（バージョンは実行中のアプリから）
	 */
	public static String getCustomUserAgent(URLConnection conn) {
		// The connection's own header takes priority. getRequestProperty throws
		// IllegalStateException once the connection is open, so this must run before connecting.
		String defaultUa = conn.getRequestProperty("User-Agent");
		if (defaultUa == null) {
			defaultUa = System.getProperty("http.agent");
		}
		// Uses the process's current Application as the context, so callers need no Context of
		// their own.
		return userAgent(defaultUa, android.app.ActivityThread.currentApplication());
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null and counts as offline, and a network that is still
		// connecting also counts as offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
