/*
 * Non-cancellable warning dialog whose text depends on one boolean argument. For a lockout it
 * shows two lockout message lines and hides the third. Otherwise it fills all three lines with the
 * warning text. Its only button dismisses it.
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

public class GDODialogWarningFragment extends DialogFragment {

    public static final String LOCKOUT = "lockout";

    /**
     * Create a new instance of GDODialogWarningFragment, providing the lockout flag as an argument.
     */
    public static GDODialogWarningFragment newInstance(boolean isLockout) {
        GDODialogWarningFragment dialogFragment = new GDODialogWarningFragment();

        // Supply parameters as an arguments.
        Bundle args = new Bundle();
        // The flag is kept in the arguments so it can be read again whenever the view is rebuilt.
        args.putBoolean(LOCKOUT, isLockout);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.dialog_warning, container);
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // getBoolean returns false when the key is missing, so a fragment built without
        // newInstance shows the warning text.
        boolean isLockout = getArguments().getBoolean(LOCKOUT);

        TextView titleTextView1 = (TextView) rootView.findViewById(R.id.messageTextView1);
        TextView titleTextView2 = (TextView) rootView.findViewById(R.id.messageTextView2);
        TextView titleTextView3 = (TextView) rootView.findViewById(R.id.messageTextView3);
        if(isLockout){
            titleTextView1.setText(getString(R.string.activity_home_error_lockout_message1));
            titleTextView2.setText(getString(R.string.activity_home_error_lockout_message2));
            // GONE removes the third line from the layout instead of leaving a blank gap.
            titleTextView3.setVisibility(View.GONE);
        }else{
            titleTextView1.setText(getString(R.string.activity_home_error_warning_message1));
            titleTextView2.setText(getString(R.string.activity_home_error_warning_message2));
            titleTextView3.setText(getString(R.string.activity_home_error_warning_message3));
            // Set explicitly so the warning case does not depend on the layout's default
            // visibility.
            titleTextView3.setVisibility(View.VISIBLE);
        }

        ((Button)rootView.findViewById(R.id.dialogButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dismiss();
                }
        });

        // Back and outside touches are ignored; the button's dismiss closes it.
        setCancelable(false);
        return rootView;
    }
}
