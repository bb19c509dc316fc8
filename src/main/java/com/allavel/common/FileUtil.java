package com.allavel.common;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtil {

	/** The folder's entries by name, ignoring case; an empty array when it cannot be listed. */
	public static File[] listSortedFiles(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null when dir is not a folder or cannot be read.
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		return files;
	}
}
