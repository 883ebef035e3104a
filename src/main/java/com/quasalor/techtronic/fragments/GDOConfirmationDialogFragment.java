/*
 * Two-button dialog that shows a title and a message taken from its arguments, with optional
 * listeners and labels for the yes and no buttons. The caller creates it with newInstance, then
 * sets listeners and button strings on the instance before it is shown, because onCreateView reads
 * those fields when it builds the view. A button with no listener just dismisses the dialog. Back
 * and outside touches do not cancel it.
 */
package com.quasalor.techtronic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quasalor.techtronic.R;

public class GDOConfirmationDialogFragment extends DialogFragment {

        public static final String TITLE_STRING = "title_string";
        public static final String MESSAGE_STRING = "message_string";

        View rootView;
        /**
         * Kept as plain fields, not in the arguments Bundle, so they exist only on the instance
         * they were set on.
         */
        View.OnClickListener onCancelClickListener;
        View.OnClickListener onConfirmationClickListener;
        String yesButtonText, noButtonText;

        /**
         * Create a new instance of GDOConfirmationDialogFragment, providing "title" and "message" as arguments.
         */
        public static GDOConfirmationDialogFragment newInstance(String dialogTitle, String dialogMessage) {
            GDOConfirmationDialogFragment dialogFragment = new GDOConfirmationDialogFragment();

            // Supply parameters as an arguments.
            Bundle args = new Bundle();
            args.putString(TITLE_STRING, dialogTitle);
            args.putString(MESSAGE_STRING, dialogMessage);
            dialogFragment.setArguments(args);

            return dialogFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.dialog_confirmation, container);
            // Drops the dialog's title bar so only the layout's own title view shows.
            this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            TextView titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
            TextView messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);
            titleTextView.setText(getArguments().getString(TITLE_STRING));
            messageTextView.setText(getArguments().getString(MESSAGE_STRING));

            // A supplied listener replaces dismissal entirely, so it has to dismiss the dialog
            // itself if it should close.
            if(onConfirmationClickListener != null)
                rootView.findViewById(R.id.dialogYesButton).setOnClickListener(onConfirmationClickListener);
            else
                rootView.findViewById(R.id.dialogYesButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dismiss();
                    }
                });

            if(onCancelClickListener != null)
                rootView.findViewById(R.id.dialogNoButton).setOnClickListener(onCancelClickListener);
            else
                rootView.findViewById(R.id.dialogNoButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dismiss();
                    }
                });
            // Both labels change only when the yes text is non-empty. For example,
            // setButtonStrings("Delete", "Keep") relabels both buttons, while an empty yes text
            // leaves the layout's labels whatever the no text is.
            if(yesButtonText != null && !yesButtonText.equals("")){
                ((Button)rootView.findViewById(R.id.dialogYesButton)).setText(yesButtonText);
                ((Button)rootView.findViewById(R.id.dialogNoButton)).setText(noButtonText);
            }

            // Back and outside touches no longer close it, so closing depends on the button
            // handlers.
            setCancelable(false);
            return rootView;
        }

        public void setButtonStrings(String yesText, String noText){
            yesButtonText = yesText;
            noButtonText = noText;
        }

        public void setOnCancelListener(View.OnClickListener onClickListener){
            onCancelClickListener = onClickListener;
        }

        public void setOnConfirmationListener(View.OnClickListener onClickListener){
            onConfirmationClickListener = onClickListener;
        }
    }
