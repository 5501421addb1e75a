/*
 * Loads a font from a raw resource by copying it to a temporary cache file, creating a Typeface
 * from it and deleting the file. The result is kept in a static field and returned on every later
 * call, whatever resId is passed.
 */
package jp.cyletix.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.cyletix.webapp.WBUtils;

public class FontUtility {

	public static final char SETTING = (char)0xf013;
	public static final char RELOAD = (char)0xf01e;

	public static Typeface typeFace = null;

	public static String getIconText( char CharCode ) {

		return String.valueOf(CharCode);

	}

	/**
	 * リソースからTypefaceを取得します。
	 * @param context Application Context(must not be null)
	 * @param resId resource id.
	 * @return Typeface instance.
	 */
	public static Typeface getTypefaceFromRaw(Context context, int resId) {
		if (typeFace != null) {
			return typeFace;
		}

		// フォントをリソースから一時ファイルに書き出して読み込みます。
		InputStream inputStream = null;
		try {
			inputStream = context.getResources().openRawResource(resId);

			// The timestamp gives each call its own temporary file name.
			String outPath = context.getCacheDir() + "/tmp" + System.currentTimeMillis() +".ttf";

			WBUtils.writeFile(inputStream, outPath);
			// If the file was not written, typeFace stays null and null is returned. A missing
			// resource is only logged and also returns null.
			if (new File(outPath).exists()) {
				typeFace= Typeface.createFromFile(outPath);
				//ファイルの消去
				new File(outPath).delete();
			}
		} catch (Resources.NotFoundException e) {
			Log.e("UseFontAwesome", "Could not find font in resources!", e);
		} finally {
			tryClose(inputStream);
		}
		return typeFace;
	}

	private static void tryClose(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
