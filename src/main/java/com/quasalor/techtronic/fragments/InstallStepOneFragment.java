/*
 * First install screen, with three buttons. Next replaces this screen with install step two inside
 * the install container and adds that change to the back stack. The info button opens
 * InfoInstallingActivity and passes a layout resource id as an extra. The link button opens a
 * fixed quick-start web address through ACTION_VIEW. On each resume the screen sets the host's
 * install progress indicator to step 1, which requires the host to be an InstallActivity.
 */
package com.quasalor.techtronic.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InfoInstallingActivity;
import com.quasalor.techtronic.activities.InstallActivity;
import com.talmedor.Constants;

public class InstallStepOneFragment extends Fragment {

    private final String TAG = "Install StepOne";
    /**
     * Inflated only once; a later onCreateView, for example after Back from step two, reuses it.
     */
    protected View rootView;

    public InstallStepOneFragment() {
        // Required empty public constructor
    }

    public static InstallStepOneFragment newInstance() {
        InstallStepOneFragment fragment = new InstallStepOneFragment();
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
        // Uses the install indicator, which step five later sets to 5 before the separate hub
        // indicator takes over.
        activity.adjustProgressImage(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_install_step_one, container, false);
        }

        View nextButton = rootView.findViewById(R.id.install_step_one_nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPressed();
            }
        });

        // The info and link buttons start other activities and leave the fragment back stack
        // unchanged.
        View infoButton = rootView.findViewById(R.id.install_step_one_infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToInfoActivity();
            }
        });

        View webButton = rootView.findViewById(R.id.install_step_one_quickStartLink);
        webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToWeb("https://www.gdo-vendor.example/gdo/app/quick-start-guide");
            }
        });

        return rootView;
    }

    public void nextPressed() {
        if(Constants.DEBUG) Log.d(TAG, "nextPressed");

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment stepTwo = InstallStepTwoFragment.newInstance();
        fragmentTransaction.replace(R.id.install_fragmentLayout, stepTwo, "Step Two");
        // The back-stack name matches the tag "Step Two", so Back from step two comes back here.
        fragmentTransaction.addToBackStack("Step Two");
        fragmentTransaction.commit();
    }

    private void sendToInfoActivity() {
        Intent infoIntent = new Intent(getActivity(), InfoInstallingActivity.class);
        // The extra holds an int resource id under the key "layout_tag", not an inflated view.
        infoIntent.putExtra("layout_tag", R.layout.info_module_installing_gdo);
        startActivity(infoIntent);
    }

    private void sendToWeb(String address) {
        // The system picks the app that handles the parsed address; if no app can view it,
        // startActivity throws ActivityNotFoundException.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        startActivity(browserIntent);
    }
}
