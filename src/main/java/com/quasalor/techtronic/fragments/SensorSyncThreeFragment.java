/*
 * Third step of the sensor sync flow. Next shows a loading dialog with the step-three message, and
 * 15 s later the dialog is dismissed and this step is replaced with step four on the back stack.
 * The delayed step lives in pendingAdvance on loadingHandler, which it shares with onPause, which
 * removes it, and onResume, which posts it again. The runnable clears pendingAdvance when it runs,
 * so a finished wait is not repeated.
 */
package com.quasalor.techtronic.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InstallActivity;
import com.talmedor.Constants;

public class SensorSyncThreeFragment extends Fragment {
    private final String TAG = "SensorSync StepThree";
    protected View rootView;
    /**
     * The step to step four while the loading dialog is up; onPause removes it from
     * loadingHandler and onResume posts it again.
     */
    private Runnable pendingAdvance;
    private Handler loadingHandler;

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
        ((InstallActivity)getActivity()).adjustSensorProgressImage(3);
        // Non-null only between Next and the advance, and loadingHandler is already set by then
        // because launchLoadingDialog assigns both.
        if (pendingAdvance != null) {
            loadingHandler.postDelayed(pendingAdvance, 15000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pendingAdvance != null) {
            loadingHandler.removeCallbacks(pendingAdvance);
        }
    }

    public static SensorSyncThreeFragment newInstance() {
        return new SensorSyncThreeFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sensor_three, container, false);
        }

        rootView.findViewById(R.id.sensor_step_two_nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPressed();
            }
        });


        return rootView;
    }

    private void launchLoadingDialog() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Any dialog already tagged "alert" is removed in its own transaction before the loading
        // dialog takes that tag.
        Fragment prev = getFragmentManager().findFragmentByTag("alert");
        if (prev != null) {
            transaction.remove(prev);
            transaction.commit();
        }

        final GDOLoadingDialogFragment dialog = GDOLoadingDialogFragment.newInstance(getString(R.string.sensor_three_loading));
        dialog.show(getFragmentManager(), "alert");

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog stays up for 15000 ms (15 s). Leaving this step meanwhile removes
                // the callback, and coming back waits the 15 s again.
                loadingHandler = new Handler();
                loadingHandler.postDelayed(pendingAdvance = new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first so a later onResume does not post it again.
                        pendingAdvance = null;
                        dialog.dismiss();
                        advanceToStepFour();
                    }
                }, 15000);
            }
        });
    }

    public void nextPressed() {
        launchLoadingDialog();
    }

    public void advanceToStepFour() {
        if(Constants.DEBUG) Log.d(TAG,"nextPressed");

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Added to the back stack as "Sensor Four", so Back from step four returns here.
        transaction.replace(R.id.install_fragmentLayout, SensorSyncFourFragment.newInstance(), "Sensor Four");
        transaction.addToBackStack("Sensor Four");
        transaction.commit();
    }

}
