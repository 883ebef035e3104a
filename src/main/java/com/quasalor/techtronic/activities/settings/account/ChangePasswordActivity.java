/*
 * Changes the signed-in user's password. The save button runs verifyInfo over the old, new and
 * confirm fields, then sends the new and old passwords through TalmeDor's changePassword. A
 * success writes the new password locally and closes the screen. A failure shows the server's
 * error in a dialog while the screen stays open. The three fields are looked up in setListeners,
 * which onCreate calls after setContentView, so every method that reads the fields relies on that
 * order.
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
import com.quasalor.techtronic.util.UserCredentialUtil;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;

public class ChangePasswordActivity extends FragmentActivity {
    public static final String TAG = "ChangeEmail";
    EditText oldPasswordEditText;
    EditText newPasswordEditText;
    EditText confirmPasswordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window
                .FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_account_change_password);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout
                .titlebar_settings);

        TextView headerText = (TextView) findViewById(R.id.titlebar_header_text);
        headerText.setText(R.string.account_settings_password);


        setListeners();
    }

    public void backButtonPressed(View view) {
        onBackPressed();
    }

    /**
     * Binds the three fields before wiring the button, because the click handler and verifyInfo
     * both read them.
     */
    private void setListeners() {
        oldPasswordEditText = (EditText) findViewById(R
                .id.change_password_oldPasswordEditText);
        newPasswordEditText = (EditText) findViewById(R
                .id.change_password_newPasswordEditText);
        confirmPasswordEditText = (EditText) findViewById(R
                .id.change_password_confirmPasswordEditText);

        findViewById(R.id.change_password_saveButton).setOnClickListener(new
                                                                                 View.OnClickListener() {
                                                                                     @Override
                                                                                     public void onClick(View view) {
                                                                                         // Nothing is sent unless verifyInfo passes, and it
                                                                                         // reports one problem per tap.
                                                                                         if (verifyInfo()) {
                                                                                             final String newPassword = newPasswordEditText.getText().toString();
                                                                                             // The argument order is the new password first, then
                                                                                             // the old one; the old field's text is what the call
                                                                                             // receives as the current password.
                                                                                             TalmeDor.sharedInstance().changePassword(newPasswordEditText
                                                                                                     .getText()
                                                                                                     .toString(),
                                                                                                     oldPasswordEditText.getText()
                                                                                                             .toString(),
                                                                                                     new
                                                                                                             ResponseObject<String>() {
                                                                                                                 @Override
                                                                                                                 public void success(String responseString) {
                                                                                                                     if (Constants.DEBUG) {
                                                                                                                         Log.d(TAG,
                                                                                                                                 "Password Changed: " + responseString);
                                                                                                                     }
                                                                                                                     // The new password is stored only after the server
                                                                                                                     // accepts it. The value sent with the request is
                                                                                                                     // the one stored.
                                                                                                                     UserCredentialUtil.writePassword(ChangePasswordActivity.this, newPassword);
                                                                                                                     finish();
                                                                                                                 }

                                                                                                                 @Override
                                                                                                                 public void failed(String error) {
                                                                                                                     // Showing the dialog is wrapped so that an exception
                                                                                                                     // there is swallowed instead of thrown out of the
                                                                                                                     // callback. In debug builds it is logged.
                                                                                                                     try {
                                                                                                                         showAlertDialog(getString(R.string
                                                                                                                                         .error),
                                                                                                                                 error);
                                                                                                                     } catch (Exception e) {
                                                                                                                         if (Constants.DEBUG) {
                                                                                                                             Log.d(TAG,
                                                                                                                                     "Failed to launch dialog.");
                                                                                                                         }
                                                                                                                     }
                                                                                                                 }
                                                                                                             }
                                                                                             );
                                                                                         }
                                                                                     }
                                                                                 });
    }

    /**
     * Checks run in order, stopping at the first failure. The old password must be non-empty, the
     * new one at least 6 characters, and new must equal confirm. For example, old "a" with new
     * "abc12" fails the length check (5 < 6), so the match is not tested. New "abc123" with
     * confirm "abc124" marks both the new and confirm fields.
     */
    private boolean verifyInfo() {
        boolean valid = true;
        String oldPassword = oldPasswordEditText.getText().toString();
        String newPassword = newPasswordEditText.getText()
                .toString();
        String confirmedPassword = confirmPasswordEditText.getText()
                .toString();

        if (oldPassword.length() < 1) {
            oldPasswordEditText.setError(getString(R.string
                    .account_settings_empty_password_error));
            valid = false;
        } else if (newPassword.length() < 6) {
            newPasswordEditText.setError(getString(R.string
                    .activity_signup_password_min));
            valid = false;
        } else if (!newPassword.equals(confirmedPassword)) {
            // A mismatch is flagged on both fields, since either one may hold the typo.
            newPasswordEditText
                    .setError(getString(R.string
                            .activity_signup_password_mismatch));
            confirmPasswordEditText.setError(getString(R.string
                    .activity_signup_password_mismatch));

            valid = false;
        } else {
            // Once all checks pass, this clears errors left on the new and confirm fields by an
            // earlier failed tap.
            newPasswordEditText.setError(null);
            confirmPasswordEditText.setError(null);
        }

        return valid;
    }

    /**
     * Removes any earlier dialog tagged "alert" in a transaction that is committed only when one
     * exists. No dismiss listener is set, so closing the dialog leaves the user on this screen to
     * retry.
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
        // Uses the same "alert" tag as the lookup above, so the next failure replaces this dialog.
        newFragment.show(getSupportFragmentManager(), "alert");
    }
}
