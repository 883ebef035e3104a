/*
 * Second step of the sensor sync flow, a plain screen: on resume it marks progress step 2, and its
 * button replaces it with step three on the back stack.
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

public class SensorSyncTwoFragment extends Fragment {
    private final String TAG = "SensorSync StepTwo";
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
        ((InstallActivity)getActivity()).adjustSensorProgressImage(2);
    }

    public static SensorSyncTwoFragment newInstance() {
        return new SensorSyncTwoFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated once and reused when the view is recreated after returning from the back stack.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sensor_two, container, false);
        }

        rootView.findViewById(R.id.sensor_step_three_nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button goes straight to step three, with no dialog or server call in
                // between.
                advanceToStepThree();
            }
        });


        return rootView;
    }

    public void advanceToStepThree() {
        if(Constants.DEBUG) Log.d(TAG,"advanceToStepThree");

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Added to the back stack as "Sensor Three", so Back from step three returns here.
        transaction.replace(R.id.install_fragmentLayout, SensorSyncThreeFragment.newInstance(), "Sensor Three");
        transaction.addToBackStack("Sensor Three");
        transaction.commit();
    }

}
