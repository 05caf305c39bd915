/*
 * Lets the user edit one note stored through NotepadDb, creating, updating, touching or deleting
 * its row as the activity pauses, and reports which of these happened as the activity result.
 * onCreate opens the database and takes the row id from saved state or the launching intent, or
 * takes shared text for a new note. onResume loads the row's body and applies the display
 * preferences. Saves from onPause and onSaveInstanceState write to the database, while the save
 * from finish only sets the result code, so the code is in place before the activity ends. Once
 * mSkipSave is set, every later save does nothing.
 */
package com.welsaza.notepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import com.welsaza.notepad.database.NotepadDb;
import com.welsaza.notepad.util.ShareNoteUtils;
import com.welsaza.notepad.view.LinedEditText;
import com.welsaza.notepad.view.MatrixBitmapDrawable;

import java.util.HashMap;

public class EditNoteActivity extends Activity {
    // Database adapter
    private NotepadDb mNotepadDb;
    private LinedEditText mNoteText;
    /**
     * Set to true just before finish() after a dialog delete or a missing row, so the text still
     * on screen is not written back as a new or updated note.
     */
    private Boolean mSkipSave = false;

    // Internal ID of the edited note
    private long mRowId;
    // Body of the edited note
    private String mOriginalNote;

    // Maps of the possible user-chosen values of text size and typeface
    private HashMap<String, Typeface> mTypefaceMap;
    /**
     * Keys are the stored "typeface" and "textSize" preference values that onResume reads.
     */
    private HashMap<String, Integer> mSizeMap;

    // SAVED INSTANCE STATE KEYS
    private static final String LAST_RESULT_CODE_KEY = "lastResultCodeKey";

    // RESULT CODES
    public static final int RESULT_TOUCH = 2;
    /**
     * Together with RESULT_TOUCH, these codes rise with importance so setSaveResult can keep the
     * most important one by a plain numeric comparison; all are above RESULT_CANCELED, which is 0.
     */
    public static final int RESULT_UPDATE = 3;
    public static final int RESULT_CREATE = 4;
    public static final int RESULT_DELETE = 5;
    /**
     * Stays RESULT_CANCELED until some save sets a code.
     */
    private int mLastResultCode = RESULT_CANCELED;

    // DIALOG IDENTIFIERS
    private static final int DIALOG_DELETE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTypefaceMap = new HashMap<String, Typeface>();
        mTypefaceMap.put("monospace", Typeface.MONOSPACE);
        mTypefaceMap.put("sans", Typeface.SANS_SERIF);
        mTypefaceMap.put("serif", Typeface.SERIF);

        // The numbers go to setTextSize(float), which reads them as scaled pixels.
        mSizeMap = new HashMap<String, Integer>();
        mSizeMap.put("tiny", 13);
        mSizeMap.put("small", 15);
        mSizeMap.put("medium", 17);
        mSizeMap.put("large", 19);
        mSizeMap.put("huge", 21);

