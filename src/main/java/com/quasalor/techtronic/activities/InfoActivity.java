/*
 * Shows a help screen whose body is the layout resource passed as an int extra under LAYOUT_TAG,
 * inflated into the shared info container.
 */
package com.quasalor.techtronic.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;

public class InfoActivity extends FragmentActivity {

    public static final String LAYOUT_TAG = "layout_tag";
    LinearLayout contentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_screen);

        // A missing extra, or a value of 0, closes the screen at once; 0 is the default read back
        // when no layout is given.
        if (!getIntent().hasExtra(LAYOUT_TAG)) {
            finish();
            return;
        }

        int layoutTag = getIntent().getIntExtra(LAYOUT_TAG, 0);
        if (layoutTag == 0) {
            finish();
            return;
        }

        contentLayout = findViewById(R.id.info_contentLayout);
        LayoutInflater inflater = getLayoutInflater();
        // Passing true attaches the inflated layout directly into contentLayout.
        inflater.inflate(layoutTag, contentLayout, true);
    }

    /**
     * Closes the info screen.
     */
    public void gotItPressed(View view)
    {
        finish();
    }
}
