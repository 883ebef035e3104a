/*
 * Help screen for camera sync. Like InfoActivity, it inflates the layout passed under LAYOUT_TAG
 * and finishes when that is absent or 0. It then wires six links in that layout: five open a web
 * page in an external viewer, and one opens SupportActivity.
 */
package com.quasalor.techtronic.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.settings.SupportActivity;

public class InfoCameraSyncActivity extends FragmentActivity {

    public static final String LAYOUT_TAG = "layout_tag";
    LinearLayout contentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_screen);

        if (!getIntent().hasExtra(LAYOUT_TAG)) {
            finish();
            return;
        }

        int layoutTag = getIntent().getIntExtra(LAYOUT_TAG, 0);
        if (layoutTag == 0) {
            finish();
            return;
        }

        // The extras are checked before any view is touched, so setListeners only runs once a real
        // layout has been inflated.
        contentLayout = findViewById(R.id.info_contentLayout);
        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(layoutTag, contentLayout, true);

        // This must run after inflation, since every view it looks up comes from the inflated
        // layout.
        setListeners();
    }

    /**
     * Closes the info screen.
     */
    public void gotItPressed(View view)
    {
        finish();
    }

    /**
     * The inflated layout must contain all six sync_info ids; findViewById returns null for a
     * missing one, and setting its listener would then throw.
     */
    private void setListeners() {

        // Quick Start Link
        View view = findViewById(R.id.sync_info_quickStartGuide);
        // Each click handler passes a fixed address to sendToWeb; only the customer service entry
        // stays inside the app.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToWeb("https://www.opener-support.example/gdo/app/quick-start-guide");
            }
        });

        // Owners Manual Link
        view = findViewById(R.id.sync_info_ownersManual);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToWeb("https://www.opener-support.example/gdo/app/owners-manual");
            }
        });

        // Instructional Videos Link
        view = findViewById(R.id.sync_info_instructionalVideos);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToWeb("https://youtu.be/qpLTgevBqKA");
            }
        });

        // FAQs Link
        view = findViewById(R.id.sync_info_faq);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToWeb("https://www.opener-support.example/gdo/app/config-faqs");
            }
        });

        // Troubleshooting Link
        view = findViewById(R.id.sync_info_troubleshooting);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToWeb("https://www.opener-support.example/gdo/app/troubleshooting");
            }
        });

        // Customer Service
        view = findViewById(R.id.sync_info_customerService);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToSupportActivity();
            }
        });
    }

    private void sendToWeb(String url) {
        // ACTION_VIEW with an http(s) Uri lets the system pick a browser or another app that
        // handles the address.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    private void sendToSupportActivity() {
        // Opens the in-app support screen on top of this one, leaving the info screen on the back
        // stack.
        startActivity(new Intent(this, SupportActivity.class));
    }
}
