/*
 * Start screen with three ways forward. Login and sign-up are started for a result with request
 * codes 10 and 11, and this screen finishes itself when either returns result code 1. The explore
 * area opens ExploreActivity with no result expected. The two send methods are public and take a
 * View, the signature that XML onClick attributes need, and no listener for them is set here.
 */
package com.quasalor.techtronic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.signup.SignUpActivity;

/**
 * Entry screen offering login, sign up or exploring modules
 */
public class EntranceActivity extends FragmentActivity {

    /**
     * CLASS CODE
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrance);

        setListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // End the entrance activity if login or sign up succeeded
        if ((requestCode == 10 || requestCode == 11) && resultCode == 1) {
            finish();
        }
    }

    /**
     * CLASS METHODS
     */

    public void sendToLoginActivity(View view) {
        Intent i = new Intent(EntranceActivity.this, LogInActivity.class);
        startActivityForResult(i, 10);
    }

    public void sendToSignUpActivity(View view) {
        Intent i = new Intent(EntranceActivity.this, SignUpActivity.class);
        startActivityForResult(i, 11);
    }

    private void setListeners() {
        // Send to explore modules when pressed
        findViewById(R.id.entrance_exploreModulesLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToExploreModulesActivity();
            }
        });
    }

    private void sendToExploreModulesActivity() {
        Intent intent = new Intent(EntranceActivity.this, ExploreActivity.class);
        startActivity(intent);
    }
}
