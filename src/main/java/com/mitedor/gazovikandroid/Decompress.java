/*
 * Walks the archive entry by entry. Directory entries become folders, and file entries get their
 * parent folders made and their bytes copied through an 8 KB buffer, overwriting any existing
 * file.
 */
package com.mitedor.gazovikandroid;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks every entry of zipFile into the folder location, keeping the entries' paths. Errors
 * are only logged; files written before the error stay.
 */
public class Decompress {
	private static final String TAG = "Gazovik Decompress";
	private String zipFile;
	private String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() {
		try {
			File folder = new File(location);
			byte[] buffer = new byte[8192];
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
			try {
				ZipEntry entry;
				// getNextEntry closes the previous entry and returns null after the last one.
				while ((entry = zin.getNextEntry()) != null) {
					File target = new File(folder, entry.getName());
					Log.v(TAG, "Unzipping " + entry.getName());
					if (entry.isDirectory()) {
						target.mkdirs();
						continue;
					}
					// An archive may list files without their directory entries, so the parent
					// folder is made here.
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						int n;
						// read returns -1 at the end of the current entry, not at the end of the
						// archive.
						while ((n = zin.read(buffer)) != -1)
							out.write(buffer, 0, n);
					} finally {
						out.close();
					}
				}
			} finally {
				zin.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "unzip " + zipFile + ": " + e.toString());
		}
	}
}
