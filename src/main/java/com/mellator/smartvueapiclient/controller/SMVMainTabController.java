/*
 * Builds the app's main screen as a three-tab TabActivity, with each tab hosting its own activity
 * through an Intent: HomeActivity, EventHistoryActivity and UserSettingsActivity. Indicators show
 * only icons. Pressing back moves the whole task to the background instead of finishing, so the
 * tab activities stay alive.
 */
package com.mellator.smartvueapiclient.controller;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;

public class SMVMainTabController extends TabActivity {

    TabHost tabHost;

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_controller);
        linkViewProperties();
    }

    void linkViewProperties () {
        this.tabHost = (TabHost) findViewById(android.R.id.tabhost);
        Resources resource = getResources();

        // The dark blue default applies only when SMVMellatorHelper.navigationBarColor is null;
        // otherwise the next statement overrides it.
        this.tabHost.setBackgroundColor(resource.getColor(R.color.s12DarkBlue));


        if (SMVMellatorHelper.navigationBarColor != null) {
            this.tabHost.setBackgroundColor(SMVMellatorHelper.navigationBarColor);
        }

        Intent intentHome = new Intent().setClass(this, HomeActivity.class);

        TabHost.TabSpec spec1 = this.tabHost.newTabSpec("Home").setIndicator("", resource.getDrawable(R.drawable.home)).setContent(intentHome);

        Intent intentEventHistory = new Intent().setClass(this, EventHistoryActivity.class);

        TabHost.TabSpec spec2 = this.tabHost.newTabSpec("History").setIndicator("", resource.getDrawable(R.drawable.historyicon)).setContent(intentEventHistory);

        Intent intentUserSettings = new Intent().setClass(this, UserSettingsActivity.class);

        TabHost.TabSpec spec3 = this.tabHost.newTabSpec("UserSettings").setIndicator("", resource.getDrawable(R.drawable.whitesettings)).setContent(intentUserSettings);

        this.tabHost.addTab(spec1);
        this.tabHost.addTab(spec2);
        this.tabHost.addTab(spec3);
        // Opens on the Home tab, which is the first added.
        this.tabHost.setCurrentTab(0);

    }
}
