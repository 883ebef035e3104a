/*
 * Collects a four-digit PIN from an on-screen keypad and checks it against the stored PIN of the
 * user named in the launching intent. Each key press goes through addInput, which fills the next
 * of four indicator dots and appends the digit to firstPin; the fourth press runs checkPasscode. A
 * match returns the lowercased user name with result code 1. A mismatch clears the entry and shows
 * an alert, and on the third mismatch the dialog's dismissal finishes the activity.
 */
package com.quasalor.techtronic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.quasalor.techtronic.util.GDOActivity;
import com.quasalor.techtronic.util.UserCredentialUtil;
import com.talmedor.Constants;

import java.util.Locale;

public class EnterPasscodeActivity extends GDOActivity {

    private final String TAG = "EnterPasscode";
    /**
     * Holds the lowercased user name used both for the PIN lookup and as the returned result.
     */
    String userName;
    public static final String USER_TAG = "user_tag";
    public static final int REQUEST_CODE = 111;

    /**
     * mEnteredCount is the number of digits typed in the current attempt (0 to 3).
     * mIncorrectCodeCount counts failed attempts over the life of this instance; clearPins does
     * not reset it.
     */
    int mEnteredCount;
    int mIncorrectCodeCount;

    /**
     * Digits typed so far in the current attempt, at most four; reset to "" by clearPins.
     */
    private String firstPin;
    private ImageView output1;
    private ImageView output2;
    private ImageView output3;
    private ImageView output4;

    /**
     * CLASS CODE
     */

    public EnterPasscodeActivity() {
        mEnteredCount = 0;
        mIncorrectCodeCount = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.layoutId = R.layout.passcode_layout;
        super.onCreate(savedInstanceState);

        setImageHeaderVisible(false);
        disableNavigationDrawer();
        setTitleHeader(getString(R.string.activity_login_titlebar_text));

        // Without USER_TAG the keypad is never wired and the outputs stay null, so key presses do
        // nothing and onResume skips clearing.
        if (!getIntent().hasExtra(USER_TAG)) return;

        // Lowercasing with Locale.ROOT keeps the name independent of the device language; a
        // Turkish locale, for example, would turn "I" into a dotless "ı".
        userName = getIntent().getStringExtra(USER_TAG).toLowerCase(Locale.ROOT);
        initializeViews();

        // First reset, makes sure our enter and confirm pin are cleared
        firstPin = "";
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clear the pin whenever the keypad has been wired
        if (output1 != null) clearPins();
    }

    /**
     * CLASS METHODS
     */
    private void initializeViews() {
        output1 = findViewById(R.id.passcode_output_1);
        output2 = findViewById(R.id.passcode_output_2);
        output3 = findViewById(R.id.passcode_output_3);
        output4 = findViewById(R.id.passcode_output_4);

        // Each key passes its digit as a one-character string, which modifyPin appends in order.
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

    private void addInput(String pin) {
        // Trace for 7, 3, 9, 1: the count goes 0 to 1 to 2 to 3 while firstPin becomes "7", "73",
        // "739". The fourth press fills the last dot, makes firstPin "7391", resets the count to 0
        // and checks the code.
        switch (mEnteredCount) {
            case 0:
                output1.setImageResource(R.drawable.passcode_output_filled);
                modifyPin(pin);
                mEnteredCount++;
                break;
            case 1:
                output2.setImageResource(R.drawable.passcode_output_filled);
                modifyPin(pin);
                mEnteredCount++;
                break;
            case 2:
                output3.setImageResource(R.drawable.passcode_output_filled);
                modifyPin(pin);
                mEnteredCount++;
                break;
            case 3:
                output4.setImageResource(R.drawable.passcode_output_filled);
                modifyPin(pin);
                if (Constants.DEBUG)
                    Log.d(TAG, "First passcode entered");
                // The count is reset before the check so that the next attempt starts at the first
                // dot, whatever the check does.
                mEnteredCount = 0;
                checkPasscode();
                break;
        }
    }

    private void clearPins() {
        // Reset everything
        mEnteredCount = 0;
        // Clearing firstPin here together with the dots keeps the typed digits and the dots in
        // step.
        firstPin = "";
        ((TextView) findViewById(R.id.passcode_enterPasscodeText)).setText(getString(R.string.activity_passcode_enter_passcode));

        output1.setImageResource(R.drawable.passcode_empty);
        output2.setImageResource(R.drawable.passcode_empty);
        output3.setImageResource(R.drawable.passcode_empty);
        output4.setImageResource(R.drawable.passcode_empty);
    }

    private void modifyPin(String pin) {
        // Caps firstPin at four digits, although addInput already resets the count after the
        // fourth.
        if (firstPin.length() < 4) {
            firstPin = firstPin + pin;
        }
    }

    private void checkPasscode() {
        if (UserCredentialUtil.isUserPincodeCorrect(this, userName, firstPin)) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(USER_TAG, userName);
            // Result code 1 together with the lowercased user name lets the caller know which user
            // passed.
            setResult(1, returnIntent);
            finish();
        } else {
            clearPins();
            mIncorrectCodeCount++;
            // The first and second failures show a retry alert; the third (count 3) shows the
            // dialog that closes the screen. The count is never reset within this instance.
            if (mIncorrectCodeCount >= 3) {
                showFinishDialog(getString(R.string.activity_passcode_enter_passcode_incorrect),
                        getString(R.string.activity_passcode_enter_passcode_incorrect_max));
            } else {
                showAlertDialog(getString(R.string.activity_passcode_enter_passcode_incorrect),
                        getString(R.string.activity_passcode_enter_passcode_incorrect_message));
            }
        }

    }

    private void showAlertDialog(String title, String message) {
        // Get the Fragment manager and begin transaction
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // If there's already a dialog remove it.
        Fragment prev = fm.findFragmentByTag("alert");
        // Same remove-then-show pattern as the finish dialog, so a new alert replaces any dialog
        // still showing under the "alert" tag.
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }

        GDODialogFragment.newInstance(title, message).show(getSupportFragmentManager(), "alert");
    }

    private void showFinishDialog(String title, String message) {
        // Get the Fragment manager and begin transaction
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // If there's already a dialog remove it.
        Fragment prev = fm.findFragmentByTag("alert");
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }

        GDODialogFragment dialogFragment = GDODialogFragment.newInstance(title, message);
        // Dismissing this dialog finishes without a setResult call, so the caller gets the default
        // cancelled result instead of code 1.
        dialogFragment.setOnDismissListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnterPasscodeActivity.this.finish();
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "alert");
    }
}
