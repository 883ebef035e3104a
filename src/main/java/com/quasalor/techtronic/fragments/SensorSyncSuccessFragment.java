/*
 * Last screen of the sensor sync flow: it marks progress step 6, and its Done button finishes the
 * host activity, closing the install flow together with the steps on its back stack.
 */
package com.quasalor.techtronic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InstallActivity;

public class SensorSyncSuccessFragment extends Fragment {
    private final String TAG = "SensorSync Success";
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
        ((InstallActivity)getActivity()).adjustSensorProgressImage(6);
    }

    public static SensorSyncSuccessFragment newInstance() {
        return new SensorSyncSuccessFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated once and kept, so a recreated view reuses it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sensor_success, container, false);
        }

        rootView.findViewById(R.id.sensor_success_doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPressed();
            }
        });

        return rootView;
    }

    public void nextPressed() {
        // Ends the activity instead of popping the back stack, so the earlier steps are not shown
        // again.
        getActivity().finish();
    }
}
