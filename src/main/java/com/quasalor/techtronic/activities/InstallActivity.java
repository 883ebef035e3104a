/*
 * Runs a step-by-step install wizard. On creation it starts loading the legacy list from the
 * shared TalmeDor client, hides the header image and navigation drawer, places
 * InstallStepOneFragment in the container, and asks for fine location permission behind a
 * disclosure dialog. The hosted fragments call the three adjust methods with a step number to
 * update the progress image, title and back button. They pass choices to each other through the
 * network and commission-data setters and getters, and ask isLegacy whether a product appears in
 * the downloaded text. The cancel button and any legacy-list error both end the wizard by
 * finishing the activity.
 */
package com.quasalor.techtronic.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.commission.GDOCommissionData;
import com.quasalor.techtronic.commission.GDOScannedNetwork;
import com.quasalor.techtronic.fragments.GDOConfirmationDialogFragment;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.quasalor.techtronic.fragments.InstallStepOneFragment;
import com.quasalor.techtronic.util.GDOActivity;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;

import java.io.UnsupportedEncodingException;

public class InstallActivity extends GDOActivity {
    private final String TAG = "InstallActivity";

    private GDOScannedNetwork networkSelection;
    private GDOCommissionData gdoCommissionData;
    private GDOCommissionData hubCommissionData;

    /**
     * Request code sent by requestPermissions and matched in onRequestPermissionsResult; any other
     * code is ignored there.
     */
    private final int REQUEST_PERMISSION_FINE_LOCATION = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        layoutId = R.layout.activity_install;
        super.onCreate(savedInstanceState);
        // The download is asynchronous, so legacyString stays empty and isLegacy returns false
        // until the success callback has run.
        getLegacyList();
        setImageHeaderVisible(false);
        disableNavigationDrawer();
        loadFragment();

        // request location permission
        requestLocationPermissions();

        // Any exception while building the cancel dialog is swallowed; it is logged only when
        // Constants.DEBUG is set, and the wizard stays open.
        enableRightButton(true, R.drawable.cancel_install, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    createCancelDialog();
                } catch (Exception e) {
                    if (Constants.DEBUG)
                        Log.d(TAG, "Unable to launch dialog.");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The system back key works only while the title bar's back image is visible; otherwise
        // the press is dropped and the current step stays on screen.
        if (findViewById(R.id.titlebar_back_image).getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
    }

    private void loadFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        InstallStepOneFragment fragment = InstallStepOneFragment.newInstance();
        // replace removes whatever fragment the container already holds. The transaction is not
        // added to the back stack, so back cannot return to an empty container.
        fragmentTransaction.replace(R.id.install_fragmentLayout, fragment, "Step One");
        fragmentTransaction.commit();
    }

    /**
     * A previous fragment tagged "alert" is removed in its own committed transaction before the
     * new dialog is shown, so at most one such dialog stays open. showAlertDialog uses the same
     * tag, so each dialog replaces the other. Confirming finishes the activity and drops every
     * selection held in the fields.
     */
    private void createCancelDialog() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");
        if (prev != null) {
            fragmentTransaction.remove(prev);
            fragmentTransaction.commit();
        }

