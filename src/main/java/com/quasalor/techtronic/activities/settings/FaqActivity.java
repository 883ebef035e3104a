/*
 * Shows the FAQ web page in a WebView under a custom settings title bar, with a layout-wired back
 * button.
 */
package com.quasalor.techtronic.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;

public class FaqActivity extends FragmentActivity {

    public static final String TAG = "FaqActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView; the custom title layout
        // itself can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.activity_faq);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);
        final WebView webView = (WebView)findViewById(R.id.faq_webView);
        // JavaScript is enabled so the FAQ page's scripts can run in the WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        final String faqUrl = "https://www.toolmaker.example/gdo/app/config-faqs";
        webView.loadUrl(faqUrl);

        ((TextView)findViewById(R.id.titlebar_header_text)).setText(R.string.activity_home_nav_faq);
        setListeners();

    }
    @Override
    protected void onResume(){
        super.onResume();

    }

    /**
     * Public with a single View parameter, the signature a layout onClick attribute needs.
     */
    public void backButtonPressed(View view){
        onBackPressed();
    }

    private void setListeners(){

    }
}
