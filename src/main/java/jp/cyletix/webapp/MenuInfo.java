/*
 * Holds one side-menu entry: its index, name and URL, its colours, icon name and event JSON, and
 * the ViewFlipper and web views shown for it.
 */
package jp.cyletix.webapp;

import android.widget.ViewFlipper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * サイドメニューの情報格納用クラス
 *
 */
public class MenuInfo {
	int menuIndex;
	String menuName;
	String menuUrl;
	ViewFlipper viewGroup;
	WBWebView wbWebView;
	ArrayList<WBWebView> webviews = new ArrayList<WBWebView>(); //メニューを切り替えるときに戻ってこれるようにする
	int background; //サイドメニュー背景色
	int textColor;  //サイドメニュー文字色
	String icon; //サイドメニューアイコン
	JSONObject event;

}
