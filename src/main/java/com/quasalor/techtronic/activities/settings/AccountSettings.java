/*
 * Settings hub that shows the signed-in user's name, a shortened login name and a masked password,
 * with rows that open the editing screens. The values are refilled on every onResume from
 * TalmeDor's shared user, so changes made in child screens appear on return, and a missing user
 * closes the screen. The geofence row opens nothing itself: it returns GEOFENCE_RESULT and
 * finishes, leaving the caller to act.
 */
package com.quasalor.techtronic.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.settings.account.ChangeEmailActivity;
import com.quasalor.techtronic.activities.settings.account.ChangeEmailPreferencesActivity;
import com.quasalor.techtronic.activities.settings.account.ChangeNameActivity;
import com.quasalor.techtronic.activities.settings.account.ChangePasswordActivity;
import com.quasalor.techtronic.activities.settings.account.ChangeSecurityPreferencesActivity;
import com.quasalor.techtronic.activities.settings.account.ChangeUserNotificationActivity;
import com.quasalor.techtronic.activities.settings.account.InvitesActivity;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.TiWiUser;

public class AccountSettings extends FragmentActivity {

    public static final String TAG = "Account Settings";
    /** Result that asks the home screen, which holds the opener list, to open GeofenceActivity. */
    public static final int GEOFENCE_RESULT = 98;

    /**
     * Listeners are attached once here, while the displayed values are refreshed in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set the custom titlebar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_account_settings);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);

        ((TextView) findViewById(R.id.titlebar_header_text)).setText(R.string.activity_home_nav_settings);

        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, including after a child editing screen closes.
        setValues();
    }

    public void backButtonPressed(View view) {
        onBackPressed();
    }

    /**
     * Reads the shared user each time instead of caching it, so it always shows the latest values.
     */
    private void setValues() {
        TiWiUser user = TalmeDor.sharedInstance().getUser();
        // With no user, the screen finishes before any view is touched.
        if (user == null) {
            finish();
            return;
        }
        if (Constants.DEBUG) Log.d(TAG, "User Name: " + user.username() + ", " + user.email() + ", Client UserName: " + user.getClientUserName());

        // A null username is shown as "Unknown".
        String name = user.username() == null ? "Unknown" : user.username();
        ((TextView) findViewById(R.id.account_settings_nameText)).setText(name);

        // The row shows the client user name, not the user's email field, and falls back to
        // "Unknown" when it is null.
        String email = "Unknown";
        if (user.getClientUserName() != null) email = user.getClientUserName();
        // Values longer than 18 characters become their first 15 characters plus "...". A
        // 20-character value therefore shows 18 characters, and an 18-character value is left
        // unchanged.
        if (email.length() > 18) {
            email = email.substring(0, 15);    //Reduce to 18 characters
            email += "...";    //Add ellipsise
        }
        ((TextView) findViewById(R.id.account_settings_emailText)).setText(email);
        ((TextView) findViewById(R.id.account_settings_passwordText)).setText("**********");
    }

    /**
     * Seven rows each open their editing screen through sendToNewActivity; the geofence row
     * instead sets a result and closes this screen.
     */
    private void setListeners() {
        findViewById(R.id.account_settings_name_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToNewActivity(ChangeNameActivity.class);
            }
        });

        findViewById(R.id.account_settings_emailLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToNewActivity(ChangeEmailActivity.class);
            }
        });


        findViewById(R.id.account_settings_passwordLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToNewActivity(ChangePasswordActivity.class);
            }
        });

        findViewById(R.id.account_settings_addUserNotificationLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToNewActivity(ChangeUserNotificationActivity.class);
            }
        });

        findViewById(R.id.account_settings_securityPreferencesLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToNewActivity(ChangeSecurityPreferencesActivity.class);
            }
        });

        findViewById(R.id.account_settings_emailPreferencesLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToNewActivity(ChangeEmailPreferencesActivity.class);
            }
        });

        findViewById(R.id.account_settings_invitesLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToNewActivity(InvitesActivity.class);
            }
        });

        findViewById(R.id.account_settings_geofenceLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result code reaches the opener only if it started this activity for a
                // result.
                setResult(GEOFENCE_RESULT);
                finish();
            }
        });
    }

    /**
     * A plain start with no extras and no result expected; the child screen reads whatever it
     * needs on its own.
     */
    private void sendToNewActivity(Class<?> activityClass) {
        startActivity(new Intent(AccountSettings.this, activityClass));
    }
}
