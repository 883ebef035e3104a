/*
 * Shows a web page in a WebView under a custom title bar whose header text comes from the intent.
 * The activity needs both the URL_TAG and TITLE_TAG extras and finishes at once if either is
 * missing.
 */
package com.quasalor.techtronic.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;

public class WebViewActivity extends FragmentActivity {

    public static final String URL_TAG = "url_tag";
    public static final String TITLE_TAG = "title_tag";

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set the custom titlebar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_webview);
        // requestWindowFeature must run before setContentView, while the custom title layout can
        // only be set after the content view exists, so the three calls must stay in this order.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);

        if (getIntent().hasExtra(URL_TAG) && getIntent().hasExtra(TITLE_TAG)) {
            webView = (WebView) findViewById(R.id.activity_webView);

            //Get extras from intent
            String url = getIntent().getStringExtra(URL_TAG);
            String title = getIntent().getStringExtra(TITLE_TAG);

            //Set up header
            TextView headerTextView = (TextView) findViewById(R.id.titlebar_header_text);
            headerTextView.setText(title);

            //Load webview
            webView.loadUrl(url);
        } else {
            finish();
        }
    }

    /**
     * Click handler for the title bar's back control, which behaves like the system back button.
     */
    public void backButtonPressed(View view) {
        onBackPressed();
    }
}
