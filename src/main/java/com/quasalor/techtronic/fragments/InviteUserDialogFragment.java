package com.quasalor.techtronic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.quasalor.techtronic.R;

/**
 * @class InviteUserDialogFragment
 * @brief Custom Alert Dialog Fragment for inviting user to account/registry
 */
public class InviteUserDialogFragment extends DialogFragment {

    View rootView;
    View.OnClickListener onConfirmationClickListener, onCancelClickListener;
    EditText editText;

    public static InviteUserDialogFragment newInstance() {
        InviteUserDialogFragment fragment = new InviteUserDialogFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dialog_invite_user, container);
        // Must run before the dialog's content is set, which is why it happens here rather than
        // later.
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        editText = (EditText) rootView.findViewById(R.id.inviteEditText);

        rootView.findViewById(R.id.dialogYesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfirmationClick();
            }
        });

        // The cancel listener is read only here, so setOnCancelListener must be called before the
        // dialog is shown. Without it, No just dismisses.
        if(onCancelClickListener != null){
            rootView.findViewById(R.id.dialogNoButton).setOnClickListener(onCancelClickListener);
        }
        else{
            rootView.findViewById(R.id.dialogNoButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        // Back presses and outside touches don't close the dialog; only the buttons can.
        setCancelable(false);

        return rootView;
    }

    /**
     * @brief Sets a custom action that is executed when cancel is clicked.
     * @param listener custom action to be performed when cancel is clicked
     */
    public void setOnCancelListener(View.OnClickListener listener){
        onCancelClickListener = listener;
    }

    /**
     * @brief Sets a custom action that is executed when confirmation is clicked.
     * @param listener custom action to be performed when confirmation is clicked
     */
    public void setOnConfirmationListener(View.OnClickListener listener){
        onConfirmationClickListener = listener;
    }

    /**
     * @brief Return the email entered in the edit text field
     * @return String of email entered
     */
    public String getEmailValue(){
        // Valid only after onCreateView; editText is null before that.
        return editText.getText().toString();
    }

    /**
     * @brief Handles the {@link #onConfirmationClickListener} action
     */
    private void onConfirmationClick(){
        String email = editText.getText().toString();

        // An invalid email leaves the dialog open with an error on the field.
        if(!verifyInfo(email)){
            return;
        }

        // After the first valid click, the custom listener replaces the internal one, so later Yes
        // clicks go straight to it without validation. With no listener set, a valid email does
        // nothing.
        if(onConfirmationClickListener != null){
            rootView.findViewById(R.id.dialogYesButton).setOnClickListener(onConfirmationClickListener);
            rootView.findViewById(R.id.dialogYesButton).callOnClick();
        }
    }

    /**
     * @brief Verifies input email is a valid email. Contains @b/@, @b/., and is at least 7 characters total.
     *        Updates textview with error message is email is not valid
     * @param email supplied email
     * @return boolean on if the email is valid
     */
    private boolean verifyInfo(String email){
        boolean isValid = false;

        if(email.length() < 7 || !email.contains("@") || !email.contains(".")){
            editText.setError(getString(R.string.activity_signup_invalid_email));
        }
        else{
            isValid = true;
        }

        return isValid;
    }

}
