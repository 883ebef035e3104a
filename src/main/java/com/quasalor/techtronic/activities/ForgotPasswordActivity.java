/*
 * Lets a user request a password reset by username. `sendEmail` lowercases the typed value and
 * rejects an empty one with a toast. Otherwise it calls the shared `forgotPassword` service and
 * shows the outcome in a single "alert" dialog fragment.
 */
package com.quasalor.techtronic.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.quasalor.techtronic.util.GDOActivity;
import com.quasalor.techtronic.util.UIResponseObject;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;

import java.util.Locale;

public class ForgotPasswordActivity extends GDOActivity {

    private final String TAG = "ForgotPassword";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutId = R.layout.activity_forgot_password;
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.forgot_password_header));
        setImageHeaderVisible(false);
        enableRightButton(false, R.drawable.explore_image, null);
        disableNavigationDrawer();
    }

    /* Button Callbacks ************************************************/
    public void sendEmail(View view)
    {
        EditText emailEditText = findViewById(R.id.forgotLogin_emailEditText);
        // Lowercasing with Locale.ROOT gives the same result on every device language, for example
        // a Turkish locale would otherwise turn `I` into a dotless `ı`.
        String email = emailEditText.getText().toString().toLowerCase(Locale.ROOT);
        // Only an empty string is rejected; input made of spaces alone passes through to the
        // request.
        if (email.isEmpty())
        {
            Toast.makeText(this, "Username is required", Toast.LENGTH_LONG).show();
        }
        else
        {
            // The UIResponseObject subclass receives exactly one of two calls, response on success
            // or error with the failure text.
            TalmeDor.sharedInstance().forgotPassword(email, new UIResponseObject<String>(this) {
                @Override
                public void response(String value) {
                    if (Constants.DEBUG) Log.d(TAG, "Send Password success! " + value);
                    showAlertDialog(getString(R.string.account_settings_success), getString(R.string.forgot_password_send_success));
                }

                @Override
                public void error(String error) {
                    if (Constants.DEBUG) Log.d(TAG, "Send Password Error! : " + error);
                    try {
                        // The server's error text is shown as the dialog body; any exception
                        // raised while showing it is swallowed.
                        showAlertDialog(getString(R.string.account_login_failure_title), error);
                    } catch (Exception e) {
                        if (Constants.DEBUG) e.printStackTrace();
                    }
                }
            }, true);
        }
    }

    /**
     * Each call leaves at most one fragment tagged "alert": a previous one is removed in its own
     * committed transaction before the new one is shown.
     */
    private void showAlertDialog(String title, String message) {
        // Discard any previous alert fragment before showing a new one
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }
        GDODialogFragment frag = GDODialogFragment.newInstance(title, message);
        // A new dialog is skipped while the activity is finishing, so a reply that arrives after
        // the screen closes shows nothing.
        if (!isFinishing()) {
            frag.show(getSupportFragmentManager(), "alert");
        }
    }
}
