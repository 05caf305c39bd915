/*
 * Checks FilenameUtils' truncation and character stripping on fixed strings.
 */
package com.welsaza.notepad.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FilenameUtilsTest {

	@Test
	public void truncatesAtLastSpaceElseAtLimit() {
		// "hello world" cut to 8 is "hello wo", and its last space at index 5 gives "hello".
		// Without a space, as in "helloworld", the cut falls at the limit, and text within the
		// limit is unchanged.
		assertEquals("hello", FilenameUtils.truncateFilename("hello world", 8));
		assertEquals("helloworl", FilenameUtils.truncateFilename("helloworld", 9));
		assertEquals("short", FilenameUtils.truncateFilename("short", 8));
	}

	@Test
	public void sanitiseStripsUnfriendlyCharacters() {
		assertEquals("ab c.txt", FilenameUtils.sanitiseFilename("a|\\?*<\"b:> +[c]/.txt"));
	}
}
