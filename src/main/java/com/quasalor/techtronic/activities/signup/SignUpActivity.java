/*
 * Registers a new account from an email and password form and records the user's passcode and
 * automatic log out choices. signUpPressed checks the fields with verifyInfo, then calls the
 * TalmeDor signup with the lowercased email. On success, sendToAddedBenefitsActivity writes the
 * preferences through UserCredentialUtil and opens AddedBenefitsActivity. Checking the passcode
 * box launches CreatePasscodeActivity with request code 12, and onActivityResult keeps the
 * returned pin in enteredPasscode until sign-up completes. The checkbox listeners and
 * onActivityResult keep the passcode and auto log out boxes from both being checked.
 */
package com.quasalor.techtronic.activities.signup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InfoActivity;
import com.quasalor.techtronic.activities.settings.TermsActivity;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.quasalor.techtronic.util.GDOActivity;
import com.quasalor.techtronic.util.UserCredentialUtil;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiUser;

import java.util.Locale;

/*  Abstract:
    This activity is used to sign up a new user through the TiWi Connect SDK and to store the user's
    passcode and automatic log out preferences.
 */

public class SignUpActivity extends GDOActivity {

    private final String TAG = SignUpActivity.class.getSimpleName();
    /**
     * PASSCODE_EXTRA is read from the passcode screen's result, while USER_EXTRA and
     * PASSWORD_EXTRA carry the typed email and password to AddedBenefitsActivity.
     */
    public static final String  USER_EXTRA = "user_extra",
                                PASSWORD_EXTRA = "password_extra",
                                PASSCODE_EXTRA = "passcode_extra";
    public static final int REQUEST_CODE = 11;

    /**
     * Stays empty until request 12 returns a pin. It is written to preferences only if the
     * passcode box is still checked when sign-up succeeds, and unchecking the box later does not
     * clear it.
     */
    String enteredPasscode = ""; // stores the user's pin code until it is confirmed at the end of the creation process...


