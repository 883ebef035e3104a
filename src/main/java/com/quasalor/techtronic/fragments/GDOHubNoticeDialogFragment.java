/*
 * Non-cancellable notice dialog with a fixed layout and one button that dismisses it; it takes no
 * arguments.
 */
package com.quasalor.techtronic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.quasalor.techtronic.R;

public class GDOHubNoticeDialogFragment extends DialogFragment {
    View rootView;

    /**
     * Create a new instance of GDOHubNoticeDialogFragment with empty arguments.
     */
    public static GDOHubNoticeDialogFragment newInstance() {
        GDOHubNoticeDialogFragment dialogFragment = new GDOHubNoticeDialogFragment();
        Bundle args = new Bundle();
        // The Bundle stays empty; nothing in this class reads arguments.
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_hub_notice, container);
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        rootView.findViewById(R.id.dialogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        // Back and outside touches are ignored, so within this class only the button closes it.
        setCancelable(false);
        return rootView;
    }
}
