/*
 * Shows the about screen: a custom title bar, a version line and a terms row that opens
 * TermsActivity.
 */
package com.quasalor.techtronic.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;

public class AboutActivity extends FragmentActivity {

    public static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set the custom titlebar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_about);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);

        ((TextView) findViewById(R.id.titlebar_header_text)).setText(R.string.activity_about);


        // The version number is a literal in this line, not read at runtime, and it is appended to
        // the localized label.
        String versionText = getString(R.string.activity_about_version) + " 1.2.5";
        ((TextView) findViewById(R.id.about_versionText)).setText(versionText);

        setListeners();
    }

    /**
     * Only calls super; the screen loads nothing new when it resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    public void backButtonPressed(View view) {
        onBackPressed();
    }





    /**
     * Attaches the single click listener, which opens the terms screen on top of this one.
     */
    private void setListeners() {

        //Navigate to the terms and conditions screen on click.
        findViewById(R.id.about_termsText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, TermsActivity.class));
            }
        });
    }
}
