package com.welsaza.notepad.util;

/**
 * Utils for checking and trimming filenames.
 */
public class FilenameUtils {

	/**
	 * Trim filenames that are less than ideal at a word boundary
	 * @param filename String of proposed filename
	 * @param limit Maximum length for string
	 * @return String of valid filename
	 */
	public static String truncateFilename(String filename, int limit) {
		// Truncate long filenames at a word boundary
		// If no boundary, truncate characters at the limit
		if (filename.length() >= limit) {
			
			// Searches backward from index limit, so a space exactly at limit counts. For example,
			// "hello world" with limit 8 becomes "hello". A name exactly limit long is also cut at
			// its last space.
			int lastSpaceIndex = filename.lastIndexOf(' ', limit);
			if (lastSpaceIndex < 0) {
				// With no space before limit, it is cut to exactly limit characters.
				filename = filename.substring(0, limit);
			}
			else {
				filename = filename.substring(0, lastSpaceIndex);
			}
		}
		
		return filename;
	}

	/**
	 * Strip filesystem-unfriendly characters from proposed filenames.
	 * @param filename String of proposed filename
	 * @return String of valid filename
	 */
	public static String sanitiseFilename(String filename) {
		// Strip filesystem-unfriendly characters from proposed filenames
		return filename.replaceAll("[|\\\\?*<\\\":>+\\[\\]/]", "");
	}

}