    /*  ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
        APP AND ACTIVITY LIFECYCLE OVERRIDES
        ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    */

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        // layoutId is assigned before super.onCreate, so that call already sees the field set.
        // setListeners comes after super.onCreate because it looks views up by id.
        layoutId = R.layout.activity_signup;
        super.onCreate( savedInstanceState );
        setImageHeaderVisible( false );
        disableNavigationDrawer();
        setTitle( getString( R.string.activity_signup_titlebar_text ) );
        setListeners();

    }

    /**
     * Handles two request codes. For request 13, a result of 1 is passed on as this screen's own
     * result and the screen closes. Request 12 is the passcode screen: any result other than 1
     * with a pin, including a cancel, unchecks the passcode box, and that box's listener ignores
     * unchecked states, so the passcode screen is not relaunched.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        super.onActivityResult( requestCode, resultCode, data );

        if ( requestCode == 13 ) {

            if ( Constants.DEBUG ) Log.d( TAG, "Result Code: " + resultCode );

            if ( resultCode == 1 ) {
                setResult( 1 );
                finish();
            }
        }
        else if ( requestCode == 12 ) {

            // result of the passcode creation screen
            if ( resultCode == 1 && data.hasExtra( PASSCODE_EXTRA ) ) {

                // store the passcode and allow creation process to continue
                enteredPasscode = data.getStringExtra( PASSCODE_EXTRA );
                // Unchecking auto log out keeps the two boxes exclusive. Its listener only acts on
                // a checked state, so this triggers nothing further.
                if ( Constants.DEBUG ) Log.d( TAG, "Passcode entered" );

                // make sure auto logout is unchecked...
                ( (CheckBox) findViewById( R.id.signup_autoLogOut ) ).setChecked( false );

            }
            else {
                // uncheck the check box and do not keep the passcode
                ( (CheckBox) findViewById( R.id.signup_requirePasscode ) ).setChecked( false );
            }
        }
    }


    /*  ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
        BUTTON ACTIONS
        ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    */

    public void signUpPressed( View view ) {
        // Returns early, with the field errors already shown, when verifyInfo fails.
        if ( Constants.DEBUG ) Log.d( TAG, "Pressed 'Sign Up' Button" );

        if ( !verifyInfo() ) return;

        // The email is lowercased with Locale.ROOT so case conversion does not depend on the
        // device language. The password is sent exactly as typed.
        String user = ( (EditText) findViewById( R.id.signup_emailEditText ) ).getText().toString().toLowerCase(Locale.ROOT);
        String password = ( (EditText) findViewById( R.id.signup_passwordEditText ) ).getText().toString();

        if ( Constants.DEBUG ) Log.d( TAG, "Pressed 'Sign Up' Button: " + user );

        // The callbacks report either the created user, or a failure message that is shown in an
        // alert.
        TalmeDor.sharedInstance().signup( user, password, new ResponseObject<TiWiUser>() {
            @Override
            public void success( TiWiUser object ) {
                if ( Constants.DEBUG ) Log.d( TAG, "Success! New User: " + object.getVarName() );

                // sendToAddedBenefitsActivity itself also sets result 1 and finishes, so both
                // steps happen there as well.
                setResult( 1 );

                sendToAddedBenefitsActivity();

                finish();

            }

            @Override
            public void failed( String message ) {

                // An exception raised while showing the dialog is logged in debug builds and
                // otherwise dropped.
                try {

                    showAlertDialog( getString( R.string.account_creation_failure_title), message );
                }
                catch ( Exception e ) {
                    if ( Constants.DEBUG ) Log.d(TAG, "Exception launching failure dialog: " + message);
                }
            }
        }, true );
    }


    /*  ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
        HELPERS
        ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    */

    private boolean verifyInfo() {

        String user = ( (EditText) findViewById( R.id.signup_emailEditText ) ).getText().toString();
        String password = ( (EditText) findViewById( R.id.signup_passwordEditText ) ).getText().toString();
        String confirmPassword = ( (EditText) findViewById( R.id.signup_passwordConfirmEditText ) ).getText().toString();

        if ( user.length() < 7 ) {
            ( (EditText) findViewById( R.id.signup_emailEditText ) ).setError( getString( R.string.activity_signup_invalid_email ) );
        }
        else if ( password.length() < 6 ) {
            ( (EditText) findViewById( R.id.signup_passwordEditText ) ).setError( getString( R.string.activity_signup_password_min ) );
        }
        else if ( !password.equals( confirmPassword ) ) {
            ( (EditText) findViewById( R.id.signup_passwordEditText ) ).setError( getString( R.string.activity_signup_password_mismatch ) );
            ( (EditText) findViewById( R.id.signup_passwordConfirmEditText ) ).setError( getString( R.string.activity_signup_password_mismatch) );
        }
        else {
            ( (EditText) findViewById( R.id.signup_passwordEditText ) ).setError( null );
            ( (EditText) findViewById( R.id.signup_passwordConfirmEditText ) ).setError( null );
        }

        // The returned flag repeats the same three tests: length > 6 matches the < 7 error check,
        // and length > 5 matches the < 6 one.
        return ( user.length() > 6 && password.length() > 5 && password.equals( confirmPassword ) );
    }

    private void setListeners() {

        ( (CheckBox) findViewById( R.id.signup_requirePasscode ) ).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {

                // Every check launches the passcode screen again, so re-checking the box after a
                // cancel asks for a new pin.
                if ( isChecked ) sendToCreatePasscodeActivity();
            }
        } );

        ( (CheckBox) findViewById( R.id.signup_autoLogOut ) ).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {

                // the user can NOT check both fields...
                if ( isChecked ) ( (CheckBox) findViewById( R.id.signup_requirePasscode ) ).setChecked( false );
            }
        } );

        findViewById( R.id.signup_infoButton ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {

                sendToInfoActivity();
            }
        } );

        findViewById( R.id.signup_termsAndConditionsText ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {

                startActivity( new Intent( SignUpActivity.this, TermsActivity.class ) );
            }
        } );
    }


    /*  ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
        NAVIGATION
        ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    */

    private void showAlertDialog( String title, String message ) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment frag = getSupportFragmentManager().findFragmentByTag( "alert" );

        if ( frag != null ) {

            ft.remove( frag );
            ft.commit();
        }

        // Any fragment already tagged "alert" is removed first, so a new failure replaces the old
        // dialog instead of stacking another one.
        GDODialogFragment.newInstance( title, message ).show(getSupportFragmentManager(), "alert" );
    }

    /**
     * Meant to run after a successful sign-up. It stores both preferences under the email as
     * typed, which is not the lowercased form sent to signup. It then passes the email and
     * password to AddedBenefitsActivity and closes this screen with result 1.
     */
    private void sendToAddedBenefitsActivity() {

            /*
                update the user's preferences
             */

        String username = ( (EditText) findViewById( R.id.signup_emailEditText ) ).getText().toString();

        // store the passcode and/or it's state for use in this session
        if ( ( (CheckBox) findViewById( R.id.signup_requirePasscode ) ).isChecked() ) {

            // Both flags are written as true or false every time, so each preference gets a value
            // for this username whichever way the boxes are set.
            UserCredentialUtil.setUserPreferencesUsesPincode( this, username, true );
            UserCredentialUtil.setUserPreferencesPincode( this, username, enteredPasscode );
        }
        else UserCredentialUtil.setUserPreferencesUsesPincode( this, username, false );
        // store the Automatic Log Out state for use in this session
        if ( ( (CheckBox) findViewById( R.id.signup_autoLogOut ) ).isChecked() ) {

            UserCredentialUtil.setUserPreferencesUsesAutoLogout( this, username, true );
        }
        else UserCredentialUtil.setUserPreferencesUsesAutoLogout( this, username, false );



            /*
                launch the intermediary "Added Benefits" screen and close this one...
            */

        Intent intent = new Intent( SignUpActivity.this, AddedBenefitsActivity.class );
        intent.putExtra( USER_EXTRA, ( (EditText) findViewById( R.id.signup_emailEditText ) ).getText().toString() );
        intent.putExtra( PASSWORD_EXTRA, ( (EditText) findViewById( R.id.signup_passwordEditText ) ).getText().toString() );
        startActivity( intent );

        setResult( 1 );
        finish();
    }

    private void sendToCreatePasscodeActivity() {

        // start the "CreatePasscodeActivity" for a result...
        Intent intent = new Intent( SignUpActivity.this, CreatePasscodeActivity.class );
        // Request code 12 routes the result back to the passcode branch of onActivityResult.
        startActivityForResult( intent, 12 );
    }

    private void sendToInfoActivity() {

        Intent intent = new Intent( SignUpActivity.this, InfoActivity.class );
        // The "layout_tag" extra tells the info screen which layout to show, here the sign-up info
        // module.
        intent.putExtra( "layout_tag", R.layout.info_module_signup );
        startActivity( intent );
    }
}
