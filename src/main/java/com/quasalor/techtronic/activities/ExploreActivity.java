/*
 * Menu of product entries. Each tapped view opens WebViewActivity with a header string and a page
 * address, passed as the "title_tag" and "url_tag" extras. The menu has no state; each listener
 * only passes its own pair of values to sendToModuleWebView.
 */
package com.quasalor.techtronic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.util.GDOActivity;

/**
 * Simple menu to explore products/modules for learning
 */
public class ExploreActivity extends GDOActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // layoutId is set before super.onCreate so the GDOActivity base has it during its own
        // creation step.
        this.layoutId = R.layout.activity_explore;
        super.onCreate(savedInstanceState);

        // Menu options
        setImageHeaderVisible(false);
        setTitleHeader(getString(R.string.activity_explore_titlebar));
        disableNavigationDrawer();

        setListeners();
    }

    /**
     * CLASS METHODS
     */

    private void setListeners() {
        // Each listener differs only in the header string resource and the address it passes. Most
        // entries open a product detail page, and the inflator entry opens the same installation
        // FAQ page as the text entry below.
        findViewById(R.id.activity_explore_gdoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToModuleWebView(getString(R.string.activity_explore_module_gdo), "https://www.ryobitools.com/power-tools/products/details/802");
            }
        });

        findViewById(R.id.activity_explore_speakerLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToModuleWebView(getString(R.string.activity_explore_module_speaker), "https://www.ryobitools.com/power-tools/products/details/803");
            }
        });

        findViewById(R.id.activity_explore_ParkAssistLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToModuleWebView(getString(R.string.activity_explore_module_park_assist), "https://www.ryobitools.com/power-tools/products/details/804");
            }
        });

        findViewById(R.id.activity_explore_fanLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToModuleWebView(getString(R.string.activity_explore_module_fan), "https://www.ryobitools.com/power-tools/products/details/806");
            }
        });

        findViewById(R.id.activity_explore_inflatorLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToModuleWebView(getString(R.string.activity_explore_module_hose), "https://www.ryobitools.com/gdo/app/installation-faqs");
            }
        });

        findViewById(R.id.activity_explore_cordLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToModuleWebView(getString(R.string.activity_explore_module_cord), "https://www.ryobitools.com/power-tools/products/details/807");
            }
        });

        // This entry is tied to a text view rather than a layout, so only the text itself responds
        // to taps.
        findViewById(R.id.activity_explore_ryobiNationText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToModuleWebView(getString(R.string.activity_explore_module_ryobi_nation_header), "https://www.ryobitools.com/gdo/app/installation-faqs");
            }
        });
    }

    /**
     * The extra keys are plain string literals, not shared constants, so the activity that reads
     * them must spell "title_tag" and "url_tag" exactly the same way.
     */
    private void sendToModuleWebView(String moduleHeader, String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The header string is passed as given, so a different title only needs a different string
        // resource at the call site.
        intent.putExtra("title_tag", moduleHeader);
        intent.putExtra("url_tag", url);
        startActivity(intent);
    }
}
