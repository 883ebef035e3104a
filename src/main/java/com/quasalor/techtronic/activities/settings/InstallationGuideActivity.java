/*
 * Shows a settings screen with a custom title bar whose body is a WebView that loads the
 * installation guide page with JavaScript enabled.
 */
package com.quasalor.techtronic.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;

public class InstallationGuideActivity extends FragmentActivity {
    public static final String TAG = "InstallGuide";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView adds content, or
        // Android throws; the title layout itself can only be installed afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_installation_guide);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);

        final WebView webView = (WebView) findViewById(R.id.installation_guide_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.vendor.example/gdo/app/installation-guide");

        ((TextView) findViewById(R.id.titlebar_header_text)).setText(R.string.activity_home_nav_installation_guide);
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //Back Button Listener
    public void backButtonPressed(View view) {
        // The public method with one View parameter is the shape an android:onClick layout
        // attribute needs.
        onBackPressed();
    }

    //Listeners
    private void setListeners() {

    }

}//End  InstallationGuideActivity
