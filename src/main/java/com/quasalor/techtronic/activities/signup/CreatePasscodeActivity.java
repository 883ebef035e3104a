/*
 * Collects a four-digit passcode twice from an on-screen keypad and returns it to the caller when
 * both entries match. Each key press goes through addInput, which fills the next of four dots and
 * appends the digit to firstPin or secondPin, depending on isFirstPinEntered. The fourth digit
 * either switches the screen to confirmation or compares the two PINs. A match finishes with
 * result code 1 and the passcode under "passcode_extra". A mismatch clears everything and shows an
 * alert. onResume also clears the state, so returning to this screen restarts entry from the first
 * PIN.
 */
package com.quasalor.techtronic.activities.signup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.quasalor.techtronic.util.GDOActivity;
import com.talmedor.Constants;

public class CreatePasscodeActivity extends GDOActivity {

	public static final int REQUEST_CODE = 12;
	private final String TAG = "CreatePasscode";

	private ImageView output1, output2, output3, output4;

	/**
	 * Number of digits typed in the current entry, from 0 to 3. It is reset after the first PIN
	 * and by clearPins.
	 */
	int mEnteredCount = 0;
	/**
	 * False while the first PIN is typed and true during confirmation. It decides which string
	 * modifyPin appends to.
	 */
	private boolean isFirstPinEntered;
	private String firstPin, secondPin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutId = R.layout.passcode_layout;
		super.onCreate(savedInstanceState);
		setImageHeaderVisible(false);
		disableNavigationDrawer();
		setTitleHeader(getString(R.string.activity_passcode_create_passcode));
		initializeViews();
		isFirstPinEntered = false;
		firstPin = "";
		secondPin = "";
	}

	@Override
	protected void onResume() {
		super.onResume();
		clearPins();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AddedBenefitsActivity.REQUEST_CODE) {
			if (Constants.DEBUG) Log.d(TAG, "Result Code: " + resultCode);
			// When AddedBenefitsActivity's request ends with result code 1, that code is passed on
			// to this screen's caller and this screen closes.
			if (resultCode == 1) {
				setResult(1);
				finish();
			}
		}
	}

	private void initializeViews() {
		output1 = (ImageView) findViewById(R.id.passcode_output_1);
		output2 = (ImageView) findViewById(R.id.passcode_output_2);
		output3 = (ImageView) findViewById(R.id.passcode_output_3);
		output4 = (ImageView) findViewById(R.id.passcode_output_4);
		findViewById(R.id.passcode_input_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addInput("1");
			}
		});
		findViewById(R.id.passcode_input_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addInput("2");
			}
		});
		findViewById(R.id.passcode_input_3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addInput("3");
			}
		});
		findViewById(R.id.passcode_input_4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addInput("4");
			}
		});
		findViewById(R.id.passcode_input_5).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addInput("5");
			}
		});
		findViewById(R.id.passcode_input_6).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addInput("6");
			}
		});
		findViewById(R.id.passcode_input_7).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addInput("7");
			}
		});
		findViewById(R.id.passcode_input_8).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addInput("8");
			}
		});
		findViewById(R.id.passcode_input_9).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addInput("9");
			}
		});
		findViewById(R.id.passcode_input_0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addInput("0");
			}
		});
	}

	/**
	 * Trace: pressing 1,2,3,4 gives firstPin "1234". At case 3 the confirmation screen is shown
	 * and the count is reset to 0. Pressing 1,2,3,5 then gives secondPin "1235", which does not
	 * match, so clearPins runs and the mismatch alert is shown.
	 */
	private void addInput(String inputDigit) {
		switch (mEnteredCount) {
			case 0:
				output1.setImageResource(R.drawable.passcode_output_filled);
				modifyPin(inputDigit);
				mEnteredCount++;
				break;
			case 1:
				output2.setImageResource(R.drawable.passcode_output_filled);
				modifyPin(inputDigit);
				mEnteredCount++;
				break;
			case 2:
				output3.setImageResource(R.drawable.passcode_output_filled);
				modifyPin(inputDigit);
				mEnteredCount++;
				break;
			case 3:
				output4.setImageResource(R.drawable.passcode_output_filled);
				modifyPin(inputDigit);
				// Case 3 never increments the count. The first pass resets it to 0, and the second
				// pass either finishes or calls clearPins, so the count does not move past 3.
				if (isFirstPinEntered) {
					if (firstPin.equals(secondPin)) {
						savePincodeAndFinish();
					} else {
						clearPins();
						showAlertDialog(getString(R.string.activity_passcode_mismatch_header), getString(R.string.activity_passcode_mismatch_message));
					}
				} else {
					isFirstPinEntered = true;
					if (Constants.DEBUG) Log.d(TAG, "First passcode entered");
					changeScreenForSecondPin();
					mEnteredCount = 0;
				}
				break;
		}
	}

	private void clearPins() {
		mEnteredCount = 0;
		isFirstPinEntered = false;
		firstPin = "";
		secondPin = "";
		((TextView) findViewById(R.id.passcode_enterPasscodeText)).setText(getString(R.string.activity_passcode_enter_passcode));
		output1.setImageResource(R.drawable.passcode_empty);
		output2.setImageResource(R.drawable.passcode_empty);
		output3.setImageResource(R.drawable.passcode_empty);
		output4.setImageResource(R.drawable.passcode_empty);
	}

	/**
	 * The length check keeps each PIN at no more than four digits, even if an extra press arrives.
	 */
	private void modifyPin(String digit) {
		if (isFirstPinEntered) {
			if (secondPin.length() < 4) secondPin = secondPin.concat(digit);
		} else {
			if (firstPin.length() < 4) firstPin = firstPin.concat(digit);
		}
		if (Constants.DEBUG) Log.d(TAG, firstPin.length() + ", " + secondPin.length());
	}

	private void changeScreenForSecondPin() {
		((TextView) findViewById(R.id.passcode_enterPasscodeText)).setText(getString(R.string.activity_passcode_confirm_passcode));
		output1.setImageResource(R.drawable.passcode_empty);
		output2.setImageResource(R.drawable.passcode_empty);
		output3.setImageResource(R.drawable.passcode_empty);
		output4.setImageResource(R.drawable.passcode_empty);
	}

	/**
	 * Any fragment under "alert" is removed before the new dialog is shown under the same tag, so
	 * mismatch alerts do not pile up.
	 */
	private void showAlertDialog(String title, String message) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager()
				.findFragmentByTag("alert");
		if (prev != null) {
			// Remove old fragment
			ft.remove(prev);
			ft.commit();
		}

		GDODialogFragment dialog = GDODialogFragment.newInstance(title, message);
		dialog.show(getSupportFragmentManager(), "alert");
	}

	/**
	 * firstPin is returned, which at this point equals secondPin. Result code 1 is the success
	 * code the caller receives.
	 */
	private void savePincodeAndFinish() {
		Intent intent = new Intent();
		intent.putExtra("passcode_extra", firstPin);
		setResult(1, intent);
		finish();
	}
}
