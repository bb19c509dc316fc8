package com.norvivia;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps the ad cache under its size limit, oldest creatives removed first.
 */
public class CacheManager {

	/** The limit in megabytes. */
	private static double maxSize = 5;

	public static void setMaxSize(double megabytes) {
		maxSize = megabytes;
	}

	public void init(Context context) {
		File[] files = new File(AdUtils.getInstance().getCachePath(context)).listFiles();
		if (files == null) {
			return;
		}
		// Newest first, so the running total keeps recent files and deletes older ones once the
		// limit is passed.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		long kept = 0;
		for (File f : files) {
			kept += f.length();
			// With 5 MB the limit is 5,242,880 bytes; the file that crosses it is deleted, and so
			// is every older one.
			if (kept > maxSize * 1024 * 1024) {
				f.delete();
			}
		}
	}
}
