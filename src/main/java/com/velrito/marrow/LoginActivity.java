package com.velrito.marrow;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

public class LoginActivity extends Activity {
    private TextView userNameText, passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userNameText = findViewById(R.id.loginUserName);
        passwordText = findViewById(R.id.loginPassword);
    }

    /**
     * Stores the name before the password, as two edits, so that the login which the password
     * change starts in MarrowActivity already uses the new name; then closes the screen.
     */
    public void logInButtonClicked(View view) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.edit().putString("username", userNameText.getText().toString().trim()).apply();
        sharedPref.edit().putString("password", passwordText.getText().toString()).apply();
        finish();
    }
}
