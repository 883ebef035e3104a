/*
 * First step of the sensor sync flow: each time it resumes it marks progress step 1 and shows the
 * hub notice dialog, and Next replaces it with step two on the back stack.
 */
package com.quasalor.techtronic.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InstallActivity;
import com.talmedor.Constants;

public class SensorSyncOneFragment extends Fragment {
    private final String TAG = "SensorSync StepOne";
    protected View rootView;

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
        ((InstallActivity)getActivity()).adjustSensorProgressImage(1);
        // Runs on every resume, so coming back from step two shows the notice again.
        showNoticeDialog();
    }

    public static SensorSyncOneFragment newInstance() {
        return new SensorSyncOneFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated once and reused when the fragment's view is recreated from the back stack.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sensor_one, container, false);
        }

        rootView.findViewById(R.id.sensor_step_one_nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPressed();
            }
        });


        return rootView;
    }

    public void nextPressed() {
        if(Constants.DEBUG) Log.d(TAG,"nextPressed");

        // Added to the back stack under "Sensor Two", so Back from step two returns here.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.install_fragmentLayout, SensorSyncTwoFragment.newInstance(), "Sensor Two");
        transaction.addToBackStack("Sensor Two");
        transaction.commit();
    }

    private void showNoticeDialog() {
        // An existing "alert" dialog is removed in its own transaction first, then the notice is
        // shown under that tag so the new one takes its place.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert");
        if (prev != null) {
            transaction.remove(prev);
            transaction.commit();
        }
        GDOHubNoticeDialogFragment.newInstance().show(getFragmentManager(), "alert");
    }
}
