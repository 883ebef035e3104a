/*
 * Shows installation troubleshooting help by loading a web page into a WebView with JavaScript
 * enabled. The page sits under the shared settings title bar, whose header is set to the
 * troubleshooting string. backButtonPressed gives normal back navigation.
 */
package com.quasalor.techtronic.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;

public class TroubleshootingActivity extends FragmentActivity {

    public static final String TAG = "Troubleshooting";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must precede setContentView; requesting a window feature after content is set makes
        // Android throw.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_troubleshooting);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.titlebar_settings);
        WebView webView = (WebView) findViewById(R.id.troubleshooting_webView);
        // Enabled before loadUrl so the page's scripts run from the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.vendor.example/gdo/app/installation-troubleshooting");
        TextView headerTextView = (TextView) findViewById(R.id.titlebar_header_text);
        headerTextView.setText(R.string.activity_home_nav_troubleshooting);

        setListeners();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    public void backButtonPressed(View v){
        onBackPressed();
    }

    private void setListeners(){

    }
}
