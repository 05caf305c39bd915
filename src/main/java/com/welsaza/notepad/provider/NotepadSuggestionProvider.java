/*
 * Answers search-suggestion queries from the notes database. onCreate opens a NotepadDb that stays
 * open for the provider's lifetime. query takes the URI's last path segment as the search term,
 * runs a substring search in alphabetical order and copies each match into a MatrixCursor with the
 * columns SearchManager reads. delete, insert and update change nothing, and getType returns null.
 */
package com.welsaza.notepad.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.welsaza.notepad.database.NotepadDb;

public class NotepadSuggestionProvider extends ContentProvider {
	public static final String AUTHORITY = "com.welsaza.notepad.suggestion.provider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");

	private NotepadDb mNotepadDb;


	@Override
	public boolean onCreate() {
		mNotepadDb = new NotepadDb(getContext());
		mNotepadDb.open();
		return true;
	}

	/**
	 * Reopen database.
	 */
	public void reopen() {
		// Acts only after onCreate has created the database object; it closes the connection and
		// opens a fresh one.
		if (mNotepadDb != null) {
			mNotepadDb.close();
			mNotepadDb.open();
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// A URI ending in /Shop searches for "shop". Results are always alphabetical, whatever
		// sortOrder is passed.
		String q = uri.getLastPathSegment().toLowerCase();
		Cursor c = mNotepadDb.searchNotes(q, NotepadDb.ORDER_ALPHA);
		int idIndex = c.getColumnIndex(NotepadDb.KEY_ID);
		int bodyIndex = c.getColumnIndex(NotepadDb.KEY_BODY);

		// Columns explained:
		// 1. _id is required.
		// 2. suggest_text_1 is the main label of each suggestion.
		// 3. suggest_intent_data is used to store the result note's ID,
		//    to allow it to be re-loaded in the app if it's selected.

		MatrixCursor m = new MatrixCursor(new String[] {
			"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA }, c.getCount());

		if (c.moveToFirst()) {
			do {
				// The note id fills both _id and the intent data column, so a chosen suggestion
				// hands that id back to the app.
				m.addRow(new Object[] {
					c.getLong(idIndex),
					c.getString(bodyIndex),
					c.getLong(idIndex)
				});
			} while (c.moveToNext());
		}
		// Every value has been copied into m, so the database cursor can be closed before
		// returning.
		c.close();

		return m;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
