/*
 * Seeds three notes through NotepadDb, then queries NotepadSuggestionProvider's search-suggestion
 * path by URI, as the search framework would. It checks which notes match, their order, and which
 * columns carry each note's id and body.
 */
package com.welsaza.notepad.provider;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.welsaza.notepad.database.NotepadDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotepadSuggestionProviderTest {

	@Test
	public void suggestsMatchingNotesAlphabetically() {
		NotepadDb db = new NotepadDb(RuntimeEnvironment.getApplication());
		db.open();
		long buy = db.createNote("buy apples", 1000);
		db.createNote("Carrots", 1000);
		long pie = db.createNote("Apple pie", 1000);
		db.close();

		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		((NotepadSuggestionProvider) resolver.acquireContentProviderClient(NotepadSuggestionProvider.AUTHORITY)
				.getLocalContentProvider()).reopen();
		Cursor c = resolver.query(Uri.parse("content://" + NotepadSuggestionProvider.AUTHORITY
				+ "/search_suggest_query/APPLE"), null, null, null, null);
		// "APPLE" matches "buy apples" and "Apple pie" regardless of case, but not "Carrots".
		assertEquals(2, c.getCount());
		long[] ids = { pie, buy };
		String[] bodies = { "Apple pie", "buy apples" };
		// Rows come in alphabetical order, "Apple pie" first. Each row carries the note id both as
		// _id and as intent data, with the body as the first text line.
		for (int i = 0; c.moveToNext(); i++) {
			assertEquals(ids[i], c.getLong(c.getColumnIndex("_id")));
			assertEquals(bodies[i], c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			assertEquals(ids[i], c.getLong(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
		}
		c.close();
	}
}
