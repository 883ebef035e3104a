/*
 * First page of the camera sync flow. When it resumes, it asks the host activity to show progress
 * stage 1. Its yes button moves to step two, its no button shows an explanatory alert, and its
 * info button opens the camera setup information screen.
 */
package com.quasalor.techtronic.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.CameraSyncActivity;
import com.quasalor.techtronic.activities.InfoCameraSyncActivity;
import com.talmedor.Constants;

/**
 * A class responsible for maintaining the first camera sync dialog.  The user has an opprtunity to
 * either progress through the device discovery step, or to launch an information window which
 * displays information about how to set up the camera.
 */
public class CameraSyncStepOneFragment extends Fragment {

    private final String TAG = "Sync StepOne";
    
    protected View rootView;

    public static CameraSyncStepOneFragment newInstance() {
        CameraSyncStepOneFragment fragment = new CameraSyncStepOneFragment();

        return fragment;
    }

    public CameraSyncStepOneFragment() {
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
        
        // The cast requires a CameraSyncActivity host; any other activity throws
        // ClassCastException.
        CameraSyncActivity activity = (CameraSyncActivity) getActivity();
        activity.adjustProgressImage(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated once per fragment instance and reused; the button listeners are set
        // again on each call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_camera_sync_one, container, false);
        }


        View nextButton = rootView.findViewById(R.id.sync_step_one_yesButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPressed();
            }
        });

        View noButton = rootView.findViewById(R.id.sync_step_one_noButton);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getString throws once the fragment is detached, so a tap arriving after the page
                // closes is caught and only logged in debug builds.
                try {
                    String title = getString(R.string.sync_step_one_alert_title);
                    String message = getString(R.string.sync_step_one_alert_message);

                    showAlertDialog(title, message);
                }
                catch (Exception e) {
                    if (Constants.DEBUG) {
                        Log.d(TAG, "Fragment closed before dialog could launch.");
                    }
                }
            }
        });

        View infoButton = rootView.findViewById(R.id.sync_infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToCameraInfoActivity();
            }
        });

        return rootView;
    }

    private void showAlertDialog(String title, String message) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // An alert already shown under the same tag is removed first, so repeated taps leave only
        // one alert on screen.
        Fragment previousFragment = getFragmentManager().findFragmentByTag("alert");

        if (previousFragment != null) {
            transaction.remove(previousFragment);
            transaction.commit();
        }

        GDODialogFragment newFragment = GDODialogFragment.newInstance(title, message);

        newFragment.show(getFragmentManager(), "alert");
    }

    public void nextPressed() {

        if (Constants.DEBUG) {
            Log.d(TAG, "nextPressed");
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        CameraSyncStepTwoFragment newFragment = CameraSyncStepTwoFragment.newInstance();

        // Step two replaces this page in the shared container and is added to the back stack, so
        // Back returns here.
        transaction.replace(R.id.sync_fragmentLayout, newFragment, "Step Two");
        transaction.addToBackStack("Step Two");

        transaction.commit();
    }

    private void sendToCameraInfoActivity() {
        Intent infoIntent = new Intent(getActivity(), InfoCameraSyncActivity.class);
        // The extra tells the information activity which layout to show, here the camera sync help
        // page.
        infoIntent.putExtra("layout_tag", R.layout.info_camera_sync);
        startActivity(infoIntent);
    }

}
