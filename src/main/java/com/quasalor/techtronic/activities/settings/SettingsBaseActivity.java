/*
 * Base for settings screens that share the custom settings title bar. A subclass assigns layoutId
 * and then calls super.onCreate, which inflates that layout, installs the title bar, caches its
 * header text and back image views, and reads the Module and device var name from the launching
 * intent. When the MODULE_INTENT extra is absent the activity finishes and module stays null, so
 * subclasses check module right after super.onCreate.
 */
package com.quasalor.techtronic.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.modules.Module;

/**
 * Superclass for settings
 * Be sure to pass the layoutId before calling super.oncreate.
 * The title bar (R.layout.titlebar_settings) provides the ids:
 *  R.id.titlebar_header_text and R.id.titlebar_back_image
 */
public class SettingsBaseActivity extends FragmentActivity {

    public static final String MODULE_INTENT     = "settings_module";
    public static final String DEVICE_VARNAME    = "settings_varName";

    /**
     * Must be set before super.onCreate, because setContentView uses it directly.
     */
    protected int layoutId;
    protected TextView titleTextView;
    protected ImageView backImage;
    protected Module module;
    protected String varName;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(layoutId);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.titlebar_settings);
        titleTextView = (TextView) findViewById(R.id.titlebar_header_text);
        backImage = (ImageView) findViewById(R.id.titlebar_back_image);

        if(!getIntent().hasExtra(MODULE_INTENT)) {
            // Not in intent, Cant work with no module.
            finish();
            return;
        }
        module = (Module) getIntent().getExtras().getSerializable(MODULE_INTENT);
        // getString returns null when DEVICE_VARNAME is absent, so varName can be null even with a
        // module present.
        varName = getIntent().getExtras().getString(DEVICE_VARNAME);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    public void backButtonPressed(View v){
        onBackPressed();
    }

    @Override
    public void setTitle(int id){
        titleTextView.setText(id);
    }

}
