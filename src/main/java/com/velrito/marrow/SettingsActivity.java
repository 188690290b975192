package com.velrito.marrow;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the user name, password and site that MarrowActivity reads from the default shared
 * preferences; MarrowActivity's listener picks up each change.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
