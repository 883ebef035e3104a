/*
 * Shows a login form prefilled from stored credentials and sends what the user types to the shared
 * TalmeDor service. On a usable user it stores the credentials and opens the home screen. onCreate
 * reads the last stored var name and password through UserCredentialUtil, maps the var name to a
 * user name where one exists, and fills both text fields. logIn checks the fields, swaps the input
 * layout for a progress layout and passes a UIResponseObject callback to the login call. Every
 * outcome ends in sendToHomeActivity or in showLoginError, which restores the input layout; an
 * unusable user also writes a TiwiLogger diagnostic first.
 */
package com.quasalor.techtronic.activities;

import android.content.Intent;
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
import com.quasalor.techtronic.util.UserCredentialUtil;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.TiwiLogger;
import com.talmedor.models.TiWiUser;

import java.util.Locale;

public class LogInActivity extends GDOActivity {

    private final String TAG = "LogInActivity";
    public static final int REQUEST_CODE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id is assigned before super.onCreate so the value is already in place while
        // the base class's onCreate runs.
        layoutId = R.layout.activity_login;
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.activity_login_titlebar_text));

        setImageHeaderVisible(false);
        enableRightButton(false, R.drawable.explore_image, null);
        disableNavigationDrawer();

        //Get the last known user name
        String lastUserName = UserCredentialUtil.getLastUser(this);
        // The password may be null, which is checked before the field is filled; the last user is
        // not null-checked, because its length is read directly below.
        String savedPassword = UserCredentialUtil.getPassword(this);

        if (Constants.DEBUG) Log.d(TAG, "Last user: " + lastUserName);

        //Prepopulate the email box
        String userName = lastUserName;
        // An empty last user means nobody has logged in here before, and the empty value goes on
        // into the email field.
        if (lastUserName.length() > 0) {
            // Locale.ROOT keeps lowercasing independent of the device language, so the same stored
            // name always produces the same text.
            userName = UserCredentialUtil.getUserNameForVarName(this, lastUserName).toLowerCase(Locale.ROOT);
        } else {
            if (Constants.DEBUG) Log.d(TAG, "No previous user.");
        }


        //Fall back to the stored var name if no user name is known for it
        if (userName.length() != 0) {
            // When no user name is known for the var name, the lookup result is empty and the var
            // name itself is shown. For example, var name "abc" mapped to "Bob@x" shows "bob@x",
            // but mapped to "" shows "abc".
            lastUserName = userName;
        }
        if (savedPassword != null && savedPassword.length() != 0) {
            //Password found for user. Fill the input field
            ((EditText) findViewById(R.id.login_passwordEditText)).setText(savedPassword);
        }
        ((EditText) findViewById(R.id.login_emailEditText)).setText(lastUserName);

        findViewById(R.id.login_forgotPasswordText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToForgotPasswordActivity();
            }
        });
    }

    /**
     * Takes a View so it can serve as a click handler. The username is compared lowercased and
     * trimmed, while the password is sent exactly as typed, spaces included.
     */
    public void logIn(View v) {
        final String username = ((EditText) findViewById(R.id.login_emailEditText)).getText().toString().toLowerCase(Locale.ROOT).trim();
        final String password = ((EditText) findViewById(R.id.login_passwordEditText)).getText().toString();

        // The empty check runs after trimming, so a username of only spaces is rejected as
        // missing.
        if (username.isEmpty()) {
            Toast.makeText(this, "Username is required", Toast.LENGTH_LONG).show();
        } else if (password.isEmpty()) {
            Toast.makeText(this, "Password is required", Toast.LENGTH_LONG).show();
        } else {
            // The progress layout stays up until showLoginError swaps the layouts back or the
            // activity finishes on success.
            findViewById(R.id.login_inputLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.login_loggingInLayout).setVisibility(View.VISIBLE);

            TalmeDor.sharedInstance().login(username, password, new UIResponseObject<TiWiUser>(this) {
                @Override
                public void response(TiWiUser user) {
                    if (Constants.DEBUG) Log.d(TAG, "Login success!");

                    // Success is judged on the shared instance's current user, which must have
                    // both a var name and an API key, while the var name that gets stored comes
                    // from the callback's user.
                    TiWiUser currentUser = TalmeDor.sharedInstance().getUser();
                    if (currentUser != null && currentUser.getVarName() != null && currentUser.getApiKey() != null) {
                        String userVarName = user.getVarName();
                        UserCredentialUtil.writeLastUser(LogInActivity.this, userVarName);
                        UserCredentialUtil.writePassword(LogInActivity.this, password);
                        // The sent-token flag is reset to false for this var name after every
                        // successful login.
                        UserCredentialUtil.setSentTokenToServer(LogInActivity.this, userVarName, false);

                        LogInActivity.this.sendToHomeActivity();
                    } else {
                        //Error somewhere
                        if (Constants.DEBUG)
                            Log.d(TAG, "Error creating user object from successful login response" + user.getRaw());
                        // The raw response is written to a diagnostic log before the user sees the
                        // generic message.
                        createLoginErrorLog(username, user.getRaw());
                        LogInActivity.this.showLoginError("Error creating user object from successful login response");
                    }
                }

                @Override
                public void error(String errorMessage) {
                    LogInActivity.this.showLoginError(errorMessage);
                }
            }, true);
        }
    }

    private void showLoginError(String errorMessage) {
        if (Constants.DEBUG) Log.d(TAG, "Login Error! : " + errorMessage);

        // A failure to show the dialog is swallowed, so the layouts below are still restored and
        // the form becomes usable again.
        try {
            showAlertDialog(getString(R.string.account_login_failure_title), errorMessage);
        } catch (Exception e) {
            if (Constants.DEBUG) e.printStackTrace();
        }
        findViewById(R.id.login_inputLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.login_loggingInLayout).setVisibility(View.GONE);
    }

    private void sendToHomeActivity() {
        //Log in successful. Go to home activity
        Intent intent = new Intent(this, GdoHomeActivity.class);
        startActivity(intent);

        // The result code is set before finish, so a caller that started this screen for a result
        // receives 1.
        setResult(1);

        // Finishing removes the login screen, so pressing back from the home screen does not
        // return here.
        finish();
    }

    private void sendToForgotPasswordActivity() {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Any dialog already tagged "alert" is removed first, so repeated errors replace the dialog
     * instead of stacking copies; the removal transaction is committed only when an old dialog
     * exists.
     */
    private void showAlertDialog(String title, String message) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Fragment oldDialogFragment = getSupportFragmentManager().findFragmentByTag("alert");
        if (oldDialogFragment != null) {
            transaction.remove(oldDialogFragment);
            transaction.commit();
        }


        // Create and show the dialog.
        GDODialogFragment newFragment = GDODialogFragment.newInstance(title, message);
        newFragment.show(getSupportFragmentManager(), "alert");
    }

    /**
     * Builds a logger keyed by the username, adds one entry that holds the raw response, saves it
     * as a diagnostic and then sends the stored logs.
     */
    private void createLoginErrorLog(String username, String message) {
        TiwiLogger tL = new TiwiLogger(username, "", "Login Error");
        tL.addLog("LoginActivity", "Error creating user object from successful login response", message);
        tL.saveDiagnostic(this);
        TiwiLogger.sendTiwiLogs(this);
    }
}
