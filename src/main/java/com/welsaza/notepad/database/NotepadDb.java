/*
 * Keeps notes in one SQLite table and exposes create, read, search, update and delete calls on it.
 * open() must run before any other call, since it builds the helper and sets the db field they all
 * use. The first open after the database file is created also inserts a welcome note. Each note
 * carries three timestamps: creating a note sets all three, editing sets modified and viewed, and
 * touchNote sets only viewed. The ORDER_ constants are ready-made ORDER BY clauses for the fetch
 * and search calls.
 */
package com.welsaza.notepad.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotepadDb {
	/**
	 * Column names are public so callers can read cursor columns by name; KEY_ID is "_id", the
	 * name Android cursor adapters require.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_BODY = "body";
	public static final String KEY_CREATED = "created";
	public static final String KEY_MODIFIED = "modified";
	public static final String KEY_VIEWED = "viewed";

	/**
	 * Alphabetical by body for ORDER_ALPHA; the other three sort newest first.
	 */
	public static final String ORDER_ALPHA = KEY_BODY + " ASC";
	public static final String ORDER_MODIFIED = KEY_MODIFIED + " DESC";
	public static final String ORDER_CREATED = KEY_CREATED + " DESC";
	public static final String ORDER_VIEWED = KEY_VIEWED + " DESC";

	private static final String DATABASE_NAME = "notepad.db";
	private static final String NOTEPAD_TABLE_NAME = "notes";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, passing their
	 * stored version.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_CREATE =
			"create table " + NOTEPAD_TABLE_NAME +
			" (" + KEY_ID + " integer primary key autoincrement, " +
			KEY_BODY + " text not null," +
			KEY_CREATED + " integer not null," +
			KEY_MODIFIED + " integer not null," + // last time text was edited
			KEY_VIEWED + " integer not null" + // last time note was viewed, edited or created
			");";

	private NotepadDbHelper dbHelper;
	private Context mContext;
	private SQLiteDatabase db;

	public NotepadDb(Context c) {
		mContext = c;
	}

	public void open() throws SQLException {
		dbHelper = new NotepadDbHelper(mContext);
		// getWritableDatabase creates the file and runs onCreate when the file does not exist yet,
		// and that is what sets firstTimeCreated for the check below.
		db = dbHelper.getWritableDatabase();

		if (dbHelper.firstTimeCreated) {
			createNote("Welcome! Here's some tips to help you get started:\n" +
					"\n" +
					"Notepad automatically turns web addresses like google.com " +
						"into links. Open them by long pressing the link and " +
						"selecting 'Open' from the popup menu. You can do the same " +
						"with email addresses email@example.com and phone numbers 555-1234.\n" +
					"\n" +
					"Notes can be backed up to the SD card, or exported to a plain text " +
						"file through the Preferences menu.\n" +
					"\n" +
					"Notepad can also save text from other apps that support sharing. " +
						"Just press the share button in the app, and choose 'Notepad'.\n" +
					"\n" +
					"When you're done with this note, click 'Delete'.",
					System.currentTimeMillis());
			dbHelper.firstTimeCreated = false;
		}
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * A new note starts with created, modified and viewed all equal. SQLiteDatabase.insert returns
	 * the new row id, or -1 when the insert fails.
	 */
	public long createNote(String body, long created) {
		ContentValues values = new ContentValues();
		values.put(KEY_BODY, body);
		values.put(KEY_CREATED, created);
		values.put(KEY_MODIFIED, created);
		values.put(KEY_VIEWED, created);
		return db.insert(NOTEPAD_TABLE_NAME, null, values);
	}

	public Boolean deleteNote(long rowId) {
		// True when at least one row matched the id.
		return db.delete(NOTEPAD_TABLE_NAME, KEY_ID + "=" + rowId, null) > 0;
	}

	public Boolean deleteAllNotes() {
		// A null where clause removes every row; the result is false when the table was already
		// empty.
		return db.delete(NOTEPAD_TABLE_NAME, null, null) > 0;
	}

	public Cursor fetchNote(long rowId) {
		Cursor c = db.query(NOTEPAD_TABLE_NAME, new String[] {
				KEY_ID, KEY_BODY, KEY_CREATED, KEY_MODIFIED, KEY_VIEWED },
				KEY_ID + "=" + rowId, null, null, null, null);
		if (c != null) {
			// With an unknown id the cursor is empty and has no current row, so callers need to
			// check getCount before reading.
			c.moveToFirst();
		}
		return c;
	}

	public Cursor fetchAllNotes(String order) {
		return db.query(NOTEPAD_TABLE_NAME, new String[] {
				KEY_ID, KEY_BODY, KEY_CREATED, KEY_MODIFIED, KEY_VIEWED },
				null, null, null, null, order);
	}

	/**
	 * Search notes for the given keyword(s). Note: order parameter should
	 * not be user supplied as this is inserted directly (unsanitised) into
	 * the SQL query string.
	 */
	public Cursor searchNotes(String keywords, String order) {
		// keywords is bound as an argument and wrapped in % signs, so it matches anywhere in the
		// body; any % or _ inside it still acts as a LIKE wildcard.
		return db.query(NOTEPAD_TABLE_NAME, new String[] {
				KEY_ID, KEY_BODY, KEY_CREATED, KEY_MODIFIED, KEY_VIEWED },
				KEY_BODY + " LIKE ?", new String[] { "%" + keywords + "%" }, null, null, order);
	}

	public Boolean updateNote(long rowId, String body, long modified) {
		ContentValues values = new ContentValues();
		values.put(KEY_BODY, body);
		// Editing counts as viewing, so viewed moves with modified while created stays as it was.
		values.put(KEY_MODIFIED, modified);
		values.put(KEY_VIEWED, modified);
		return db.update(NOTEPAD_TABLE_NAME, values, KEY_ID + "=" + rowId, null) > 0;
	}

	/**
	 * Records only a view; body and modified are untouched, so ORDER_VIEWED and ORDER_MODIFIED can
	 * give different orders.
	 */
	public Boolean touchNote(long rowId, long viewed) {
		ContentValues values = new ContentValues();
		values.put(KEY_VIEWED, viewed);
		return db.update(NOTEPAD_TABLE_NAME, values, KEY_ID + "=" + rowId, null) > 0;
	}


	private static class NotepadDbHelper extends SQLiteOpenHelper {
		/**
		 * Set by onCreate during getWritableDatabase and read by open right afterwards, so the
		 * welcome note is seeded once per new file.
		 */
		public boolean firstTimeCreated = false;

		public NotepadDbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

	    @Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
			firstTimeCreated = true;
		}

	    @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only a version 1 database is migrated; any other old version matches no case and is
			// left as is.
			switch (oldVersion) {
				// Add 'viewed' column
				case 1:
					// new columns get their default value for all rows, so
					// we'll update the viewed column to match modified.
					db.execSQL("ALTER TABLE " + NOTEPAD_TABLE_NAME
						+ " ADD COLUMN " + KEY_VIEWED + " integer not null default 0");
					// The ALTER gives every existing row viewed = 0, so this copy makes old notes
					// sort by their last edit under ORDER_VIEWED instead of all tying at zero.
					db.execSQL("UPDATE " + NOTEPAD_TABLE_NAME + " SET "
						+ KEY_VIEWED + " = " + KEY_MODIFIED);
			}
		}
	}
}
