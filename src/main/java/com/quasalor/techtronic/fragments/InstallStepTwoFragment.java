/*
 * Runs the second screen of the install wizard. On resume it sets the host activity's progress
 * indicator to step 2. The next button replaces the shared container with step three and pushes
 * that change onto the back stack. It also has a helper that requests background location
 * permission when that permission has not been granted.
 */
package com.quasalor.techtronic.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InstallActivity;
import com.talmedor.Constants;

/**
 * @class InstallStepTwoFragment
 * @brief Second Step of AP mode flow.
 */
public class InstallStepTwoFragment extends Fragment {

    private final String TAG = "Install StepTwo";
    /**
     * Kept across view recreations, so returning from step three reuses the inflated view.
     */
    protected View rootView;

    public static InstallStepTwoFragment newInstance() {
        InstallStepTwoFragment fragment = new InstallStepTwoFragment();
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
    public void onResume()
    {
        super.onResume();
        ((InstallActivity)getActivity()).adjustProgressImage(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates only on the first call; the click listener below is attached to the cached view
        // each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_install_step_two, container, false);
        }

        rootView.findViewById(R.id.install_step_two_nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPressed();
            }
        });

        return rootView;
    }

    /**
     * @brief Logic to handle when user clicks next button
     */
    public void nextPressed(){
        if(Constants.DEBUG) Log.d(TAG, "nextPressed");

        // Step three replaces this fragment in R.id.install_fragmentLayout, and addToBackStack
        // lets back return to this screen.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.install_fragmentLayout, InstallStepThreeFragment.newInstance(), "Step Three");
        transaction.addToBackStack("Step Three");
        transaction.commit();
    }

    /**
     * @brief Check for permissions and call {@link #ActivityCompat.requestPermissions} if not granted yet
     */
    private void permissionCheck(){
        // Checks ACCESS_BACKGROUND_LOCATION only; the request uses code 1 and reports its result
        // to the host activity.
        int permission = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            int REQUEST_EXTERNAL_STORAGE = 1;
            String[] PERMISSIONS_STORAGE = {
                    android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            };
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    getActivity(),
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

}
