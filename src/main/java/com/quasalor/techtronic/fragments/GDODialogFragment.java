/*
 * Single-button alert dialog that shows a title and a message from its arguments. An optional
 * click listener, set through setOnDismissListener before the view is created, replaces the
 * button's default of dismissing the dialog; step three uses this to finish its activity. Back and
 * outside touches do not cancel it.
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

public class GDODialogFragment extends DialogFragment {

    public static final String TITLE_STRING = "title_string";
    public static final String MESSAGE_STRING = "message_string";

    View rootView;
    View.OnClickListener onClickListener;

    /**
     * Create a new instance of GDODialogFragment, providing "title" and "message" as arguments.
     */
    public static GDODialogFragment newInstance(String dialogTitle, String dialogMessage) {
        GDODialogFragment dialogFragment = new GDODialogFragment();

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
        rootView = inflater.inflate(R.layout.dialog, container);
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        TextView titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
        TextView messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);
        // Title and message live in the arguments, which the fragment framework restores on
        // recreation; the listener field is not restored that way.
        titleTextView.setText(getArguments().getString(TITLE_STRING));
        messageTextView.setText(getArguments().getString(MESSAGE_STRING));

        // A given listener replaces dismissal, so it must close the dialog or its activity itself.
        if(onClickListener != null)
            rootView.findViewById(R.id.dialogButton).setOnClickListener(onClickListener);
        else
            rootView.findViewById(R.id.dialogButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dismiss();
                }
        });

        setCancelable(false);
        return rootView;
    }

    /**
     * Sets the button's click handler rather than a dismiss callback; it takes effect only if
     * called before the view is created.
     */
    public void setOnDismissListener(View.OnClickListener mClickListener){
        onClickListener = mClickListener;
    }
}