        final GDOConfirmationDialogFragment fragment = GDOConfirmationDialogFragment.newInstance(getString(R.string.activity_install_cancel_title), getString(R.string.activity_install_cancel_message));
        fragment.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        fragment.show(getSupportFragmentManager(), "alert");
    }

    /**
     * Maps a step from 1 to 5 to a progress drawable, a title and the back-button state. For
     * example, position 3 shows the back button, install_three and the step-two title, which steps
     * 2 and 3 share. Step 5 leaves the back button as the previous call set it, and values outside
     * 1 to 5 change nothing.
     */
    public void adjustProgressImage(int position) {
        ImageView imageView = ((ImageView) findViewById(R.id.install_progress_image));
        switch (position) {
            case 1:
                hideBackButton();
                imageView.setImageResource(R.drawable.install_one);
                setTitleHeader(getString(R.string.activity_install_titlebar_header_one));
                break;
            case 2:
                showBackButton();
                imageView.setImageResource(R.drawable.install_two);
                setTitleHeader(getString(R.string.activity_install_titlebar_header_two));
                break;
            case 3:
                showBackButton();
                imageView.setImageResource(R.drawable.install_three);
                setTitleHeader(getString(R.string.activity_install_titlebar_header_two));
                break;
            case 4:
                hideBackButton();
                imageView.setImageResource(R.drawable.install_four);
                setTitleHeader(getString(R.string.activity_install_titlebar_header_four));
                break;
            case 5:
                imageView.setImageResource(R.drawable.install_five);
                setTitleHeader(getString(R.string.activity_install_titlebar_header_five));
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same image sequence as adjustProgressImage but the hub titles. The back button is
     * shown for steps 2 to 4 and hidden at 1 and 5, so back is unavailable on the first and last
     * hub screens.
     */
    public void adjustHubProgressImage(int position) {
        ImageView imageView = ((ImageView) findViewById(R.id.install_progress_image));
        switch (position) {
            case 1:
                hideBackButton();
                imageView.setImageResource(R.drawable.install_one);
                setTitleHeader(getString(R.string.hub_one_title));
                break;
            case 2:
                showBackButton();
                imageView.setImageResource(R.drawable.install_two);
                setTitleHeader(getString(R.string.hub_two_title));
                break;
            case 3:
                showBackButton();
                imageView.setImageResource(R.drawable.install_three);
                setTitleHeader(getString(R.string.hub_three_title));
                break;
            case 4:
                showBackButton();
                imageView.setImageResource(R.drawable.install_four);
                setTitleHeader(getString(R.string.hub_four_title));
                break;
            case 5:
                hideBackButton();
                imageView.setImageResource(R.drawable.install_five);
                setTitleHeader(getString(R.string.hub_five_title));
                break;
            default:
                break;
        }
    }

    /**
     * Adds a step 6 that changes only the title. It keeps the step-5 image and the hidden back
     * button from the previous call.
     */
    public void adjustSensorProgressImage(int position) {
        ImageView imageView = ((ImageView) findViewById(R.id.install_progress_image));
        switch (position) {
            case 1:
                hideBackButton();
                imageView.setImageResource(R.drawable.install_one);
                setTitleHeader(getString(R.string.sensor_one_title));
                break;
            case 2:
                showBackButton();
                imageView.setImageResource(R.drawable.install_two);
                setTitleHeader(getString(R.string.sensor_two_title));
                break;
            case 3:
                showBackButton();
                imageView.setImageResource(R.drawable.install_three);
                setTitleHeader(getString(R.string.sensor_three_title));
                break;
            case 4:
                showBackButton();
                imageView.setImageResource(R.drawable.install_four);
                setTitleHeader(getString(R.string.sensor_four_title));
                break;
            case 5:
                hideBackButton();
                imageView.setImageResource(R.drawable.install_five);
                setTitleHeader(getString(R.string.sensor_five_title));
                break;
            case 6:
                setTitleHeader(getString(R.string.sensor_five_success_title));
                break;
            default:
                break;
        }
    }


    /**
     * Wizard state is shared between fragments through the activity. Each field is null until some
     * step sets it, so getters called earlier return null.
     */
    public void setNetworkSelection(GDOScannedNetwork networkSelection) {
        this.networkSelection = networkSelection;
    }

    public GDOScannedNetwork getNetworkSelection() {
        return networkSelection;
    }

    public void setGdoCommissionData(GDOCommissionData commissionData) {
        this.gdoCommissionData = commissionData;
    }

    public GDOCommissionData getGdoCommissionData() {
        return gdoCommissionData;
    }

    public void setHubCommissionData(GDOCommissionData commissionData) {
        this.hubCommissionData = commissionData;
    }

    public GDOCommissionData getHubCommissionData() {
        return hubCommissionData;
    }

    /*************
     * LEGACY LIST
     **************/

    String legacyString = "";

    /**
     * On failure the error dialog's dismiss listener finishes the activity, so the install cannot
     * go on without the list. On success the bytes are handed to makeLegacyList.
     */
    private void getLegacyList() {
        Log.d(TAG, "getLegacyList()");
        TalmeDor.sharedInstance().getLegacyList(new ResponseObject<byte[]>() {
            @Override
            public void success(byte[] success) {
                Log.d(TAG, "getLegacyList - Success!");
                makeLegacyList(success);
            }

            @Override
            public void failed(String failed) {
                Log.d(TAG, "getLegacyList Failed: " + failed);
                showAlertDialog(getString(R.string.install_whitelist_error_title), getString(R.string.install_whitelist_error_message));
            }
        });
    }

    private void makeLegacyList(byte[] file) {
        try {
            // UTF-8 support is required on every Java platform, so the catch is not expected to
            // run. If it did, legacyString would keep its previous value.
            String string = new String(file, "UTF-8");
            legacyString = string;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by substring over the whole downloaded text, lowercasing only the product. For
     * example, text "abc12\nxyz9" with product "ABC1" gives "abc1", which is contained, so the
     * result is true. An empty product returns false because contains("") would always be true. A
     * null product throws.
     */
    public boolean isLegacy(String product) {
        return product.length() > 0 && legacyString.contains(product.toLowerCase());
    }

    /**
     * Dismissing this dialog finishes the activity. It shares the "alert" tag with the cancel
     * dialog and removes any earlier one the same way.
     */
    private void showAlertDialog(String title, String message) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");
        if (prev != null) {
            fragmentTransaction.remove(prev);
            fragmentTransaction.commit();
        }
        final GDODialogFragment fragment = GDODialogFragment.newInstance(title, message);
        fragment.setOnDismissListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        fragment.show(getSupportFragmentManager(), "alert");
    }

    /*************
     * PERMISSIONS
     **************/
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Log.e("REQUEST", "CODE: " + requestCode);
        // An empty grantResults array, as on a cancelled request, is treated as a denial. Only the
        // first entry is checked, which is fine location because requestPermissions lists it
        // first.
        if (requestCode == REQUEST_PERMISSION_FINE_LOCATION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Location Permission is Enabled", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Location Permission is Disabled", Toast.LENGTH_SHORT).show();
                shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
                // The status recorded here sits beside PermissionUtils.neverAskAgainSelected,
                // which requestLocationPermissions consults to choose between the disclosure and
                // the settings dialog.
                PermissionUtils.setShouldShowStatus(this, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }

    /**
     * The system prompt fires only after the user taps OK. The dialog has no negative button, and
     * if permission is already granted the method only logs.
     */
    private void requestLocationWithDisclosure() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Use your location")
                    .setMessage("The Acme " + "GDO" + " app uses location to identify available wifi networks. This is required in order to sync your garage door opener with your home network during setup.");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissions();
                }
            });

            builder.create().show();
        } else {
            Log.e("LOCATION", "we have already accepted location");
        }
    }

    /**
     * Does nothing when permission is already granted or below API 23. The never-ask-again branch
     * sends the user to the settings dialog, because a system prompt would not appear there.
     */
    private void requestLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionUtils.neverAskAgainSelected(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                displayNeverAskAgainDialog();
            } else {
                requestLocationWithDisclosure();
            }
        }

    }

    /**
     * The dialog cannot be cancelled, so only its two buttons close it. TURN ON opens this
     * package's app-details settings screen through a "package" URI, and the activity does not
     * recheck the permission when the user returns.
     */
    private void displayNeverAskAgainDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Use your location");
        alertDialogBuilder.setMessage("The Acme " +  "GDO" + " app uses location to identify available wifi networks. This is required in order to sync your garage door opener with your home network during setup." + " Please enable the location permission" + " through the app Settings screen." +
                " Select:\n" + "\n" + "Permissions -> Enable Location");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("TURN ON",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialognative, int which) {

                        dialognative.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);

                    }
                });
        alertDialogBuilder.setNegativeButton("CANCEL", null);
        alertDialogBuilder.show();
    }

    /**
     * The grant state is checked again because it may have changed while the disclosure dialog was
     * open. Fine and coarse location are requested together under the same code, and the result
     * arrives in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Log.e("PERMISSION", "CHECK: " + permissionState);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            Log.e("REQUEST", "THE PERMISSION");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_PERMISSION_FINE_LOCATION);
        }
    }
}
