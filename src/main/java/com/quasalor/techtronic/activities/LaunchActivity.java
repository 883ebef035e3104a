/*
 * Decides where the app goes at startup. It gives the shared TalmeDor client a persistent cookie
 * store and an API domain, then fetches the config if a network is up. After a successful config
 * it either asks the last user for a passcode through EnterPasscodeActivity (request 111) or logs
 * in with the stored password. A login that yields a complete user leads to GdoHomeActivity; every
 * other outcome leads to EntranceActivity. Each route finishes this activity, and a missing
 * network or failed config shows a dialog whose dismissal also finishes it.
 */
package com.quasalor.techtronic.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.quasalor.techtronic.util.PersistentCookieStore;
import com.quasalor.techtronic.util.UIResponseObject;
import com.quasalor.techtronic.util.UserCredentialUtil;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.TiwiLogger;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiConfig;
import com.talmedor.models.TiWiUser;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Locale;

public class LaunchActivity extends FragmentActivity {

    private final String TAG = "LaunchActivity";

    private static Context context;
    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    private TalmeDor client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        initializeTiwiClient();
    }

    @Override
    protected void onDestroy() { super.onDestroy();  }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 111 matches the request started in checkPasscodeUse. Only result code 1 with a user_tag
        // extra logs in, using the lowercased tag. Any other result, when a last user exists,
        // turns off that user's passcode preference and clears the session before going to
        // EntranceActivity.
        if (requestCode == 111) {
            if (Constants.DEBUG)
                Log.d(TAG, "onActivityResult-  Result Code: " + resultCode);
            if (resultCode == 1 && data.hasExtra("user_tag")) {
                if (Constants.DEBUG)
                    Log.d(TAG, "Passcode Correct!");
                beginLogin(data.getStringExtra("user_tag").toLowerCase(Locale.ROOT));
            } else {
                String user = UserCredentialUtil.getLastUser(this);
                if (user == null) {
                    Log.d(TAG, "Last User is null");
                    sendToEntranceActivity();
                } else {
                    UserCredentialUtil.setUserPreferencesUsesPincode(this, user, false);
                    logOutUser();
                    Log.d(TAG, "Send to EntranceActivity from onActivityResult - ResultCode: " + resultCode);
                    sendToEntranceActivity();
                }
            }
        }
    }

    /*
    ** Tiwi methods
     */

    private void initializeTiwiClient() {
        client = TalmeDor.sharedInstance();
        // The cookie manager is set before any request, so cookies from getConfig and login go
        // through PersistentCookieStore. ACCEPT_ALL stores cookies from any host.
        client.setCookieManager(new CookieManager(new PersistentCookieStore(this), CookiePolicy.ACCEPT_ALL));
        // The "gdo.api" system property overrides the built-in API domain when it is set.
        client.setApiDomain(System.getProperty("gdo.api", "https://gdo-cloud.example/api"));
        configureClient();
    }

    // get Tiwi Config
    private void configureClient() {
        // The last user is read before the request and captured for the callback. A failure shows
        // the error dialog inside a try, since the activity may already be gone when the callback
        // arrives.
        if (isNetworkConnectionAvailable()) {
            final String user = UserCredentialUtil.getLastUser(this);
            client.getConfig(new ResponseObject<TiWiConfig>() {
                @Override
                public void success(TiWiConfig success) {
                    if (Constants.DEBUG)
                        Log.d(TAG, "Client getConfig Success");
                    checkPasscodeUse(user);
                }

                @Override
                public void failed(String failed) {
                    if (Constants.DEBUG)
                        Log.d(TAG, "Client getConfig Failed");
                    try {
                        showAlertDialog(getString(R.string.activity_launch_error_title), getString(R.string.activity_launch_error_message));
                    } catch (Exception e) {
                        if (Constants.DEBUG)
                            Log.d(TAG, "Activity already closed");
                    }
                }
            }, true);
        } else {
            try {
                showAlertDialog(getString(R.string.activity_launch_error_title), getString(R.string.activity_launch_error_message));
            } catch (Exception e) {
                if (Constants.DEBUG)
                    Log.d(TAG, "Activity closed before dialog could launch.");
            }
        }
    }

    /*
    ** Passcode Methods
     */

    private void checkPasscodeUse(String user) {
        // A user with the passcode preference must pass EnterPasscodeActivity first; the login
        // then continues in onActivityResult.
        if (UserCredentialUtil.getUserPreferencesUsesPincode(this, user) ) {
            if (Constants.DEBUG)
                Log.d(TAG, "Send user to enter passcode.");
            Intent intent = new Intent(this, EnterPasscodeActivity.class);
            intent.putExtra("user_tag", user);
            startActivityForResult(intent, 111);
        } else {
            beginLogin(user);
        }
    }

    /*
    ** Login Methods
     */

    private void beginLogin(final String user) {
        String passKey = UserCredentialUtil.getPassword(this);
        if (Constants.DEBUG)
            Log.d(TAG, "Login with: " + user);
        // A stored password that is null or empty, or auto-logout enabled for the user, sends the
        // user to EntranceActivity with no network call. For example, after logOutUser writes "",
        // the next launch sees length 0 and lands there.
        if (passKey == null || passKey.length() == 0 || UserCredentialUtil.getUserPreferencesUsesAutoLogout(this, user)) {
            Log.d(TAG, "Passkey == null OR AutoLogout enabled");
            if (passKey == null) {
                Log.d(TAG, "Passkey == null");
            } else {
                Log.d(TAG, "Passkey length: " + passKey.length());
            }
            sendToEntranceActivity();
            return;
        }
        TalmeDor.sharedInstance().login(user, passKey, new UIResponseObject<TiWiUser>(this) {
            @Override
            public void response(TiWiUser response) {
                TiWiUser currentUser = TalmeDor.sharedInstance().getUser();
                // A successful response still counts as a failure unless the client's current user
                // has a var name and an API key. Otherwise the raw response is logged as a
                // diagnostic before routing to EntranceActivity.
                if (currentUser != null && currentUser.getVarName() != null && currentUser.getApiKey() != null) {
                    sendToHomeActivity();
                } else {
                    Log.d(TAG, "Error creating user object from successful login response");
                    createLoginErrorLog(user, response.getRaw());
                    sendToEntranceActivity();
                }
            }

            @Override
            public void error(String error) {
                // Every login error, whatever its cause, is shown to the user as wrong
                // credentials.
                Toast.makeText(LaunchActivity.this, "Email or Password incorrect", Toast.LENGTH_LONG).show();
                Log.d(TAG, "Error during login: " + error);
                sendToEntranceActivity();
            }
        }, true);
    }

    // checks for network connection
    private boolean isNetworkConnectionAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as offline. A network that is still CONNECTING counts as
        // available.
        if (info == null) {
            return false;
        }
        NetworkInfo.State network = info.getState();
        return (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING);

    }

    private void sendToEntranceActivity() {
        startActivity(new Intent(this, EntranceActivity.class));
        // finish removes this activity, so back from the next screen does not return to the launch
        // screen.
        finish();
    }

    private void sendToHomeActivity() {
        startActivity(new Intent(this, GdoHomeActivity.class));
        finish();
    }

    /**
     * Dismissing this dialog finishes the activity, which ends the launch flow with no retry.
     */
    private void showAlertDialog(String title, String message) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");
        if (prev != null) {
            fragmentTransaction.remove(prev);
            fragmentTransaction.commit();
        }
        final GDODialogFragment fragment = GDODialogFragment.newInstance(title, message);
        fragment.setOnDismissListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        fragment.show(getSupportFragmentManager(), "alert");
    }

    /*
    ** Clears the stored password and logs the user out
     */

    private void logOutUser() {
        // The password is cleared locally before the remote logout. Even if logout fails, the next
        // beginLogin finds an empty password and routes to EntranceActivity.
        UserCredentialUtil.writePassword(this, "");
        client.logout(new ResponseObject<String>() {
            @Override
            public void success(String success) {
                if (Constants.DEBUG)
                    Log.d(TAG, "Logout success.");
            }

            @Override
            public void failed(String failed) {
                if (Constants.DEBUG)
                    Log.d(TAG, "Logout failed.");
            }
        }, true);
    }

    /*
            ** Diagnostic Log
             */

    private void createLoginErrorLog(String user, String raw) {
        TiwiLogger logger = new TiwiLogger(user, "", "Login Error");
        logger.addLog(TAG, "Error creating user object from successful login response", raw);
        // The diagnostic is saved before sendTiwiLogs is called, so the send has this login error
        // to include.
        logger.saveDiagnostic(this);
        TiwiLogger.sendTiwiLogs(this);
    }
}
