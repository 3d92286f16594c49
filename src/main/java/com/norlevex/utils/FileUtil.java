/*
 * Reads and writes whole files, extracts zip archives, and deletes folder trees. Every stream is
 * closed in a finally block through safeClose, which swallows errors on close, so an exception
 * thrown while working is the one the caller sees.
 */
package com.norlevex.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

	public static byte[] readFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			// The buffer is sized from the file's length, and the loop repeats because a single
			// read may return fewer bytes than asked.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				// The file ended before the length reported for it, for example because it shrank
				// meanwhile.
				if (n < 0) {
					throw new IOException("Unexpected end of " + file);
				}
				read += n;
			}
			return data;
		} finally {
			safeClose(in);
		}
	}

	public static void writeTo(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			safeClose(out);
		}
	}

	/**
	 * Extracts every file of the zip into the folder; with flatten, folders inside the zip are
	 * dropped and each file lands directly in the folder.
	 */
	public static void unzip(File zipFile, File folder, boolean flatten) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		try {
			byte[] buffer = new byte[8192];
			// Folder entries are skipped; the folders a file needs are made from its own path
			// below.
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (entry.isDirectory()) {
					continue;
				}
				// With flatten, "docs/a/readme.txt" lands as folder/readme.txt; two entries with
				// the same file name write the same file, and the later one replaces the earlier.
				File file = flatten ? new File(folder, new File(entry.getName()).getName()) : new File(folder, entry.getName());
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					// ZipInputStream returns -1 at the end of the current entry, so this copies
					// one entry only.
					for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
						out.write(buffer, 0, n);
					}
				} finally {
					safeClose(out);
				}
			}
		} finally {
			safeClose(in);
		}
	}

	/** Deletes a file, or a folder with all it holds. */
	public static boolean delete(File file) {
		// listFiles gives null for a plain file, so only folders recurse; children go first
		// because a folder must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	public static void safeClose(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignore) {
			}
		}
	}
}
