/*
 * Final signup screen, which logs the new account in and saves the email choices made on the
 * previous screen. The three preference flags arrive as intent extras. Pressing Done logs in with
 * the user name and password from the intent. On a usable login it stores the credentials, sends
 * the preferences with updateUser, and sends the socket authentication message. The updateUser
 * callback then opens the home screen whatever the outcome. A login error, or a login reply
 * without user data, sends the user back to the entrance screen.
 */
package com.quasalor.techtronic.activities.signup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.EntranceActivity;
import com.quasalor.techtronic.activities.GdoHomeActivity;
import com.quasalor.techtronic.util.GDOActivity;
import com.quasalor.techtronic.util.TiwiGDOCommands;
import com.quasalor.techtronic.util.UIResponseObject;
import com.quasalor.techtronic.util.UserCredentialUtil;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.TiwiLogger;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiUser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

public class AccountCreatedActivity extends GDOActivity {

	boolean info, research, promotions;
	Button doneButton;
	private final String TAG = "AccountCreated";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutId = R.layout.activity_account_created;
		super.onCreate(savedInstanceState);
		setImageHeaderVisible(false);
		disableNavigationDrawer();
		hideBackButton();

		// The flags come from AddedBenefitsActivity's checkboxes, and any missing extra counts as
		// false.
		info = getIntent().getBooleanExtra("receiveProductInfo", false);
		research = getIntent().getBooleanExtra("productResearchInvitations", false);
		promotions = getIntent().getBooleanExtra("homeDepotPromotions", false);

		setTitle(getString(R.string.account_created));
		setListeners();
	}

	private void setListeners() {
		doneButton = (Button) findViewById(R.id.added_benefits_skipButton);
	}

	public void doneButtonPressed(View view) {
		// The name is lower-cased with Locale.ROOT so the result does not depend on the device
		// language. The lower-cased form is what gets stored as the last user.
		final String user = getIntent().getStringExtra("user_extra").toLowerCase(Locale.ROOT);
		final String password = getIntent().getStringExtra("password_extra");
		if (Constants.DEBUG) Log.d(TAG, "Pressed 'Done' Button: " + user);

		TalmeDor.sharedInstance().login(user, password, new UIResponseObject<TiWiUser>(this) {
			@Override
			public void response(TiWiUser object) {
				if (Constants.DEBUG)
					Log.d(TAG, "Login Response Var: " + object.getVarName());
				TiWiUser user1 = TalmeDor.sharedInstance().getUser();
				// A login is treated as usable only when the shared user has both a var name and
				// an API key. Otherwise the raw reply is saved and sent as a diagnostic, and the
				// screen goes back to the entrance.
				if (user1 != null && user1.getVarName() != null && user1.getApiKey() != null) {
					UserCredentialUtil.writeLastUser(AccountCreatedActivity.this, user);
					UserCredentialUtil.writePassword(AccountCreatedActivity.this, password);

					try {
						// changeEmailPreferences only starts an async update, so the socket
						// message is sent without waiting for it. An IOException from sendMessage
						// is only printed, and navigation still happens from the update's
						// callback.
						changeEmailPreferences();
						TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.authenticateSocket(object.getVarName(), object.getApiKey()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					if (Constants.DEBUG)
						Log.d(TAG, "Error creating user object from successful login response" + object.getRaw());
					createLoginErrorLog(user, object.getRaw());
					Toast.makeText(AccountCreatedActivity.this, "Error Logging in...", Toast.LENGTH_LONG).show();
					sendToEntranceActivity();
				}
			}

			@Override
			public void error(String errorMessage) {
				Toast.makeText(AccountCreatedActivity.this, "Error Logging in...", Toast.LENGTH_LONG).show();
				sendToEntranceActivity();
			}
		}, true);
	}

	private void sendToHomeActivity() {
		startActivity(new Intent(this, GdoHomeActivity.class));
		finish();
	}

	private void sendToEntranceActivity() {
		startActivity(new Intent(this, EntranceActivity.class));
		finish();
	}

	/**
	 * Sends the nested body {"accountOptions": {"receiveProductInfo",
	 * "productResearchInvitations", "homeDepotPromotions"}} built from the intent flags. Success
	 * and failure both go to the home screen, so a failed update never blocks signup.
	 */
	private void changeEmailPreferences() {
		HashMap<String, Object> params = new HashMap<>();
		HashMap<String, Object> paramsUser = new HashMap<>();
		params.put("receiveProductInfo", info);
		params.put("productResearchInvitations", research);
		params.put("homeDepotPromotions", promotions);
		paramsUser.put("accountOptions", params);
		TalmeDor.sharedInstance().updateUser(paramsUser, new ResponseObject<TiWiUser>() {
			@Override
			public void success(TiWiUser object) {
				if (Constants.DEBUG) Log.d(TAG, "Account Option change: " + object.username());
				sendToHomeActivity();
			}

			@Override
			public void failed(String errorMessage) {
				if (Constants.DEBUG) Log.d(TAG, "Account Option change fail: " + errorMessage);
				sendToHomeActivity();
			}
		},true);
	}

	/**
	 * The raw login reply is saved as a diagnostic entry, and then the stored logs are sent.
	 */
	private void createLoginErrorLog(String user, String rawResponse) {
		TiwiLogger logger = new TiwiLogger(user, "", "Login Error");
		logger.addLog("AccountCreatedActivity", "Error creating user object from successful login response", rawResponse);
		logger.saveDiagnostic(this);
		TiwiLogger.sendTiwiLogs(this);
	}
}
