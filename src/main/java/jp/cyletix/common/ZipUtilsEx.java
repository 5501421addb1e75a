/*
 * Extracts a zip archive into a folder. unZipFile turns the two paths into files and calls unzip,
 * which streams each entry out while requiring every entry to stay inside the target folder.
 */
package jp.cyletix.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtilsEx {
	
	public static void init() {
	}

	public static void unZipFile(String zipFilePath, String destUnzipDirPath) {
		
		try {
			// Any IOException is only printed, so the caller cannot tell a failed or partial
			// extraction from a success.
			unzip(new File(zipFilePath), new File(destUnzipDirPath));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    public static void unzip (File zipfile, File directory) throws IOException {
		ZipInputStream zfile = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile)));
		try {
			final int BUFFER_SIZE = 8192;
			byte[] buffer = new byte[BUFFER_SIZE];
			String directoryPath = directory.getCanonicalPath();

			ZipEntry entry;
			while ((entry = zfile.getNextEntry()) != null) {
				
				File file = new File(directory, entry.getName());
				String filePath = file.getCanonicalPath();
				// An entry whose canonical path leaves the target, such as "../x", aborts the rest
				// of the archive; entries written before it stay on disk.
				if (!filePath.equals(directoryPath)
						&& !filePath.startsWith(directoryPath + File.separator))
					throw new IOException("Entry is outside of the target directory: " +
							entry.getName());
				File dir = entry.isDirectory() ? file : file.getParentFile();
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new FileNotFoundException("Failed to ensure directory: " +
							dir.getAbsolutePath());
				if (entry.isDirectory())
					continue;
				
				FileOutputStream fout = new FileOutputStream(file);
				
				try {
					int readBytes;
					// Reads only to the end of the current entry, so one entry is copied per pass
					// of the outer loop.
					while ((readBytes = zfile.read(buffer)) != -1)
						
						fout.write(buffer, 0, readBytes);
				} finally {
					fout.close();
				}
			}
		} finally {
			zfile.close();
		}
    }
}
