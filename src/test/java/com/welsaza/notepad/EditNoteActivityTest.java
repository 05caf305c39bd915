/*
 * Drives EditNoteActivity through Robolectric and checks what it does to the notes table, which
 * result codes it returns, what its menu actions do and how it applies preferences. Each test
 * starts the activity with some intent and changes the editor's text. It then leaves through a
 * finish-then-pause sequence and reads both the result code and the database, through a separate
 * NotepadDb opened before each test. Row counts assume one existing note, the welcome note,
 * besides the rows a test writes. Later tests cover the delete dialog, sharing, links in the
 * editor, the ruled lines and the header background.
 */
package com.welsaza.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.style.URLSpan;
import android.view.KeyEvent;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.welsaza.notepad.database.NotepadDb;
import com.welsaza.notepad.view.LinedEditText;
import com.welsaza.notepad.view.MatrixBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditNoteActivityTest {
    /**
     * Opened before every test on the application context and used only to seed and read rows;
     * nothing here closes it.
     */
    private NotepadDb db;

    @Before
    public void openDb() {
        db = new NotepadDb(RuntimeEnvironment.getApplication());
        db.open();
    }

    /**
     * setup() runs create, start and resume, so the editor is filled and preferences are applied
     * before a test touches it.
     */
    private ActivityController<EditNoteActivity> start(Intent intent) {
        return Robolectric.buildActivity(EditNoteActivity.class, intent).setup();
    }

    private ActivityController<EditNoteActivity> open(long id) {
        return start(new Intent().putExtra("_id", id));
    }

    private static LinedEditText editor(Activity a) {
        return a.findViewById(R.id.NoteEditText);
    }

    /** Leaves the editor as back does: finish(), then the pause that follows. */
    private static int leave(ActivityController<EditNoteActivity> c) {
        // Finishing is already set when pause and stop run, and the result code is read only after
        // both.
        c.get().finish();
        c.pause().stop();
        // 0 is RESULT_CANCELED, which the tests expect whenever nothing was written.
        return shadowOf(c.get()).getResultCode();
    }

    private String body(long id) {
        Cursor c = db.fetchNote(id);
        // A missing row gives an empty cursor, reported as null so deletions can be asserted. A
        // non-empty cursor is read without moving it, so fetchNote must leave it on its first row.
        String body = c.getCount() == 0 ? null : c.getString(c.getColumnIndex(NotepadDb.KEY_BODY));
        c.close();
        return body;
    }

    private int count() {
        // null passes no sort order; only the row count is used.
        Cursor c = db.fetchAllNotes(null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void startsFromLauncherWithEmptyEditorAndWelcomeNote() throws Exception {
        // The launcher intent names the entry activity by class name. That class is loaded
        // reflectively, so the test checks the manifest rather than assuming EditNoteActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welsaza.notepad");
        Class<?> cls = Class.forName(launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls.asSubclass(Activity.class), launch).setup().get();

        assertTrue(a instanceof EditNoteActivity);
        assertEquals("", editor(a).getText().toString());
        assertNotNull(a.findViewById(R.id.RingsHeader));
        // The launch leaves exactly one row, the welcome note, with id 1.
        assertEquals(1, count());
        assertTrue(body(1).startsWith("Welcome!"));
    }

    @Test
    public void writesNewNoteAndIgnoresWhitespace() {
        ActivityController<EditNoteActivity> c = start(new Intent());
        editor(c.get()).setText("Buy milk");
        assertEquals(EditNoteActivity.RESULT_CREATE, leave(c));
        assertEquals(2, count());

        c = start(new Intent());
        // Text of only spaces and a newline counts as empty: no row is added and the result stays
        // 0.
        editor(c.get()).setText(" \n ");
        assertEquals(0, leave(c));
        assertEquals(2, count());
    }

    @Test
    public void opensAndEditsNote() {
        long id = db.createNote("Old text", 1000);
        ActivityController<EditNoteActivity> c = open(id);
        assertEquals("Old text", editor(c.get()).getText().toString());
        // An opened note puts the cursor at the start, not after the text.
        assertEquals(0, editor(c.get()).getSelectionStart());
        // Leaving without a change only touches the note: modified stays at the 1000 it was
        // created with, while viewed moves to a later time.
        assertEquals(EditNoteActivity.RESULT_TOUCH, leave(c));
        Cursor note = db.fetchNote(id);
        assertEquals(1000, note.getLong(note.getColumnIndex(NotepadDb.KEY_MODIFIED)));
        assertTrue(note.getLong(note.getColumnIndex(NotepadDb.KEY_VIEWED)) > 1000);
        note.close();

        c = open(id);
        editor(c.get()).setText("New text");
        assertEquals(EditNoteActivity.RESULT_UPDATE, leave(c));
        assertEquals("New text", body(id));

        c = open(id);
        editor(c.get()).setText("  ");
        // Whitespace-only text deletes the existing row rather than storing blanks.
        assertEquals(EditNoteActivity.RESULT_DELETE, leave(c));
        assertEquals(null, body(id));

        // Cleared, paused and resumed, then the same text typed again: a new row holds it.
        c = open(db.createNote("Again", 1000));
        editor(c.get()).setText("");
        c.pause().resume();
        editor(c.get()).setText("Again");
        leave(c);
        // Two rows remain, the welcome note and the new one; the first "Again" row and "Old text"
        // are both gone.
        assertEquals(2, count());
    }

    @Test
    public void unknownIdFinishesWithoutWriting() {
        ActivityController<EditNoteActivity> c = open(999);
        // id 999 has no row, so the activity finishes during setup; leaving then writes nothing
        // and the result stays 0.
        assertTrue(c.get().isFinishing());
        assertEquals(0, leave(c));
        assertEquals(1, count());
    }

    @Test
    public void strongestResultSurvivesRecreation() {
        ActivityController<EditNoteActivity> c = start(new Intent());
        editor(c.get()).setText("Kept");
        // recreate destroys and rebuilds the activity. The typed text and the RESULT_CREATE
        // outcome must both survive it, and only one row is added.
        c.recreate();
        assertEquals("Kept", editor(c.get()).getText().toString());
        assertEquals(EditNoteActivity.RESULT_CREATE, leave(c));
        assertEquals(2, count());
    }

    @Test
    public void savesSharedText() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "From another app");
        ActivityController<EditNoteActivity> c = start(send);
        assertEquals("From another app", editor(c.get()).getText().toString());
        assertEquals(EditNoteActivity.RESULT_CREATE, leave(c));
        assertEquals(2, count());
        // The welcome note holds id 1, so the first row written here gets id 2.
        assertEquals("From another app", body(2));
    }

    private AlertDialog askDelete(EditNoteActivity a) {
        // The delete item shows a confirmation dialog, and the latest dialog shown is returned so
        // a test can press its buttons.
        shadowOf(a).clickMenuItem(R.id.edit_menu_delete);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void deletesFromMenuOnlyWhenConfirmed() {
        long id = db.createNote("Doomed", 1000);
        ActivityController<EditNoteActivity> c = open(id);
        askDelete(c.get()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets any work posted by the click run before the state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(c.get().isFinishing());
        assertEquals("Doomed", body(id));

        c = open(id);
        askDelete(c.get()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
        assertEquals(c.get().getString(R.string.toast_note_deleted), ShadowToast.getTextOfLatestToast());
        // The result code is read only after pause and stop, the same point at which leave reads
        // it.
        c.pause().stop();
        assertEquals(EditNoteActivity.RESULT_DELETE, shadowOf(c.get()).getResultCode());
        assertEquals(null, body(id));
    }

    @Test
    public void sharesEditorText() {
        EditNoteActivity a = start(new Intent()).get();
        editor(a).setText("Shared body");
        shadowOf(a).clickMenuItem(R.id.edit_menu_share);
        // The share item starts a chooser wrapping an ACTION_SEND intent that carries the editor's
        // current text.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Shared body", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void preferencesApplyOnResume() {
        ActivityController<EditNoteActivity> c = start(new Intent());
        shadowOf(c.get()).clickMenuItem(R.id.edit_menu_preferences);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class, next).setup().get();
        // Each key must exist on the preference screen that the menu item opens.
        for (String key : new String[] { "typeface", "textSize", "lines", "linkify" }) {
            assertNotNull(key, p.findPreference(key));
        }
        // Every value the lists offer must be a key of the editor's maps.
        ListPreference typeface = (ListPreference) p.findPreference("typeface");
        ListPreference size = (ListPreference) p.findPreference("textSize");
        for (CharSequence t : typeface.getEntryValues()) {
            for (CharSequence s : size.getEntryValues()) {
                typeface.setValue(t.toString());
                size.setValue(s.toString());
                // Every pair of typeface and size values is saved through setValue and applied by
                // a pause and resume, so any value the activity cannot map fails here.
                c.pause().resume();
            }
        }
        typeface.setValue("monospace");
        size.setValue("medium");
        c.pause().resume();
        // medium must give a size of 16, as getTextSize reports it, and monospace must give
        // Typeface.MONOSPACE.
        assertEquals(16f, editor(c.get()).getTextSize(), 0f);
        assertEquals(Typeface.MONOSPACE, editor(c.get()).getTypeface());
    }

    @Test
    public void linksOfferOpenEmailAndCall() {
        EditNoteActivity a = start(new Intent()).get();
        LinedEditText text = editor(a);
        text.setText("Ring +1 650 253 0000, mail jo@example.com or see example.com");
        // Advancing the main looper by a second lets queued work run; the spans are read only
        // after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        URLSpan[] spans = text.getText().getSpans(0, text.length(), URLSpan.class);
        // Three links are expected, the phone number, the email address and the bare domain. They
        // must come back in the array in the same order as in the text.
        assertEquals(3, spans.length);
        String[] labels = { "Call +16502530000", "Email jo@example.com", "Open http://example.com" };
        for (int i = 0; i < 3; i++) {
            // Placing the cursor one character into a link and pressing the centre key selects
            // that link, so the context menu built next is for it; item 0 carries the action
            // label.
            text.setSelection(text.getText().getSpanStart(spans[i]) + 1);
            text.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            ContextMenuBuilder menu = new ContextMenuBuilder(a);
            text.createContextMenu(menu);
            assertEquals(labels[i], menu.findItem(0).getTitle().toString());
            if (i == 2) {
                // Running item 0 for the web link must start an ACTION_VIEW activity.
                menu.performIdentifierAction(0, 0);
                assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
            }
        }

        // commit writes synchronously, so the activity started next reads linkify as false.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("linkify", false).commit();
        a = start(new Intent()).get();
        editor(a).setText("see example.com");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 15 is the length of "see example.com"; with linkify off, no spans appear even after
        // idling.
        assertEquals(0, editor(a).getText().getSpans(0, 15, URLSpan.class).length);
    }

    /**
     * Draws the editor into a bitmap and counts the rows of its middle column whose colour, with
     * alpha masked off, equals the rule colour exactly; zero means no rule crosses that column.
     */
    private static int rulePixels(LinedEditText text) {
        Bitmap b = Bitmap.createBitmap(text.getWidth(), text.getHeight(), Bitmap.Config.ARGB_8888);
        text.draw(new Canvas(b));
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            // Rules are drawn in 0xFFDDDDDD, anti-aliased across two rows.
            n += (b.getPixel(text.getWidth() / 2, y) & 0xFFFFFF) == 0xDDDDDD ? 1 : 0;
        }
        return n;
    }

    /**
     * NATIVE graphics mode is needed so that draw produces real pixels to count.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rulesFollowLinesPreference() {
        ActivityController<EditNoteActivity> c = start(new Intent());
        // More than three matching rows means a fresh editor draws more than one rule.
        assertTrue(rulePixels(editor(c.get())) > 3);
        // With lines turned off and the activity resumed, no rule pixels may remain.
        PreferenceManager.getDefaultSharedPreferences(c.get()).edit().putBoolean("lines", false).commit();
        c.pause().resume();
        assertEquals(0, rulePixels(editor(c.get())));
    }

    @Test
    public void headerTilesRingsTile() {
        EditNoteActivity a = start(new Intent()).get();
        BitmapDrawable bg = (BitmapDrawable) a.findViewById(R.id.RingsHeader).getBackground();
        assertTrue(bg instanceof MatrixBitmapDrawable);
        // The header background must be a MatrixBitmapDrawable whose bitmap is 16 pixels wide.
        assertEquals(16, bg.getBitmap().getWidth());
    }
}
