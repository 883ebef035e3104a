/*
 * Runs a step-by-step camera sync flow inside fragments. onCreate reads the GDO variable name,
 * camera module name, MAC address and connection state from the launching intent, then puts the
 * step-one fragment in the layout and asks for coarse location permission if it is missing. It
 * also turns the header's right button into a cancel control that asks for confirmation. Public
 * getters expose the stored values, and adjustProgressImage sets the progress image and title for
 * a given step. Back navigation is ignored once the fragment back stack holds four or more
 * entries.
 */
package com.quasalor.techtronic.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.fragments.CameraSyncStepOneFragment;
import com.quasalor.techtronic.fragments.GDOConfirmationDialogFragment;
import com.quasalor.techtronic.util.GDOActivity;
import com.talmedor.Constants;

/**
 * Activity hosting all the fragment screens for the syncing process
 */
public class CameraSyncActivity extends GDOActivity {

    /**
     * Used only as the log tag for debug-only messages.
     */
    private final String TAG = "CameraSyncActivity";

    // Bundle Constants
    public static final String GDO_VARNAME = "gdo_varName";
    /**
     * Extra keys that a launching intent uses for the values read in onCreate; the MAC and module
     * name are stored as given, without checks.
     */
    public static final String CAMERA_MODULE = "module_name";
    public static final String CAMERA_MAC = "mac_address";
    public static final String CONNECTION_STATE = "connection_state";

    // Members
    private String gdoVarName;
    private String cameraModuleName;
    private String cameraMacAddress;
    private int connectionState;

    /**
     * CLASS CODE
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // layoutId is assigned before super.onCreate so it is already set when the GDOActivity
        // base runs its own creation step.
        layoutId = R.layout.activity_camera_sync;
        super.onCreate(savedInstanceState);

        // With no extras there is nothing to sync, so the activity closes; the return stops the
        // rest of setup from running on an activity that is finishing.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }

        // Collect any passed data
        gdoVarName = getIntent().getExtras().getString(GDO_VARNAME);
        cameraModuleName = getIntent().getExtras().getString(CAMERA_MODULE);
        cameraMacAddress = getIntent().getExtras().getString(CAMERA_MAC);
        // Bundle.getInt gives 0 when the key is absent, so a missing connection state reads as 0
        // rather than failing.
        connectionState = getIntent().getExtras().getInt(CONNECTION_STATE);

        // UI options
        setImageHeaderVisible(false);
        disableNavigationDrawer();

        // Load the first fragment
        loadFragment();

        // Make sure we have the location permission
        permissionCheck();

        // Add a listener to cancel button
        enableRightButton(true, R.drawable.cancel_install, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the dialog cannot be shown, the failure is swallowed and logged only in debug
                // builds, and the activity stays open.
                try {
                    // Create the cancel confirmation dialog
                    createCancelDialog();
                } catch (Exception e) {
                    if (Constants.DEBUG) Log.d(TAG, "Unable to launch dialog.");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * GETTERS/SETTERS
     */

    public String getGdoVarName() {
        return gdoVarName;
    }

    public String getModuleName() {
        return cameraModuleName;
    }

    public String getCameraMacAddress() {
        return cameraMacAddress;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * CLASS METHODS
     */

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Counts only fragments added to the back stack; step one is put in with replace and no
        // back-stack entry, so it never adds to this count.
        int fragCount = fm.getBackStackEntryCount();

        // With 4 or more entries back does nothing. With 0 to 3 the default pops the top fragment,
        // or closes the activity when the stack is empty, as on step one.
        if (fragCount >= 4) {
            if (Constants.DEBUG) Log.d(TAG, "BackPressed disabled: " + fragCount);
        } else {
            super.onBackPressed();
        }
    }

    private void loadFragment() {
        // Get the Fragment manager and begin transaction
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Create the instance for fragment loading and place into current layout
        Fragment f = CameraSyncStepOneFragment.newInstance();
        // replace with no addToBackStack, so pressing back on step one finishes the activity
        // instead of showing an empty container.
        ft.replace(R.id.sync_fragmentLayout, f, "Step One");

        // Commit the fragment transaction
        ft.commit();
    }

    private void createCancelDialog() {
        // Get the Fragment manager and begin transaction
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // If there's already a dialog remove it.
        Fragment prev = fm.findFragmentByTag("alert");
        // Any old "alert" dialog is removed and committed in its own transaction before the new
        // one is shown under the same tag, so only one cancel prompt exists.
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }

        // Launch the new dialog
        GDOConfirmationDialogFragment dialogFragment = GDOConfirmationDialogFragment.newInstance(getString(R.string.activity_install_cancel_title), getString(R.string.activity_install_cancel_message));
        // Confirming the cancel prompt ends the whole sync activity, however many steps are on the
        // back stack.
        dialogFragment.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraSyncActivity.this.finish();
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "alert");
    }

    /**
     * Steps 1 to 5 each pick a progress image; steps 2, 3 and 4 all use the step-two title, and
     * step 5 also hides the back button. Any other number, such as 0 or 6, leaves the image and
     * title unchanged.
     */
    public void adjustProgressImage(int step) {
        ImageView imageView = (ImageView) findViewById(R.id.sync_progress_image);

        switch (step) {
            case 1:
                imageView.setImageResource(R.drawable.install_one);
                setTitleHeader(getString(R.string.sync_step_one_title));
                break;
            case 2:
                imageView.setImageResource(R.drawable.install_two);
                setTitleHeader(getString(R.string.sync_step_two_title));
                break;
            case 3:
                imageView.setImageResource(R.drawable.install_three);
                setTitleHeader(getString(R.string.sync_step_two_title));
                break;
            case 4:
                imageView.setImageResource(R.drawable.install_four);
                setTitleHeader(getString(R.string.sync_step_two_title));
                break;
            case 5:
                hideBackButton();
                imageView.setImageResource(R.drawable.install_five);
                setTitleHeader(getString(R.string.sync_step_five_title));
                break;
        }
    }

    private void permissionCheck() {
        // Asks with request code 1 only when coarse location is not already granted, so a user who
        // granted it earlier sees no prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) { //if we don't have the permission for the ACCESS_COARSE_LOCATION
            //ask for it with a popup
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }
}
