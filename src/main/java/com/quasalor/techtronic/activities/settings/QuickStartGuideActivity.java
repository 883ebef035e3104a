/*
 * Shows the quick-start guide as a web page in a WebView under the settings title bar.
 * backButtonPressed passes a view click to the normal back handling.
 */
package com.quasalor.techtronic.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;

public class QuickStartGuideActivity extends FragmentActivity {

    public static final String TAG = "InstallGuide";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The custom title must be requested before setContentView, and its layout is applied
        // after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_installation_guide);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);

        WebView webView = (WebView) findViewById(R.id.installation_guide_webView);
        // The page is fetched from the network each time the activity is created.
        webView.loadUrl("https://www.toolmaker.example/gdo/app/quick-start-guide");

        ((TextView) findViewById(R.id.titlebar_header_text)).setText(R.string.info_installing_quickstart);

        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void backButtonPressed(View view){
        onBackPressed();
    }

    private void setListeners(){

    }
}
