/*
 * Deletes a file or a whole directory tree, recursing into subdirectories before removing each
 * directory itself.
 */
package jp.cyletix.common;

import java.io.File;

public class Utils {

	/**
	 * ディレクトリ、及びファイルを削除する<br>
	 * 指定されたパスが削除可能なら true<br>
	 * 削除できないなら false
	 * @param path
	 * @return
	 */
	public static boolean deleteDir(String path) {
		File dir = new File(path);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			// ファイルを指定された場合はnullになる
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteDir(file.getAbsolutePath());
					} else {
						file.delete();
					}
				}
			}
			// Returns false for a missing path. Child deletions are not checked, but a directory
			// with any child left cannot be removed, so that failure shows up here as false.
			return dir.delete();
		} else {
			return false;
		}
	}
}
