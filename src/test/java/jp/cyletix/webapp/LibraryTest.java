/*
 * Exercises helpers that run without launching the app: ZipUtilsEx.unZipFile and Utils.deleteDir
 * on a temporary folder, and the touch feedback of the icon-font buttons in the custom action bar
 * layout. The button checks inflate the layout with the application context and pass synthetic
 * down and up events straight to onTouch.
 */
package jp.cyletix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.cyletix.common.Utils;
import jp.cyletix.common.ZipUtilsEx;
import jp.cyletix.res.ButtonCyletix;
import jp.cyletix.res.FontButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void unZipFileUnpacksInsideTheFolderOnlyAndDeleteDirRemovesTheTree() throws Exception {
		File dir = Files.createTempDirectory("lib").toFile();
		File zip = new File(dir, "book.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a/b/page.txt"));
			out.write("page".getBytes());
			// This entry's name leads above the target folder, so its content must not end up next
			// to dest.
			out.putNextEntry(new ZipEntry("../outside.txt"));
			out.write("x".getBytes());
		}
		File dest = new File(dir, "book");
		// The call returns normally; the regular entry is written and only the climbing entry is
		// left out.
		ZipUtilsEx.unZipFile(zip.getPath(), dest.getPath());
		assertEquals("page", new String(Files.readAllBytes(new File(dest, "a/b/page.txt").toPath())));
		assertFalse(new File(dir, "outside.txt").exists());

		// deleteDir removes the whole tree and returns true; a second call on the path that is now
		// missing returns false.
		assertTrue(Utils.deleteDir(dir.getPath()));
		assertFalse(dir.exists());
		assertFalse(Utils.deleteDir(dir.getPath()));
	}

	@Test
	public void iconFontButtonsOfTheActionBarLayout() {
		View bar = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.custom_actionbar, null);
		FontButton left = (FontButton) bar.findViewById(R.id.left_bar_button);
		assertNotNull(left.getTypeface());
		left.setTextColor(Color.RED);
		left.onTouch(left, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Pressing shows dark grey, and release restores the colour that was set before the press.
		assertEquals(Color.DKGRAY, left.getCurrentTextColor());
		left.onTouch(left, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(Color.RED, left.getCurrentTextColor());

		ButtonCyletix custom = (ButtonCyletix) bar.findViewById(R.id.custom_bar_button);
		assertNotNull(custom.getTypeface());
		custom.setTextColor(Color.BLUE);
		custom.onTouch(custom, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// ButtonCyletix uses a different pressed colour from FontButton's.
		assertEquals(Color.parseColor("#888888"), custom.getCurrentTextColor());
		custom.onTouch(custom, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(Color.BLUE, custom.getCurrentTextColor());
	}
}
