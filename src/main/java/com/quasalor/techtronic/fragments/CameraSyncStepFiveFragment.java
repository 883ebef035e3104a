/*
 * Final page of the camera sync flow. When it resumes, it asks the host activity to show progress
 * stage 5. Its only button closes the host activity, which ends the flow.
 */
package com.quasalor.techtronic.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.CameraSyncActivity;
import com.talmedor.Constants;

/**
 * Class responsible for final stage of IP camera commissioning.
 * The user should now have a video stream for their camera.
 */
public class CameraSyncStepFiveFragment extends Fragment {

    private final String TAG = "Sync StepFive";

    protected View rootView;

    public static CameraSyncStepFiveFragment newInstance() {
        CameraSyncStepFiveFragment fragment = new CameraSyncStepFiveFragment();

        return fragment;
    }

    public CameraSyncStepFiveFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast assumes the host is CameraSyncActivity; any other host throws
        // ClassCastException here.
        CameraSyncActivity activity = (CameraSyncActivity) getActivity();
        activity.adjustProgressImage(5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in rootView and reused if the view is created again, so the
        // layout is inflated once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_camera_sync_five, container, false);
        }


        View nextButton = rootView.findViewById(R.id.sync_five_nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPressed();
            }
        });

        return rootView;
    }

    public void nextPressed() {

        if (Constants.DEBUG) {
            Log.d(TAG, "nextPressed");
        }

        // Finishing the activity closes every sync step at once instead of popping only this page
        // off the back stack.
        getActivity().finish();
    }

}
