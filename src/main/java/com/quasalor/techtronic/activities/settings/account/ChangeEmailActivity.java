/*
 * Lets the signed-in user change the email used as their login name. On creation it loads the
 * current user from the TalmeDor shared instance and prefills the field with the stored user name
 * for that user's var name, or with the var name itself. Saving validates the two fields and sends
 * the lowercased email plus the password through updateUserName. On success it updates the cached
 * user and the locally stored user name, then closes. On failure it shows the server's error in a
 * dialog and leaves the screen open. If no user is loaded, the activity closes before any field or
 * button is wired.
 */
package com.quasalor.techtronic.activities.settings.account;

import android.os.Bundle;
import android.os.Looper;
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
import com.talmedor.models.TiWiUser;

public class ChangeEmailActivity extends FragmentActivity {
    public static final String TAG = "ChangeEmail";
    EditText emailEditText;
    EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window
                .FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_account_change_email);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout
                .titlebar_settings);

        TextView headerText = (TextView) findViewById(R.id.titlebar_header_text);
        headerText.setText(R.string.account_settings_email_address);

        setListeners();
    }

    public void backButtonPressed(View view) {
        onBackPressed();
    }

    /**
     * Runs from onCreate after setContentView, since it looks up views. The var name read here is
     * captured as final, so the success callback stores the new name under the same key that was
     * read at setup.
     */
    private void setListeners() {
        final TiWiUser user = TalmeDor.sharedInstance().getUser();

        // Without a user there is no var name to key the stored name by, so the screen closes.
        // Returning here also skips the field lookups and the save button wiring below.
        if (user == null) {
            finish();
            return;
        }

        final String varName = user.getVarName();

        String userName = UserCredentialUtil.getUserNameForVarName(this,
                varName);

        // When nothing is stored for this var name, the var name itself becomes the prefilled
        // text.
        if (userName == null) {
            userName = varName;
        }

        //Populate the text
        emailEditText = (EditText) findViewById(R.id
                .change_email_newEmailEditText);
        emailEditText.setText(userName);
        passwordEditText = (EditText) findViewById(R.id
                .change_email_passwordEditText);

        findViewById(R.id.change_email_saveButton).setOnClickListener(new
                                                                              View.OnClickListener() {
                                                                                  @Override
                                                                                  public void onClick(View view) {
                                                                                      // verifyInfo flags at most one field per tap, and
                                                                                      // nothing is sent until both of its checks pass.
                                                                                      if (verifyInfo()) {
                                                                                          final String email =
                                                                                                  emailEditText
                                                                                                  .getText()
                                                                                                  .toString()
                                                                                                  .toLowerCase();

                                                                                          if (Constants.DEBUG) {
                                                                                              Log.d(TAG, "Email:" +
                                                                                                      " " + email);
                                                                                          }

                                                                                          // The new name and the password field's text go out
                                                                                          // together. The reply arrives through the success or
                                                                                          // failed callback of the ResponseObject below.
                                                                                          TalmeDor.sharedInstance()
                                                                                                  .updateUserName(email,
                                                                                                          passwordEditText
                                                                                                                  .getText()
                                                                                                                  .toString(),
                                                                                                          new
                                                                                                                  ResponseObject<String>() {
                                                                                                                      @Override
                                                                                                                      public void success(String responseString) {
                                                                                                                          if (Constants.DEBUG) {
                                                                                                                              Log.d(TAG,
                                                                                                                                      "Email Changed: " + responseString);
                                                                                                                          }
                                                                                                                          // The cached user and the stored credentials are
                                                                                                                          // updated only after the server accepts the change,
                                                                                                                          // so a failed request leaves both holding the old
                                                                                                                          // name.
                                                                                                                          TalmeDor
                                                                                                                                  .sharedInstance()
                                                                                                                                  .getUser()
                                                                                                                                  .setClientUserName(emailEditText
                                                                                                                                          .getText()
                                                                                                                                          .toString());

                                                                                                                          // Written under the var name captured at setup, the
                                                                                                                          // same key getUserNameForVarName reads in
                                                                                                                          // setListeners, so reopening this screen prefills
                                                                                                                          // the new name.
                                                                                                                          UserCredentialUtil.setUserNameForUserVarName(ChangeEmailActivity.this,
                                                                                                                                  varName, emailEditText
                                                                                                                                          .getText()
                                                                                                                                          .toString());
                                                                                                                          finish();
                                                                                                                      }

                                                                                                                      @Override
                                                                                                                      public void failed(String error) {
                                                                                                                          // The server's error text becomes the dialog body.
                                                                                                                          // No dismiss listener is set, so the user stays on
                                                                                                                          // this screen to correct the input and try again.
                                                                                                                          showAlertDialog(getString(R.string
                                                                                                                                          .error),
                                                                                                                                  error);

                                                                                                                      }
                                                                                                                  });
                                                                                      }
                                                                                  }
                                                                              });
    }

    private boolean verifyInfo() {
        boolean valid = true;
        String password = passwordEditText.getText().toString();
        String confirmedPassword = emailEditText.getText()
                .toString();

        if (confirmedPassword.length() < 7) {
            emailEditText.setError(getString(R.string
                    .activity_signup_invalid_email));
            valid = false;
        } else if (password.length() < 1) {
            passwordEditText.setError(getString(R.string
                    .account_settings_empty_password_error));
            valid = false;
        }

        return valid;
    }

    private void showAlertDialog(final String title,
                                 final String dialogText) {
        // The reply calls this from a network thread, maybe after the screen was left: the dialog
        // is committed on the UI thread, allowing state loss.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Re-enters with the same arguments on the UI thread, where the Looper check
                    // passes and the code below runs.
                    showAlertDialog(title, dialogText);
                }
            });
            return;
        }
        FragmentTransaction fragTransaction =
                getSupportFragmentManager().beginTransaction();

        Fragment alreadyLoadedFrag = getSupportFragmentManager()
                .findFragmentByTag("alert");
        // An earlier "alert" dialog is removed first, so only the newest one remains under that
        // tag. The removal transaction is committed only when there is something to remove.
        if (alreadyLoadedFrag != null) {
            fragTransaction.remove(alreadyLoadedFrag);
            fragTransaction.commitAllowingStateLoss();
        }

        GDODialogFragment newFragment = GDODialogFragment.newInstance
                (title, dialogText);

        // Added with a plain transaction instead of show(), so this commit can also allow state
        // loss. The tag matches the lookup above, so the next error replaces this dialog.
        getSupportFragmentManager().beginTransaction().add(newFragment, "alert").commitAllowingStateLoss();
    }
}
