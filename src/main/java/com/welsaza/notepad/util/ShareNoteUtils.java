package com.welsaza.notepad.util;

import android.content.Context;
import android.content.Intent;

/**
 * Sends a note's text to other apps.
 */
public class ShareNoteUtils {

	/**
	 * Offers the text as plain text to any app that takes ACTION_SEND, through a chooser.
	 * @param context Context that starts the chooser
	 * @param text Body of the note
	 */
	public static void shareNote(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, null));
	}

}
