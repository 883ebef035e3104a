/*
 * First hub-sync screen. On resume it sets the host activity's hub progress indicator to step 1.
 * Its Next button replaces it with hub step two in the install container and records the change on
 * the back stack. The host must be an InstallActivity, because onResume casts to it.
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

public class HubSyncStepOneFragment extends Fragment {

    private final String TAG = "HubSync StepOne";
    /**
     * Inflated once and reused when the view is recreated after a back-stack return.
     */
    protected View rootView;

    public HubSyncStepOneFragment() {
    }

    public static HubSyncStepOneFragment newInstance() {
        HubSyncStepOneFragment fragment = new HubSyncStepOneFragment();
        return fragment;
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
        // Step numbers 1 to 4 match the four hub-sync screens.
        activity.adjustHubProgressImage(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_hub_sync_one, container, false);
        }

        // The listener is reattached on each onCreateView, because the layout may be the reused
        // one.
        View nextButton = rootView.findViewById(R.id.hub_step_one_nextButton);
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

        Fragment stepTwo = HubSyncStepTwoFragment.newInstance();
        fragmentTransaction.replace(R.id.install_fragmentLayout, stepTwo, "Hub Two");
        // The back-stack name matches the fragment tag "Hub Two", and pressing Back from step two
        // pops back to this screen.
        fragmentTransaction.addToBackStack("Hub Two");
        fragmentTransaction.commit();
    }
}
