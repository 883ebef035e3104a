/*
 * Loading dialog that shows one message from its arguments and has no button. Back and outside
 * touches do not cancel it, and nothing in this class dismisses it, so the code that shows it must
 * dismiss it when the work ends.
 */
package com.quasalor.techtronic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quasalor.techtronic.R;

public class GDOLoadingDialogFragment extends DialogFragment {

    public static final String MESSAGE_STRING = "message_string";
    View rootView;

    public static GDOLoadingDialogFragment newInstance(String dialogMessage) {
        GDOLoadingDialogFragment dialogFragment = new GDOLoadingDialogFragment();

        // Supply parameters as an arguments.
        Bundle args = new Bundle();
        args.putString(MESSAGE_STRING, dialogMessage);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_loading, container);
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        TextView messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);
        // Read from the arguments, so the same message comes back if the fragment is recreated.
        messageTextView.setText(getArguments().getString(MESSAGE_STRING));

        setCancelable(false);
        return rootView;
    }
}
