/*
 * Shows the user's three email-preference flags as checkboxes and saves them when the user leaves.
 * onCreate fills the boxes from the cached user. Back, whether the key or backButtonPressed, reads
 * the boxes and sends them to the server under an accountOptions map. Only on success are they
 * written into the cached user and the screen closed. A failure shows an error dialog whose
 * listener closes the screen, and the unsaved choices are discarded.
 */
package com.quasalor.techtronic.activities.settings.account;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiUser;

import java.util.HashMap;
import java.util.Map;

public class ChangeEmailPreferencesActivity extends FragmentActivity {
    public static final String TAG = "EmailPref";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window
                .FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_change_email_preferences);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout
                .titlebar_settings);

        TextView headerText = (TextView) findViewById(R.id.titlebar_header_text);
        headerText.setText(R.string.account_settings_email_preferences);

        setValues();
    }

    /**
     * Never calls super, so back cannot leave the screen directly. It always sends the current box
     * states, even when nothing changed, and closing waits for the reply.
     */
    @Override
    public void onBackPressed() {
        changeEmailPreferences();
    }

    public void backButtonPressed(View view) {
        onBackPressed();
    }

    /**
     * Reads the cached user without a null check, so a signed-in user must be loaded before this
     * screen is created.
     */
    private void setValues() {
        TiWiUser user = TalmeDor.sharedInstance().getUser();
        CheckBox infoRadioButton = (CheckBox) findViewById(R
                .id.change_email_preferences_productInfoCheckbox);
        infoRadioButton.setChecked(user.receiveProductInfo());

        CheckBox researchRadioButton = (CheckBox) findViewById(R
                .id.change_email_preferences_productResearchCheckbox);
        researchRadioButton.setChecked(user.receiveResearch());

        CheckBox promotionsRadioButton = (CheckBox) findViewById(R
                .id.change_email_preferences_promotionsCheckbox);
        promotionsRadioButton.setChecked(user
                .receivePromotions());
    }

    /**
     * The box states are read once into final locals, so the request and the success callback use
     * the same three values.
     */
    private void changeEmailPreferences() {
        final boolean hasProductInfo = ((CheckBox) findViewById(R
                .id.change_email_preferences_productInfoCheckbox)).isChecked();
        final boolean hasProductResearch = ((CheckBox) findViewById(R.id
                .change_email_preferences_productResearchCheckbox)).isChecked();
        final boolean hasPromotions = ((CheckBox) findViewById
                (R.id.change_email_preferences_promotionsCheckbox)).isChecked();

        // The request body nests the flags one level deep, for example
        // {accountOptions={receiveProductInfo=true, productResearchInvitations=false, ...}}. The
        // server keys differ from the checkbox ids, so a new option needs a key here and a
        // matching argument to setEmailPreferences below.
        Map<String, Object> parameters = new HashMap<>();
        Map<String, Object> accountOptions = new HashMap<>();
        accountOptions.put("receiveProductInfo", hasProductInfo);
        accountOptions.put("productResearchInvitations",
                hasProductResearch);
        accountOptions.put("homeDepotPromotions",
                hasPromotions);
        parameters.put("accountOptions", accountOptions);

        TalmeDor.sharedInstance().updateUserStringResponse(parameters, new
                ResponseObject<String>() {
                    @Override
                    public void success(String responseString) {
                        if (Constants.DEBUG) {
                            Log.d(TAG, "Account Option change " +
                                    "response: " + responseString);
                        }

                        // The cached user changes only after the server confirms. It receives the
                        // values captured before the request, so it matches what was sent.
                        TalmeDor.sharedInstance().getUser().setEmailPreferences
                                (hasProductInfo, hasProductResearch, hasPromotions);

                        finish();
                    }

                    @Override
                    public void failed(String error) {
                        if (Constants.DEBUG) {
                            Log.d(TAG, "Account Option change fail: " +
                                    error);
                        }

                        showAlertDialog(getString(R.string.activity_launch_error_title),
                                getString(R.string.activity_settings_error_message));
                    }
                }, true);
    }

    /**
     * Replaces any earlier "alert" dialog, committing the removal only when one exists, and shows
     * the new dialog under the same tag.
     */
    private void showAlertDialog(String title,
                                 String dialogText) {
        FragmentTransaction fragTransaction =
                getSupportFragmentManager().beginTransaction();

        Fragment alreadyLoadedFrag = getSupportFragmentManager()
                .findFragmentByTag("alert");
        if (alreadyLoadedFrag != null) {
            fragTransaction.remove(alreadyLoadedFrag);
            fragTransaction.commit();
        }

        GDODialogFragment newFragment = GDODialogFragment.newInstance
                (title, dialogText);

        // Closing here means a failed save ends the screen once the dialog invokes the listener.
        newFragment.setOnDismissListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        newFragment.show(getSupportFragmentManager(), "alert");
    }
}
