/*
 * Shows and edits the signed-in user's passcode and auto-logout preferences through two check
 * boxes whose states are saved per user with UserCredentialUtil, keyed by the value of
 * getVarName(). onCreate fills the boxes from saved preferences before attaching listeners, so
 * that first fill writes nothing back. Checking the passcode box starts CreatePasscodeActivity,
 * and the passcode preferences are saved only when onActivityResult gets an accepted result with a
 * passcode. The two options exclude each other: turning either one on clears the other box, and
 * that box's own listener then records the change.
 */
package com.quasalor.techtronic.activities.settings.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.signup.CreatePasscodeActivity;
import com.quasalor.techtronic.util.UserCredentialUtil;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;

public class ChangeSecurityPreferencesActivity extends FragmentActivity {
    public static final String TAG = "SecurityPref";
    public static final String PASSCODE_EXTRA = "passcode_extra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title feature must be requested before setContentView, and the title layout
        // can only be set after it.
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_account_change_security);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);
        ((TextView)this.findViewById(R.id.titlebar_header_text)).setText(R.string.account_settings_security_preferences);
        // setValues must run before setListeners; otherwise the initial setChecked calls would
        // fire the listeners and, for the passcode box, launch passcode creation.
        setValues();
        setListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12 is the request code passed to startActivityForResult in sendToCreatePasscodeActivity.
        if(requestCode == 12){
            // Only result code 1 together with a passcode extra counts as success; any other
            // outcome unchecks the passcode box.
            if(resultCode == 1 && data.hasExtra(PASSCODE_EXTRA)){
                String passcode = data.getStringExtra(PASSCODE_EXTRA);
                if(Constants.DEBUG)
                    Log.d(TAG, "Passcode: " + passcode);

                String email = TalmeDor.sharedInstance().getUser().getVarName();
                CheckBox logoutCheckBox = (CheckBox)this.findViewById(R.id.settings_security_autoLogOutCheckbox);
                // Clearing this box fires its listener with false, which saves auto-logout as off
                // for this user.
                logoutCheckBox.setChecked(false);
                UserCredentialUtil.setUserPreferencesUsesPincode(this, email, true);
                UserCredentialUtil.setUserPreferencesPincode(this, email, passcode);
            }
            else{
                CheckBox box = (CheckBox) this.findViewById(R.id.settings_security_requirePasscodeCheckbox);
                // Unchecking fires the passcode listener with false, which stores that no pincode
                // is used.
                box.setChecked(false);
            }
        }
    }

    public void backButtonPressed(View view){
        onBackPressed();
    }

    private void setValues(){
        String email = TalmeDor.sharedInstance().getUser().getVarName();
        boolean usePasscode = UserCredentialUtil.getUserPreferencesUsesPincode(this, email);
        boolean useAutoLogout = UserCredentialUtil.getUserPreferencesUsesAutoLogout(this, email);
        CheckBox autoLogOutBox = (CheckBox)findViewById(R.id.settings_security_autoLogOutCheckbox);
        autoLogOutBox.setChecked(useAutoLogout);
        CheckBox checkbox = (CheckBox) findViewById(R.id.settings_security_requirePasscodeCheckbox);
        checkbox.setChecked(usePasscode);
    }

    private void setListeners(){
        CheckBox requiredPasscodeBox = (CheckBox) findViewById(R.id.settings_security_requirePasscodeCheckbox);
        requiredPasscodeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                String email = TalmeDor.sharedInstance().getUser().getVarName();
                if(b){
                    sendToCreatePasscodeActivity();
                }
                else{
                    UserCredentialUtil.setUserPreferencesUsesPincode(ChangeSecurityPreferencesActivity.this, email, false);
                }
            }
        });
        CheckBox autoLogOutBox = (CheckBox)findViewById(R.id.settings_security_autoLogOutCheckbox);
        autoLogOutBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                String email = TalmeDor.sharedInstance().getUser().getVarName();
                // If the passcode box was checked, clearing it here fires its listener, which also
                // writes false, so the pincode flag is written twice.
                if(b){
                    CheckBox box = (CheckBox) findViewById(R.id.settings_security_requirePasscodeCheckbox);
                    box.setChecked(false);
                    UserCredentialUtil.setUserPreferencesUsesPincode(ChangeSecurityPreferencesActivity.this,email,false);
                }
                // Runs for both states, so unchecking turns auto-logout off without touching the
                // passcode box.
                UserCredentialUtil.setUserPreferencesUsesAutoLogout(ChangeSecurityPreferencesActivity.this,email,b);
            }
        });
    }

    private void sendToCreatePasscodeActivity(){
        Intent intent = new Intent(this, CreatePasscodeActivity.class);
        startActivityForResult(intent, 12);
    }
}
