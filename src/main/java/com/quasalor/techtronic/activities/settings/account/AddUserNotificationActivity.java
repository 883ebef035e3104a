/*
 * Collects an email address and registers it with the TalmeDor shared instance as an "email"
 * service registration when the user leaves the screen. Pressing back, by the key or through
 * backButtonPressed, sends the field's text if it is non-empty; with an empty field the screen
 * closes normally. A successful registration closes the activity. A failure shows an error dialog
 * whose listener also closes it.
 */
package com.quasalor.techtronic.activities.settings.account;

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
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;

import java.util.HashMap;
import java.util.Map;

public class AddUserNotificationActivity extends FragmentActivity {
    public static final String TAG = "AddUser";
    EditText userEmailEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window
                .FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_account_add_user_notification);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout
                .titlebar_settings);

        TextView headerText = (TextView) findViewById(R.id.titlebar_header_text);
        headerText.setText(R.string.account_settings_add_user);

        userEmailEditText = (EditText) findViewById(R.id
                .add_user_notification_editText);
    }

    /**
     * Back is the submit action here. With text in the field the activity does not close at once;
     * it waits for the registration reply and closes only through finish() in the success callback
     * or in the dialog listener.
     */
    @Override
    public void onBackPressed() {
        if (Constants.DEBUG) {
            Log.d(TAG, "User Email: " + userEmailEditText
                    .getText().toString());
        }

        // The emptiness test uses the raw text, but the address sent is the trimmed text.
        if (!userEmailEditText.getText().toString().equals("")) {
            addUser(userEmailEditText.getText().toString()
                    .trim());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Taking a View lets this serve as a click handler. It routes through onBackPressed, so a tap
     * submits the address just as the back key does.
     */
    public void backButtonPressed(View view) {
        onBackPressed();
    }

    private void addUser(String email) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("service", "email");
        parameters.put("token", email);
        TalmeDor.sharedInstance().addRegistration(parameters,
                new ResponseObject<String>() {
                    @Override
                    public void success(String responseString) {
                        if (Constants.DEBUG) {
                            Log.d(TAG, "Email " +
                                    "Registration Worked: "
                                    + responseString);
                        }
                        finish();
                    }

                    @Override
                    public void failed(String error) {
                        if (Constants.DEBUG) {
                            Log.d(TAG, "Registration Failed: " +
                                    error);
                        }

                        showAlertDialog(getString(R.string.activity_launch_error_title),
                                getString(R.string.activity_settings_error_message));
                    }
                });
    }

    /**
     * Any dialog already tagged "alert" is removed in its own transaction first. That transaction
     * is committed only when such a fragment exists, so repeated failures replace the dialog
     * instead of stacking a second one under the same tag.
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
        // The listener ends the activity, so after a failed registration the screen closes when
        // the dialog invokes it, rather than staying open for a retry.
        newFragment.setOnDismissListener(new View.OnClickListener() {
            @Override
            public void onClick(View success) {
                finish();
            }
        });

        newFragment.show(getSupportFragmentManager(), "alert");
    }


}