        setContentView(R.layout.note_edit);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            findViewById(R.id.BlueMenuLayout).setVisibility(View.GONE);
        }

        mOriginalNote = "";

        mNoteText = findViewById(R.id.NoteEditText);
        Button shareButton = findViewById(R.id.ShareButton);
        shareButton.getBackground().setDither(true);
        Button deleteButton = findViewById(R.id.DeleteButton);
        deleteButton.getBackground().setDither(true);

        shareButton.setOnClickListener(shareButtonClickListener);
        deleteButton.setOnClickListener(deleteButtonClickListener);

        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.rings_tile);
        MatrixBitmapDrawable bg = new MatrixBitmapDrawable(getResources(), b);
        findViewById(R.id.RingsHeader).setBackgroundDrawable(bg);

        mNotepadDb = new NotepadDb(this);
        // Opened here and closed in onDestroy, so reads and writes in onResume, onPause and
        // onSaveInstanceState find it open: from API 28 on, onSaveInstanceState runs after onStop.
        mNotepadDb.open();

        mRowId = -1;
        // On recreation the intent is not read again, so shared text is not applied twice, and
        // onResume reloads the body from the saved row. setSaveResult is called again because the
        // new instance has no result set yet.
        if (savedInstanceState != null) {
            mRowId = savedInstanceState.getLong("_id");
            mLastResultCode = savedInstanceState.getInt(LAST_RESULT_CODE_KEY);
            setSaveResult(mLastResultCode);
        } else {
            Intent i = getIntent();
            String action = i.getAction();
            // Shared text fills the editor while mRowId stays -1, so the first save creates a new
            // row from it.
            if (action != null && action.equals(Intent.ACTION_SEND)) {
                // Create note share
                String text = i.getStringExtra(Intent.EXTRA_TEXT);

                if (text != null) {
                    mNoteText.setText(text);
                }
            } else {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    mRowId = extras.getLong("_id");
                }
            }
        }
    }

    private OnClickListener deleteButtonClickListener = new OnClickListener() {

        public void onClick(View v) {
            // showDialog builds the dialog through onCreateDialog the first time this id is shown.
            showDialog(DIALOG_DELETE);
        }
    };

    private OnClickListener shareButtonClickListener = new OnClickListener() {
        public void onClick(View v) {
            ShareNoteUtils.shareNote(EditNoteActivity.this, mNoteText.getText().toString());
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writing here means a note first created now has its new id stored just below, so the
        // recreated activity updates that row instead of creating a second one.
        saveNote(false);
        outState.putLong("_id", mRowId);
        outState.putInt(LAST_RESULT_CODE_KEY, mLastResultCode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * With afterActivityHasEnded true (from finish) only the result code is set; with false
     * (onPause, onSaveInstanceState) the database is written too. Example: row 7 cleared to blank
     * gives RESULT_DELETE in finish, then onPause deletes row 7 and resets the id.
     */
    private void saveNote(Boolean afterActivityHasEnded) {
        // This is necessary in case the user selected to delete the note,
        // in which case we won't want to preserve the current state of things
        // (since it's been deleted).
        if (!mSkipSave) {
            String noteBody = mNoteText.getText().toString();
            // Whitespace-only text such as "  \n" counts as empty.
            Boolean hasContent = !noteBody.trim().equals("");
            long now = System.currentTimeMillis();

            // mOriginalNote holds the body loaded in onResume, so unchanged text only refreshes
            // the row's timestamp. A new note's empty original can never reach this branch because
            // hasContent is required.
            if (hasContent && noteBody.equals(mOriginalNote)) {
                // if there isn't a change, we are just touching the note, to make it the most recently viewed
                if (!afterActivityHasEnded) {
                    mNotepadDb.touchNote(mRowId, now);
                }
                this.setSaveResult(EditNoteActivity.RESULT_TOUCH);
            } else {
                if (mRowId == -1) {
                    // creating new note
                    if (hasContent) {
                        if (!afterActivityHasEnded) {
                            // The returned id is kept so later saves update this row instead of
                            // creating another.
                            mRowId = mNotepadDb.createNote(noteBody, now);
                        }
                        this.setSaveResult(EditNoteActivity.RESULT_CREATE);
                    } else {
                        // Don't do anything- the note was empty and is unsaved
                        if (afterActivityHasEnded) {
                        }
                    }
                } else {
                    if (hasContent) {
                        if (!afterActivityHasEnded) {
                            mNotepadDb.updateNote(mRowId, noteBody, now);
                        }
                        this.setSaveResult(EditNoteActivity.RESULT_UPDATE);
                    } else {
                        // If the updated note is empty (whitespace only),
                        // delete the note
                        if (!afterActivityHasEnded) {
                            mNotepadDb.deleteNote(mRowId);
                            // Back to -1 and no original text, so a later save creates a new row
                            // rather than updating or touching the deleted one.
                            mRowId = -1;
                            mOriginalNote = "";
                        }
                        this.setSaveResult(EditNoteActivity.RESULT_DELETE);
                    }
                }
            }
        }
    }

    /**
     * Example: UPDATE (3) followed by TOUCH (2) keeps 3, while DELETE (5) replaces any earlier
     * code. setResult runs every time, so the pending result is always the highest code so far.
     */
    private void setSaveResult(int resultCode) {
        // We only want to assign a new result code if it's a hierarchically superior status
        // The different, in increasing importance, are TOUCH,UPDATE,CREATE, and DELETE
        if (resultCode > mLastResultCode) {
            mLastResultCode = resultCode;
        }
        setResult(mLastResultCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.note_edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The delete and share items repeat the button actions, so they are still reachable
            // when the button bar is hidden on newer devices.
            case R.id.edit_menu_delete:
                showDialog(DIALOG_DELETE);
                handled = true;
                break;
            case R.id.edit_menu_share:
                ShareNoteUtils.shareNote(EditNoteActivity.this, mNoteText.getText().toString());
                handled = true;
                break;
            case R.id.edit_menu_preferences:
                Intent i = new Intent(this, PreferencesActivity.class);
                startActivity(i);
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialogToCreate;
        // Unknown ids get null, so no dialog is shown for them.
        switch (id) {
            case DIALOG_DELETE:
                dialogToCreate = createDeleteDialog();
                break;
            default:
                dialogToCreate = null;
                break;
        }
        return dialogToCreate;
    }

    private Dialog createDeleteDialog() {
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.deleteTitle)
                .setMessage(R.string.delete_note)
                .setPositiveButton(R.string.delete_note_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A note that never reached the database still has id -1, so nothing is
                        // deleted and its text is simply discarded.
                        if (mRowId > -1) {
                            mNotepadDb.deleteNote(mRowId);
                        }
                        showToast(R.string.toast_note_deleted);
                        // This must be set before finish(), because finish() calls saveNote, which
                        // would otherwise create or update a row from the text still in the
                        // editor.
                        mSkipSave = true;
                        setSaveResult(EditNoteActivity.RESULT_DELETE);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void showToast(int msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The text is reloaded on every resume. The pause that came before already saved any
        // edits, and a note created by that save now has an id above -1, so its stored body is
        // shown again.
        if (mRowId > -1) {
            // Get the note
            Cursor originalNoteCursor = mNotepadDb.fetchNote(mRowId);
            // An empty cursor means the row no longer exists, so the activity ends without saving.
            if (originalNoteCursor.getCount() == 0) {
                Log.w("EditNoteActivity", "Note not found in database (rowID:" + mRowId + "). Aborting and finishing activity");
                originalNoteCursor.close();
                mSkipSave = true;
                this.finish();
                return;
            }
            mOriginalNote = originalNoteCursor.getString(originalNoteCursor.getColumnIndex("body"));

            mNoteText.setText(mOriginalNote);
            originalNoteCursor.close();
        }

        // Move cursor to beginning- [EditText].setText(String) leaves the cursor at the end of text
        if (mNoteText.getText().length() > 0) {
            mNoteText.setSelection(1);
            mNoteText.setSelection(0);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // When no preference is stored, the defaults are "sans" and "medium" (17).
        String typefaceKey = sp.getString("typeface","sans");
        this.mNoteText.setTypeface(this.mTypefaceMap.get(typefaceKey));
        String textSizeKey = sp.getString("textSize","medium");
        Integer textSize = mSizeMap.get(textSizeKey);
        // Monospace text is drawn one size smaller than the other typefaces
        switch(typefaceKey) {
            case "monospace":
                textSize = textSize-1;
                break;
        }
        mNoteText.setTextSize(textSize);

        Boolean lines = sp.getBoolean("lines", true);
        this.mNoteText.setLinesVisible(lines);

        Boolean linkify = sp.getBoolean("linkify", true);
        this.mNoteText.setLinkifyEnabled(linkify);

        final ScrollView scrollView = findViewById(R.id.ScrollView01);
        // Posting runs the scroll and focus request later on the UI thread, after the text set
        // above has been handled.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, 0);
                mNoteText.requestFocus();
            }
        });
    }

    @Override
    public void finish() {
        // The result code is settled before super.finish() so it can still be delivered; the
        // database write follows in onPause, where saveNote runs with writes.
        saveNote(true);

        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveNote(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This closes the connection opened in onCreate, after the last onPause or
        // onSaveInstanceState write has run.
        mNotepadDb.close();

    }
}
