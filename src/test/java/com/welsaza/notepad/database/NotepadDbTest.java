/*
 * Checks NotepadDb against a real SQLite file. It confirms that opening a version-1 database
 * upgrades it, and that the four sort orders follow creation time, edit time, view time and the
 * text. Notes are written with explicit times so the first row of each order can be predicted.
 */
package com.welsaza.notepad.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotepadDbTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static String first(NotepadDb db, String order) {
		Cursor c = db.fetchAllNotes(order);
		c.moveToFirst();
		String body = c.getString(c.getColumnIndex(NotepadDb.KEY_BODY));
		c.close();
		return body;
	}

	@Test
	public void upgradesVersionOneWithViewedFromModified() {
		// Builds the version-1 table by hand, without the viewed column, under the file name
		// NotepadDb opens.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("notepad.db"), null);
		old.execSQL("create table notes (_id integer primary key autoincrement, body text not null,"
				+ " created integer not null, modified integer not null)");
		old.execSQL("insert into notes (body, created, modified) values ('Old', 1000, 5000)");
		old.setVersion(1);
		old.close();

		NotepadDb db = new NotepadDb(context);
		db.open();
		Cursor c = db.fetchAllNotes(null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The upgrade fills viewed from modified, so the old row reads 5000, and the count of 1
		// shows no welcome note was added.
		assertEquals(5000, c.getLong(c.getColumnIndex(NotepadDb.KEY_VIEWED)));
		c.close();
		db.close();
	}

	@Test
	public void ordersFollowEditsAndTouches() {
		NotepadDb db = new NotepadDb(context);
		db.open();
		// Clears all rows so only the two notes written here are sorted.
		db.deleteAllNotes();
		long a = db.createNote("a", 1000);
		long b = db.createNote("b", 2000);
		db.touchNote(a, 3000);
		// a's viewed time of 3000 beats b's 2000, while b's modified 2000 beats a's 1000, so both
		// orders put the latest first.
		assertEquals("a", first(db, NotepadDb.ORDER_VIEWED));
		assertEquals("b", first(db, NotepadDb.ORDER_MODIFIED));
		db.updateNote(a, "a2", 4000);
		assertEquals("a2", first(db, NotepadDb.ORDER_MODIFIED));
		assertEquals("b", first(db, NotepadDb.ORDER_CREATED));
		// By creation time b stays first (2000 over 1000); alphabetical order is ascending, so
		// "a2" precedes "b".
		assertEquals("a2", first(db, NotepadDb.ORDER_ALPHA));
		db.deleteNote(a);
		// A second delete of the same id finds no row and returns false.
		assertFalse(db.deleteNote(a));
		assertEquals("b", first(db, NotepadDb.ORDER_ALPHA));
		db.close();
	}
}
