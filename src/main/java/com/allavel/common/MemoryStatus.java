package com.allavel.common;

import android.os.StatFs;

/**
 * Free and total space of the storage that holds a folder, as text.
 */
public class MemoryStatus {

	private static String text(long bytes) {
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		double size = bytes;
		int unit = 0;
		// Stops at TB, so larger sizes are still shown in TB.
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		// Below 1024 bytes this is the exact count, e.g. "512B". Larger sizes get one decimal in
		// the default locale, e.g. 1536 gives "1.5KB".
		return unit == 0 ? bytes + "B" : String.format("%.1f%s", size, units[unit]);
	}

	/** "0B" when the folder's storage cannot be read. */
	public static String getAvailableExternalMemorySizeText(String path) {
		try {
			StatFs stat = new StatFs(path);
			// Cast to long before multiplying, so large volumes do not overflow int.
			return text((long) stat.getAvailableBlocks() * stat.getBlockSize());
		} catch (Exception e) {
			return "0B";
		}
	}

	public static String getTotalExternalMemorySizeText(String path) {
		try {
			StatFs stat = new StatFs(path);
			return text((long) stat.getBlockCount() * stat.getBlockSize());
		} catch (Exception e) {
			return "0B";
		}
	}
}
