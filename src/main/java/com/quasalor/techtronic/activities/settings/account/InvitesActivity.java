/*
 * Lists the user's invites and lets the user accept an invite by PIN or act on invites in the
 * list. onCreate sets up the custom title bar, wires the send button and then fetches invites. The
 * reply is parsed into GdoInvite records, and the rows are built on the UI thread. Tapping a row's
 * status opens a confirmation dialog that accepts, declines or removes the invite, and each
 * success fetches the list again so the rows are redrawn. All dialogs share the fragment tag
 * "alert", and any earlier fragment under that tag is removed before a new one is added.
 */
package com.quasalor.techtronic.activities.settings.account;

import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.fragments.GDOConfirmationDialogFragment;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.quasalor.techtronic.util.GDOConstants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitesActivity extends FragmentActivity {
	public static final String TAG = "InvitesActiv";

	EditText pinEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, and setFeatureInt can only
		// fill it in after the content is set; Android rejects a feature request made after
		// content has been added.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_account_invites);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);

		TextView title = (TextView) findViewById(R.id.titlebar_header_text);
		title.setText(R.string.account_settings_user_invites);

		// setListeners also assigns pinEditText, which verifyPinfo and the reply callbacks use.
		setListeners();
		retrieveInvites();
	}

	public void backButtonPressed(View view) {
		onBackPressed();
	}

	private void setListeners() {
		pinEditText = (EditText) findViewById(R.id.invites_pinEditText);
		findViewById(R.id.invites_sendButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pinStr = pinEditText.getText()
				                           .toString();
				// A PIN that fails the check is never sent; the field shows an error and the user
				// can edit and retry.
				if (verifyPinfo(pinStr)) {
					TalmeDor.sharedInstance()
					           .acceptInvitePin(pinStr, new ResponseObject<String>() {
						           @Override
						           public void success(String object) {
							           // The field is cleared on the UI thread on both success and
							           // failure, so a retry starts from an empty field.
							           runOnUiThread(new Runnable() {
								           @Override
								           public void run() {
									           pinEditText.setText("");
								           }
							           });
							           showAlertDialog(getString(R.string.account_settings_success), getString(R.string.invites_accept_invite_accept_success));
						           }

						           @Override
						           public void failed(final String errorMessage) {
							           runOnUiThread(new Runnable() {
								           @Override
								           public void run() {
									           pinEditText.setText("");
								           }
							           });
							           showAlertDialog(getString(R.string.error), errorMessage);
						           }
					           });

				}
			}
		});
	}

	/**
	 * Only length is checked: "", "123" and "abc" fail with an error on the field, while "1234" or
	 * any longer string passes, digits or not.
	 */
	private boolean verifyPinfo(String pinStr) {
		if (pinStr.length() <= 3) {
			pinEditText.setError(getString(R.string.invites_invalid_pin));
			return false;
		}
		return true;
	}

	/**
	 * On success the raw JSON is handed to parseInviteList; on failure the error is only logged
	 * and the rows already shown stay as they are.
	 */
	private void retrieveInvites() {
		TalmeDor.sharedInstance().getUserInvites(new ResponseObject<String>() {
			@Override
			public void success(String object) {
				Log.d(TAG, "getUserInvites() Success: " + object);
				parseInviteList(object);
			}

			@Override
			public void failed(String errorMessage) {
				Log.d(TAG, "getUserInvites() Error: " + errorMessage);
			}
		});
	}

	/**
	 * Expects {"inviteList": {"<key>": {"name": ..., "status": <int>}, ...}}, and each key becomes
	 * the invite's varName. If a JSONException occurs partway through, the invites parsed before
	 * it are kept.
	 */
	private void parseInviteList(String jsonString) {
		final ArrayList<GdoInvite> inviteList = new ArrayList<>();
		try {
			Log.d(TAG, "Invite JsonString: " + jsonString);
			JSONObject inviteJsonObject = new JSONObject(jsonString);
			inviteJsonObject = inviteJsonObject.getJSONObject("inviteList");
			Iterator<String> iterator = inviteJsonObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				JSONObject invite = inviteJsonObject.getJSONObject(key);
				inviteList.add(new GdoInvite(key, invite.getString("name"), invite.getInt("status")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// This runs even after a parse error, so the list is redrawn from whatever was parsed,
		// which may be empty and then clears every row.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				populateInviteList(inviteList);
			}
		});
	}

	/**
	 * One cell is inflated per invite, then child i is filled from invite i. This pairing only
	 * holds because removeAllViews leaves the layout empty first.
	 */
	private void populateInviteList(ArrayList<GdoInvite> inviteList) {
		LinearLayout inviteLayout = (LinearLayout) findViewById(R.id.invites_invitedGdoList);
		// Without this, every new fetch would stack a second set of rows under the old ones.
		inviteLayout.removeAllViews();
		int inviteCounter = 0;

		for (int i = 0; i < inviteList.size(); i++) {
			getLayoutInflater().inflate(R.layout.cell_invited_user, inviteLayout, true);
		}
		for (final GdoInvite invite : inviteList) {
			Log.d(TAG, "Key: " + invite.friendlyName + ", Status: " + invite.status);
			String status = getString(GDOConstants.getInviteStatusResource(invite.status));
			final View moduleView = inviteLayout.getChildAt(inviteCounter);
			TextView name = (TextView) moduleView.findViewById(R.id.cell_invitedUserName);
			name.setText(invite.friendlyName);
			TextView statusView = (TextView) moduleView.findViewById(R.id.cell_invitedUserStatus);
			statusView.setText(status);
			// The listener sits on the status text, not the whole row. An invite with status 2
			// opens the removal dialog, and every other status opens the accept or decline dialog.
			moduleView.findViewById(R.id.cell_invitedUserStatus).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (invite.status == 2) {
						removeInvitedGdo(invite);
					}
					else {
						handleUserInvite(invite);
						moduleView.setOnClickListener(null);
					}
				}
			});
			inviteCounter++;
		}
	}

	/**
	 * Confirming accepts the invite and cancelling declines it. Either success fetches the list
	 * again, and either failure shows a "Failure" alert. The dialog is dismissed right after the
	 * request is made, without waiting for the reply.
	 */
	private void handleUserInvite(final GdoInvite invite) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Removing any fragment under "alert" before showing the new one keeps a single dialog
		// under that tag.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");
		if (prev != null) {
			// Remove old fragment
			ft.remove(prev);
			ft.commit();
		}

		String message = getString(R.string.invites_accept_invite_confirmation) + "\n\n" + invite.friendlyName;
		final GDOConfirmationDialogFragment dialog = GDOConfirmationDialogFragment.newInstance(getString(R.string.invites_accept_invite), message);
		dialog.setOnConfirmationListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Clicked YES to accept invite: " + invite.friendlyName);
				TalmeDor.sharedInstance()
				           .acceptUserInvite(invite.varName, new ResponseObject<String>() {
					           @Override
					           public void success(String object) {
						           retrieveInvites();
					           }

					           @Override
					           public void failed(String errorMessage) {
						           showAlertDialog("Failure", errorMessage);
					           }
				           });
				dialog.dismiss();
			}
		});
		dialog.setOnCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TalmeDor.sharedInstance()
				           .declineInvite(invite.varName, new ResponseObject<String>() {
					           @Override
					           public void success(String object) {
						           retrieveInvites();
					           }

					           @Override
					           public void failed(String errorMessage) {
						           showAlertDialog("Failure", errorMessage);
					           }
				           });
				dialog.dismiss();
			}
		});

		dialog.show(getSupportFragmentManager(), "alert");
	}

	/**
	 * Only a confirmation listener is set here, and confirming declines the invite by its varName
	 * through the same declineInvite call the accept dialog's cancel button uses.
	 */
	private void removeInvitedGdo(final GdoInvite invite) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");
		if (prev != null) {
			// Remove old fragment
			ft.remove(prev);
			ft.commit();
		}

		String message = getString(R.string.invites_remove_invite_confirmation) + "\n\n" + invite.friendlyName;
		final GDOConfirmationDialogFragment dialog = GDOConfirmationDialogFragment.newInstance(getString(R.string.invites_remove_invite), message);
		dialog.setOnConfirmationListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Clicked YES to decline invite: " + invite.friendlyName);
				TalmeDor.sharedInstance()
				           .declineInvite(invite.varName, new ResponseObject<String>() {
					           @Override
					           public void success(String object) {
						           retrieveInvites();
					           }

					           @Override
					           public void failed(String errorMessage) {
						           showAlertDialog("Failure", errorMessage);
					           }
				           });
				dialog.dismiss();
			}
		});

		dialog.show(getSupportFragmentManager(), "alert");
	}

	private void showAlertDialog(final String title, final String message) {
		// Replies call this from a network thread, maybe after the screen was left: the dialog is
		// committed on the UI thread, allowing state loss.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAlertDialog(title, message);
				}
			});
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");
		if (prev != null) {
			// Remove old fragment
			ft.remove(prev);
			ft.commitAllowingStateLoss();
		}

		GDODialogFragment dialog = GDODialogFragment.newInstance(title, message);
		getSupportFragmentManager().beginTransaction().add(dialog, "alert").commitAllowingStateLoss();
	}

	/**
	 * varName holds the key from "inviteList" and serves as the invite's id in the accept and
	 * decline calls. friendlyName is the text shown in the row. status is mapped to a string by
	 * GDOConstants, and a value of 2 selects the removal dialog.
	 */
	private class GdoInvite {
		String varName;
		String friendlyName;
		int status;

		public GdoInvite(String varName, String name, int status) {
			this.varName = varName;
			this.friendlyName = name;
			this.status = status;
		}
	}
}
