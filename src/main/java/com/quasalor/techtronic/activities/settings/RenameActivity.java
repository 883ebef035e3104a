/*
 * Lets the user edit a garage door's display name and saves it through the shared TalmeDor service
 * when they leave the screen. onCreate reads the GarageDoor from the launching intent and fills
 * the text field with its current name. onBackPressed, reached directly or through
 * backButtonPressed, checks the entry. A name under three characters raises an alert, and an
 * unchanged name simply goes back. A changed name is sent as a metaData map, and on success the
 * updated door is handed back to the caller with result code 1.
 */
package com.quasalor.techtronic.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.quasalor.techtronic.util.GarageDoor;
import com.quasalor.techtronic.util.UIResponseObject;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.TiWiDevice;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RenameActivity extends FragmentActivity {

    /**
     * Key of the Serializable GarageDoor extra; onCreate dereferences the door at once, so a
     * launch without it fails there.
     */
    public static final String GDO_TAG                  = "garage_door_tag";
    private final String TAG                            = "RenameActivity";
    /**
     * Name at open time; valuesHaveChanged compares the current field text against it.
     */
    String originalDoorName;
    GarageDoor garageDoor;
    EditText renameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, otherwise Android
        // throws when the window is configured.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_rename_gdo);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.titlebar_settings);
        TextView titleTextview = (TextView) findViewById(R.id.titlebar_header_text);
        titleTextview.setText(R.string.update_gdo_name);
        renameEditText = (EditText) findViewById(R.id.rename_editText);
        garageDoor = (GarageDoor) getIntent().getSerializableExtra(GDO_TAG);
        originalDoorName = garageDoor.getFriendlyName();
        renameEditText.setText(originalDoorName);
    }

    @Override
    public void onBackPressed(){
        if(Constants.DEBUG) Log.d("OpenAfter", "Have Values Changed: " + valuesHaveChanged());
        final String enteredName = renameEditText.getText().toString();
        // Rejects 0 to 2 characters, e.g. "AB"; the text is not trimmed, so "  A" passes with
        // length 3.
        if(enteredName.length() < 3){
            showAlertDialog(getString(R.string.activity_install_step_five_name_error_title), getString(R.string.activity_install_step_five_name_error_message));
        } else if(valuesHaveChanged()) {
            // Request body has the shape {"metaData": {"name": enteredName}} and is sent for the
            // door's var name.
            HashMap<String, Object> updateMap = new HashMap<>();
            HashMap<String, String> metaData = new HashMap<>();
            metaData.put("name", enteredName);
            updateMap.put("metaData", metaData);

            // At this point they want to actually change the door name.
            TalmeDor.sharedInstance().updateDevice(garageDoor.getVarName(),updateMap,new UIResponseObject<TiWiDevice>(this){

                @Override
                public void response(TiWiDevice tiWiDevice) {
                    // The local copy changes only after the server confirms, so a failed update
                    // leaves the door object untouched.
                    garageDoor.setFriendlyName(enteredName);

                    Intent intent = new Intent();
                    intent.putExtra("settings_garage_door", garageDoor);
                    // Result code 1 with the updated door under "settings_garage_door" is what the
                    // caller reads to refresh its copy.
                    setResult(1, intent);

                    finish();
                }

                @Override
                public void error(String s) {
                    if(Constants.DEBUG)Log.d(TAG,"Update Device Error: "+s);
                    try {
                        // The server may report an error even though the name was stored.
                        JSONObject json = new JSONObject(s);
                        // Expects the error text to be JSON shaped like {"result": {"metaData":
                        // {"name": ...}}}; a missing level or non-JSON text throws JSONException
                        // and falls through to the alert.
                        String newName = json.getJSONObject("result").getJSONObject("metaData").getString("name");
                        // A matching name means the store succeeded, so the success path is
                        // repeated and the return skips the alert.
                        if(newName.equals(enteredName)){
                            garageDoor.setFriendlyName(enteredName);

                            Intent intent = new Intent();
                            intent.putExtra("settings_garage_door", garageDoor);
                            setResult(1, intent);

                            finish();
                            return;
                        }

                    } catch (JSONException e){
                        e.printStackTrace();
                    }

                    // Reached when the reply is not JSON or holds another name; dismissing this
                    // alert finishes the activity without setting a result.
                    try {
                        showAlertDialog(getString(R.string.activity_install_step_five_name_server_error_title), getString(R.string.rename_door_error));
                    } catch (Exception e){
                        if(Constants.DEBUG) Log.d(TAG, "Error launching dialog.");
                    }
                }
            },true);

        } else {
            // Valid and unchanged, so the screen closes with no result and no server call.
            super.onBackPressed();
        }
    }

    public void backButtonPressed(View v){
        onBackPressed();
    }

    /**
     * Compares raw text, so adding only a trailing space counts as a change and triggers an
     * update.
     */
    private boolean valuesHaveChanged(){
        return !renameEditText.getText().toString().equals(originalDoorName);
    }

    private void showAlertDialog(String title, String message){
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Any earlier dialog tagged "alert" is removed first so only one alert is on screen;
            // show then adds the new one under the same tag.
            Fragment previous = getSupportFragmentManager().findFragmentByTag("alert");
            if (previous != null) {
                ft.remove(previous);
                ft.commit();
            }

            GDODialogFragment ddf = GDODialogFragment.newInstance(title,message);
            ddf.setOnDismissListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every alert from this screen closes it on dismissal, so after the
                    // too-short-name alert the typed entry is discarded.
                    finish();
                }
            });
            ddf.show(getSupportFragmentManager(), "alert");
        } catch (Exception e){
            if(Constants.DEBUG)e.printStackTrace();
        }
    }
}
