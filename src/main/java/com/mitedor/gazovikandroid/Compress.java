/*
 * Creates or overwrites zipFile, then copies each listed file through an 8 KB buffer into its own
 * entry. One IOException ends the whole run: later files are skipped and a partial zip remains.
 */
package com.mitedor.gazovikandroid;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the given files into one zip, each under its own file name without folders. Errors
 * are only logged.
 */
public class Compress {
	private static final String TAG = "Gazovik Compress";
	private String[] files;
	private String zipFile;

	public Compress(String[] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	public void zip() {
		try {
			byte[] buffer = new byte[8192];
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
			try {
				for (String file : files) {
					Log.v(TAG, "Adding " + file);
					// Two paths with the same base name make a duplicate entry name, which
					// ZipOutputStream rejects with a ZipException.
					out.putNextEntry(new ZipEntry(new File(file).getName()));
					InputStream in = new FileInputStream(file);
					try {
						int n;
						while ((n = in.read(buffer)) != -1)
							out.write(buffer, 0, n);
					} finally {
						in.close();
					}
					out.closeEntry();
				}
			} finally {
				// Closing writes the zip's central directory; without it the archive cannot be
				// read.
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "zip " + zipFile + ": " + e.toString());
		}
	}
}
