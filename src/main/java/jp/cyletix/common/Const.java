/*
 * Keeps process-wide book state in a static map, records the current page taken from a URL, and
 * formats javascript: URLs for loading into a web view.
 */
package jp.cyletix.common;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

public class Const {
	
	public static HashMap<String, Object> bookListInfo = new HashMap<String, Object>();
	
	public static boolean isDeletingBooks = false;
	
	/**
	 * 現在のページのステータス、またはある操作をした最後のステータスをbookListInfoに保存する。<br>
	 * アプリ操作中の最後のページを取得するために使用する。
	 * @param url
	 */
	public static void setCurrentPageToBookInfo(String url) {
		if (url.indexOf("http", 0) > -1) {
			Const.putData("currentPage", url.split("/")[4]);
			
		} 
	}
	
	/**
	 * 挿入用のJavaScriptを作る。<br>
	 * <code>Const.createAddDataScript("change(%s)", new String("testData"));</code>とすると、<br>
	 * [javascript:change(testData)]が返される
	 * @param script	スクリプト
	 * @param args		置換したい文字列
	 * @return
	 */
	public static String createAddDataScript(String script, Object args) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		
		// The script becomes a printf format after the prefix, so script "change('%s')" with "x"
		// gives "javascript:change('x')".
		ps.printf("javascript:" + script, args);
		return baos.toString();
	}
	
	/**
	 * 現在の表示すべき（していた）ページの取得
	 */
	public static String getCurrentPageFromBookInfo() {
		// Returns null until a page has been recorded.
		return (String) bookListInfo.get("currentPage");
	}
	
	/**
	 * 保存情報
	 * @param key
	 * @param value
	 */
	public static void putData(String key, String value) {
		bookListInfo.put(key, value);
	}
	
	/**
	 * 保存情報（文字）
	 * @param key
	 * @return
	 */
	public static String getDataToString(String key) {
		return (String) bookListInfo.get(key);
	}
}
