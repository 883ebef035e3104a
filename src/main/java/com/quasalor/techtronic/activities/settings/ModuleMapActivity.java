package com.quasalor.techtronic.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.fragments.GDOConfirmationDialogFragment;
import com.quasalor.techtronic.modules.ExtensionCordModule;
import com.quasalor.techtronic.modules.Module;
import com.quasalor.techtronic.util.GarageDoor;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;

import java.util.ArrayList;

/*
 | ---------------------------------------------------------------------------------------------------------------------
 | NOTES:   The GDO gets passed from activity to activity to share information.
 | ---------------------------------------------------------------------------------------------------------------------
 | */
public class ModuleMapActivity extends FragmentActivity {
    public static final String TAG = "ModuleMap";
    public static final String GARAGE_DOOR = "module_map_garage_door";
    private LinearLayout moduleContainerLayout;
    private GarageDoor garageDoor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_module_map);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);

        ((TextView) findViewById(R.id.titlebar_header_text)).setText(R.string.activity_home_nav_module_map);

        //Get GarageDoor Object
        if (getIntent().hasExtra(GARAGE_DOOR)) {
            garageDoor = (GarageDoor) getIntent().getExtras().getSerializable(GARAGE_DOOR);
        } else {
            //Close Activity if no GarageDoor was passed
            finish();
            return;
        }

        //Closes Activity if GDO is null
        if (garageDoor == null) {
            finish();
            return;
        }

        //Set Image based off of Garage Module ID
        if (garageDoor.getDoorModuleId() == 11)
            ((ImageView) findViewById(R.id.module_map_mapImage)).setImageResource(R.drawable.module_map_125);

        //Initialize UI Elements
        moduleContainerLayout = (LinearLayout) findViewById(R.id.module_map_moduleContainerLayout);
        setListeners();
    }//End onCreate

    @Override
    protected void onResume() {
        super.onResume();
        //Sets Values
        setModulesForGDO();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Constants.DEBUG)
            Log.d(TAG, "Request: " + requestCode + ", Result: " + resultCode);

        // Only result code 4 carries an updated door, and the request code is not checked.
        if (resultCode == 4) {
            if (data.hasExtra(GARAGE_DOOR)) {
                //Update Garage Door
                this.garageDoor = (GarageDoor) data.getSerializableExtra(GARAGE_DOOR);
                //Resets Modules on activity Update
                setModulesForGDO();
            }
        }
    }

    //Back Listener
    public void backButtonPressed(View view) {
        onBackPressed();
    }

    //Sets all UI Element Listeners
    private void setListeners() {
        //AddModule Listener
        findViewById(R.id.module_map_addModuleButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToNewActivity(AddModuleActivity.class);
            }
        });

    }//End setListeners


    //Class Methods
    private void sendToNewActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        //Adds Needed Extras to Intent
        intent.putExtra(GARAGE_DOOR, garageDoor);
        //Opens New Intent
        startActivityForResult(intent, 1);
    }

    //Sets the Modules for the current GDO being used
    private void setModulesForGDO() {
        //Removes All Views from layout
        moduleContainerLayout.removeAllViews();

        //Remove Module "6" from List
        for (Module mod : garageDoor.getModuleList()) {
            if (mod.getModuleId() == 6) {
                garageDoor.getModuleList().remove(mod);
                break;
            }
        }

        //Gets Module list from GarageDoor that owns this device
        final ArrayList<Module> testList = garageDoor.getModuleList();

        //Inflate enough Module Views for the number of modules the GDO has
        for (Module mod : testList) {
            // Attaching to the container adds one child per module, in list order.
            getLayoutInflater().inflate(R.layout.mapped_module_layout, moduleContainerLayout, true);
        }//End for

        //Sets the Port Number, Module Name, and Module Image for each Module layout inflated
        for (int i = 0; i < moduleContainerLayout.getChildCount(); i++) {
            final View moduleLayout = moduleContainerLayout.getChildAt(i);
            final Module module = testList.get(i);
            // Ports are shown counting from 1, so portId 0 shows "1". Extension cord rows replace
            // this text with getPortString.
            final String port = String.valueOf(module.getPortId() + 1);

            ((ImageView) moduleLayout.findViewById(R.id.mapped_module_moduleImage)).setImageResource(module.getModuleDrawable()); //Sets Drawable Image
            ((TextView) moduleLayout.findViewById(R.id.mapped_module_portTextView)).setText(port); //Sets the port number
            ((TextView) moduleLayout.findViewById(R.id.mapped_module_nameTextView)).setText(module.getHeaderStringResource()); //Sets the Module Name

            //Split Port and Remove Buttons for Extension Cord Mods
            if (module.getModuleKey().startsWith("extCord_")) {
                //Set Buttons to be Visable
                moduleLayout.findViewById(R.id.mapped_module_removeImage).setVisibility(View.VISIBLE);
                //Sets Port text
                ((TextView) moduleLayout.findViewById(R.id.mapped_module_portTextView)).setText(((ExtensionCordModule) module).getPortString());
                //Mapped Module Remove Button
                moduleLayout.findViewById(R.id.mapped_module_removeImage).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The raw portId is sent, counting from 0, not the port number shown on
                        // screen.
                        showRemovalAlertDialog(getString(R.string.module_map_remove_title), getString(R.string.module_map_remove_message), String.valueOf(module.getPortId()));
                    }
                });
            }//End if
        }
    }

    //Show AlertDialog for Module Removal
    private void showRemovalAlertDialog(final String title, final String msg, final String portId) {
        // Any dialog already tagged "alert" is removed in its own commit, so only one dialog is
        // shown.
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment frag = getSupportFragmentManager().findFragmentByTag("alert");
        if (frag != null) {
            transaction.remove(frag);
            transaction.commit();
        }

        final GDOConfirmationDialogFragment dialog = GDOConfirmationDialogFragment.newInstance(title, msg);
        dialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Calls to remove the Module at portId
                TalmeDor.sharedInstance().removeModule(garageDoor.getVarName(), portId, new ResponseObject<String>() {
                    @Override
                    public void success(String object) {
                        if (Constants.DEBUG)
                            Log.d(TAG, "Successfully removed module");

                        //Finds and Removes Module after a successful server request
                        for (final Module module : garageDoor.getModuleList()) {
                            if (module.getModuleKey().startsWith("extCord_")) {
                                if (String.valueOf((module).getPortId()).equals(portId)) {
                                    garageDoor.getModuleList().remove(module);
                                    break;
                                }//End if
                            }//End if
                        }//End for


                        //Refreshes Module views on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setModulesForGDO();
                            }
                        });

                        // Any exception from dismiss is only logged, in debug builds.
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            if (Constants.DEBUG)
                                Log.d(TAG, e.toString());
                        }
                    }//end success

                    @Override
                    public void failed(String errorMessage) {
                        // On failure the dialog stays open and the module list is left unchanged.
                        if (Constants.DEBUG)
                            Log.d(TAG, "Failed to remove module. " + errorMessage);
                    }
                });
            }
        });

        //Show Fragment
        dialog.show(getSupportFragmentManager(), "alert");
    }//End showRemovalAlertDialog

}//end ModuleMapActivity
