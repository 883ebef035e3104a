/*
 * Third hub-sync screen. On resume it sets the host's hub progress indicator to step 3, and its
 * Next button replaces it with HubSyncStepFourFragment in the install container. That change is
 * pushed onto the back stack, so Back returns here. The cast in onResume requires an
 * InstallActivity host.
 */
package com.quasalor.techtronic.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InstallActivity;
import com.talmedor.Constants;

public class HubSyncThreeFragment extends Fragment {

    private final String TAG = "Hub StepThree";
    /**
     * Kept after the first inflate, so each later onCreateView returns the same view tree.
     */
    protected View rootView;

    public static HubSyncThreeFragment newInstance() {
        HubSyncThreeFragment fragment = new HubSyncThreeFragment();
        return fragment;
    }

    public HubSyncThreeFragment() {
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

        InstallActivity activity = (InstallActivity) getActivity();
        // Called on every resume, including a return from step four through Back, so the indicator
        // goes back to 3.
        activity.adjustHubProgressImage(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_hub_sync_three, container, false);
        }

        // The button is wired again each time the view is handed out, whether it is new or reused.
        View nextButton = rootView.findViewById(R.id.hub_three_nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPressed();
            }
        });

        return rootView;
    }

    public void nextPressed() {
        if(Constants.DEBUG) Log.d(TAG, "nextPressed");

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment stepFour = HubSyncStepFourFragment.newInstance();
        // Step four starts its Wi-Fi scan as soon as its own view is created after this replace
        // commits.
        fragmentTransaction.replace(R.id.install_fragmentLayout, stepFour, "Hub Four");
        fragmentTransaction.addToBackStack("Hub Four");
        fragmentTransaction.commit();
    }
}
