/*
 * Shows the app's terms page, with a version label built from a string resource plus a fixed
 * version number and a WebView that loads the terms URL. Unlike the other settings screens it
 * requests no custom title feature. The back image is therefore looked up in activity_terms
 * itself, and its click performs normal back navigation.
 */
package com.quasalor.techtronic.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;

public class TermsActivity extends FragmentActivity {

    public static final String TAG = "TermsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        // Get Version and set it
        String version = getString(R.string.activity_about_version) + " 1.2.5";

        ((TextView) findViewById(R.id.terms_versionText)).setText(version);

        // JavaScript is left at the WebView default, which is disabled, unlike the troubleshooting
        // page.
        WebView webView = (WebView) findViewById(R.id.terms_webView);
        webView.loadUrl("https://www.vendor.example/gdo/app/terms");

        setBackButton();

    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    private void setBackButton(){
        // Found in the content layout set above, since no separate title bar layout is installed
        // here.
        View view = findViewById(R.id.titlebar_back_image);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
