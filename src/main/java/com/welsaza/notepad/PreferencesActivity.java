package com.welsaza.notepad;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences that EditNoteActivity reads in onResume.
 */
public class PreferencesActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
