/*
 * Fourth hub-sync screen: it starts a Wi-Fi scan when its view is built and, while resumed, shows
 * the name of any scanned network whose SSID starts with the fixed relay prefix. The scan receiver
 * is registered in onResume and unregistered in onPause, so scan results are handled only while
 * the screen is in front. The Next button does not use the scan list at all. It checks the SSID
 * the phone is connected to right now and moves on to step five only when that name carries the
 * same prefix; otherwise it shows an alert. If reading scan results throws SecurityException, the
 * receiver asks for coarse location permission instead.
 */
package com.quasalor.techtronic.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InstallActivity;
import com.talmedor.Constants;

import java.util.List;

public class HubSyncStepFourFragment extends Fragment {

    private final String TAG = "Hub StepFour";
    /**
     * Kept across onCreateView calls, so returning here from the back stack reuses the inflated
     * layout instead of inflating it again.
     */
    protected View rootView;

    /**
     * Set in initialize(), which runs in onCreateView and so before onResume registers the
     * receiver that reads scan results through this field.
     */
    WifiManager wifiManager;

    public static HubSyncStepFourFragment newInstance() {
        HubSyncStepFourFragment fragment = new HubSyncStepFourFragment();
        return fragment;
    }

    public HubSyncStepFourFragment() {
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
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so each pause removes the receiver that the
        // matching resume added.
        getActivity().unregisterReceiver(wifiReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        InstallActivity activity = (InstallActivity) getActivity();
        // Marks step 4 in the host's hub progress indicator; the cast requires the host activity
        // to be an InstallActivity.
        activity.adjustHubProgressImage(4);

        // Filters to scan-results broadcasts only; the startScan call in initialize is what
        // normally produces one.
        getActivity().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_hub_sync_four, container, false);
        }

        // The listener is attached again on every onCreateView, because the view may be the reused
        // one from an earlier pass.
        View nextButton = rootView.findViewById(R.id.hub_step_four_nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPressed();
            }
        });

        // Runs on every view creation, so coming back to this screen through the back stack starts
        // a fresh scan.
        initialize();

        return rootView;
    }

    public void nextPressed() {
        // Seeing the relay network in the scan list is not enough; the phone must already be
        // joined to it.
        if(!isConnectedToHub()){
            if(Constants.DEBUG) Log.d(TAG, "Not connected to GDO");
            showAlertDialog(getString(R.string.hub_four_not_connected_title),
                    getString(R.string.hub_four_not_connected_message));
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment stepFive = HubSyncStepFiveFragment.newInstance();
        fragmentTransaction.replace(R.id.install_fragmentLayout, stepFive, "Hub Five");
        // The back-stack name matches the tag, so Back from step five returns to this screen.
        fragmentTransaction.addToBackStack("Hub Five");
        fragmentTransaction.commit();
    }

    private void initialize() {
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Results are delivered asynchronously through the SCAN_RESULTS_AVAILABLE_ACTION broadcast
        // handled by wifiReceiver; the boolean returned here is ignored.
        wifiManager.startScan();
    }

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<ScanResult> mScanResults;
            try{
                mScanResults = wifiManager.getScanResults();
            }catch (SecurityException e){
                // With permission missing the loop is skipped for this broadcast; the text view
                // keeps whatever it showed before.
                permissionCheck();
                return;
            }
            // Every match overwrites the same text view, so with two relay networks in range the
            // one listed last is the one displayed.
            for (ScanResult scanResult : mScanResults) {
                // Null or empty SSIDs are skipped before the prefix test.
                if(scanResult.SSID != null && !scanResult.SSID.isEmpty()) {
                    if(scanResult.SSID.startsWith("RYOBI RELAY")) {
                        if(Constants.DEBUG) Log.d(TAG, "Found GDO!");
                        final TextView networkNameTextView = (TextView) rootView.findViewById(R.id.hub_four_network_name);
                        networkNameTextView.setText(scanResult.SSID);
                    }
                }
            }
        }
    };

    private void showAlertDialog(String title, String message) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Any dialog already tagged "alert" is removed in its own transaction before the new one
        // is shown under that tag, so only one alert is up at a time.
        Fragment prev = fragmentManager.findFragmentByTag("alert");
        if(prev != null) {
            fragmentTransaction.remove(prev);
            fragmentTransaction.commit();
        }

        GDODialogFragment fragment = GDODialogFragment.newInstance(title, message);
        fragment.show(getFragmentManager(), "alert");
    }

    private boolean isConnectedToHub() {
        // Looks up a WifiManager on each call rather than using the field filled in by
        // initialize().
        WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // No connection info, or no SSID, counts as not connected.
        if(wifiInfo == null) {
            return false;
        }

        String networkName = wifiInfo.getSSID();
        if(networkName == null) {
            return false;
        }

        // The SSID may be reported wrapped in quotes
        networkName = networkName.replace("\"", "");

        // For example, a reported name of "\"X\"" becomes X, so a name that starts with the prefix
        // passes even though the raw string began with a quote.
        return networkName.startsWith("RYOBI RELAY");
    }

    private void permissionCheck() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_COARSE_LOCATION);
        // Permission is requested only when it is not already granted; request code 1 is passed to
        // the activity.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},1);
        }
    }
}
