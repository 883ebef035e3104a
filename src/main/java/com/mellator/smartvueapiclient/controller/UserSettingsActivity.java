/*
 * Shows the signed-in user's name and email from the data cache and offers password change,
 * subscription management and logout. The password row toggles between a collapsed button state
 * (setupPasswordButton, 80 dp high) and an expanded form (setupPasswordFields, 200 dp high).
 * btnSavePassword runs local checks in a fixed order and stops at the first failure, writing its
 * message to lblError. Only when all checks pass does it send the new password through WebService,
 * collapsing the row on success. Logout closes the screen when the server call succeeds and shows
 * an error dialog otherwise.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebService;
import com.mellator.smartvueapiclient.view.SMVHUD;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

//************************************************************************************************
// UserSettingsActivity
//************************************************************************************************
public class UserSettingsActivity extends AppCompatActivity {
    private KProgressHUD hud;

    TextView lblFullname;
    TextView lblEmail;
    TextView lblError;

    EditText editTextPassword;
    EditText editTextConrfimPassword;

    RelativeLayout layoutPassword;
    RelativeLayout layoutChangePasswordButton;
    RelativeLayout layoutChangePasswordFields;
    RelativeLayout layoutCloudStorage;

    /**
     * Heights in dp for the two states of the password row, converted to pixels before use.
     */
    Integer layoutHeightPasswordFields = 200, layoutHeightPasswordButton = 80;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);

        linkViewProperties();
    }

    void linkViewProperties()
    {
        hud = SMVHUD.getSMVHUD(UserSettingsActivity.this);
        hud.dismiss();

        lblFullname = (TextView) findViewById(R.id.lblFullname);
        lblEmail = (TextView) findViewById(R.id.lblEmail);
        lblError = (TextView) findViewById(R.id.lblError);

        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextConrfimPassword = (EditText) findViewById(R.id.editTextConrfimPassword);

        layoutPassword = (RelativeLayout) findViewById(R.id.layoutPassword);
        layoutChangePasswordButton = (RelativeLayout) findViewById(R.id.layoutChangePasswordButton);
        layoutChangePasswordFields = (RelativeLayout) findViewById(R.id.layoutChangePasswordFields);

        layoutCloudStorage = (RelativeLayout) findViewById(R.id.layoutCloudStorage);

        // Expects DataCache to already hold a user; first and last name are joined with one space.
        lblFullname.setText(DataCache.getInstance().user.first_name + " " + DataCache.getInstance().user.last_name);
        lblEmail.setText(DataCache.getInstance().user.email);

        // Without subscription management the cloud storage row gets zero height, so it takes no
        // space while staying in the layout.
        if (SMVMellatorHelper.manageSubscriptionAbility == false)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            layoutCloudStorage.setLayoutParams(params);
        }
    }

    public void btnChangePasswordPressed(View view) {
        setupPasswordFields();
    }

    /**
     * Clearing focus on both fields means neither hidden field keeps focus.
     */
    public void btnCancelPassword(View view) {
        setupPasswordButton();
        editTextPassword.clearFocus();
        editTextConrfimPassword.clearFocus();
    }

    public void btnSavePassword(View view) {
        // Cleared first so a message from an earlier attempt doesn't remain once the checks pass.
        lblError.setText("");

        // Checks run in order: empty, complexity, repeats, email, empty confirmation, mismatch;
        // e.g. "aaaBcd1!x" passes complexity but fails the repeats test.
        if (editTextPassword.getText().length() == 0)
        {
            showErrorLabel("Please enter a password");
            return;
        }

        if (isValidPassword(editTextPassword.getText().toString()) == false)
        {
            showErrorLabel("Password fails complexity requirements");
            return;
        }

        if (passesRepeatsTest(editTextPassword.getText().toString()) == false)
        {
            showErrorLabel("Password has too many repeats");
            return;
        }

        if (passwordPassesEmailCheck(editTextPassword.getText().toString()) == false)
        {
            showErrorLabel("Password cannot contain email");
            return;
        }

        if (editTextConrfimPassword.getText().length() == 0)
        {
            showErrorLabel("Please confirm password");
            return;
        }

        if (editTextPassword.getText().toString().compareTo(editTextConrfimPassword.getText().toString()) != 0)
        {
            showErrorLabel("Passwords do not match");
            return;
        }

        // The HUD stays up until one of the callbacks dismisses it.
        hud.show();

        WebService.getInstance().changePassword(editTextPassword.getText().toString(), new ApiResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                hud.dismiss();
                // Success collapses the form back to the button before the confirmation dialog
                // appears.
                setupPasswordButton();
                showPasswordChangeSuccessMessage();
            }

            @Override
            public void onFailure(Throwable throwable) {
                hud.dismiss();
                showErrorLabel("Error saving password");
            }
        });
    }

    void setupPasswordFields()
    {
        int height = layoutHeightPasswordFields;
        // Converts dp to pixels for the screen density, e.g. 200 dp becomes 400 px at density 2.0.
        int heightInDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, // Using DIP's as our unit type
                (float) height, // Value in DIP's
                getResources().getDisplayMetrics());

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, heightInDP);

        layoutPassword.setLayoutParams(params2);
        // The button is hidden and the fields shown; INVISIBLE keeps both in the layout, taking
        // space.
        layoutChangePasswordButton.setVisibility(View.INVISIBLE);
        layoutChangePasswordFields.setVisibility(View.VISIBLE);

        lblError.setText("");
        // Both fields are emptied each time the form opens, so an abandoned entry never carries
        // over.
        editTextPassword.setText("");
        editTextConrfimPassword.setText("");

        editTextPassword.requestFocus();
    }

    void setupPasswordButton()
    {
        int height = layoutHeightPasswordButton;
        int heightInDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, // Using DIP's as our unit type
                (float) height, // Value in DIP's
                getResources().getDisplayMetrics());

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, heightInDP);

        layoutPassword.setLayoutParams(params2);
        layoutChangePasswordButton.setVisibility(View.VISIBLE);
        layoutChangePasswordFields.setVisibility(View.INVISIBLE);
    }

    Boolean isValidPassword(String pass)
    {
        // Lookaheads need at least one lowercase letter, one uppercase letter, one digit and one
        // punctuation or symbol character anywhere; the string must then start with at least eight
        // characters drawn only from letters, digits, punctuation and symbols. E.g. "Abcdef1!"
        // passes, while "abcdef1!" fails for lack of an uppercase letter.
        Pattern p = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[\\p{P}\\p{S}])[A-Za-z\\d\\p{P}\\p{S}]{8,15}");
        Matcher m = p.matcher(pass.toString());
        if (m.find() == false)
        {
            return false;
        }
        return true;
    }

    Boolean passesRepeatsTest(String pass)
    {
        // Matches any character three times in a row, so "Paa1!" passes and "Paaa1!" fails; two in
        // a row is allowed.
        Pattern p = Pattern.compile(".*(.)\\1\\1.*");
        Matcher m = p.matcher(pass.toString());
        if (m.find() == true)
        {
            return false;
        }
        return true;
    }

    Boolean passwordPassesEmailCheck(String pass)
    {
        // Uses the email as shown in lblEmail, which was filled from the cached user.
        String email = lblEmail.getText().toString();

        String[] emailParts = email.split("@");
        // split drops trailing empty strings, so an email made only of @ characters gives no parts
        // and the check passes.
        if (emailParts.length == 0)
        {
            return true;
        }

        if (pass.contains(emailParts[0]) == true)
        {
            return false;
        }

        return true;
    }

    private void showErrorLabel(String error) {
        // Alpha is reset each time so the message shows at full opacity, whatever alpha the label
        // had.
        lblError.setAlpha(1.0f);
        lblError.setText(error);
    }

    public void btnManageSubscriptionsPressed(View view) {
        Intent intent = new Intent(this, AssignSubscriptionsActivity.class);
        startActivity(intent);
    }

    public void btnLogoutPressed(View view) {
        hud.show();

        WebService.getInstance().logout(new ApiResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                hud.dismiss();
                // Only a successful logout closes this screen; a failure leaves it open with a
                // dialog.
                finish();
            }

            @Override
            public void onFailure(Throwable throwable) {
                hud.dismiss();
                showFailedToLogoutMessage();
            }
        });
    }

    void showPasswordChangeSuccessMessage()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Success");
        builder.setMessage("Password change successful.");
        builder.setCancelable(true);
        builder.setNegativeButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    void showFailedToLogoutMessage()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage("Failed to logout. Try again");
        builder.setCancelable(true);
        builder.setNegativeButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
