/*
 * Runs the third screen of the install wizard. When its view is created it starts a Wi-Fi scan,
 * and while it is resumed a broadcast receiver reads the scan results and writes any SSID starting
 * with "RYOBI GDO" into a label. The next button checks the phone's current Wi-Fi connection. If
 * the phone is connected to such a network, the host container is replaced with step four;
 * otherwise an alert dialog appears. The wifiManager field is set in onCreateView, which runs
 * before onResume registers the receiver, so the receiver can read it. A SecurityException while
 * reading scan results leads to a coarse-location permission request.
 */
package com.quasalor.techtronic.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InstallActivity;
import com.talmedor.Constants;

import java.util.List;

/**
 * @class InstallStepThreeFragment
 * @brief Third Step of AP mode flow.
 */
public class InstallStepThreeFragment extends Fragment {

    /**
     * Tag for the debug logs, which are written only when Constants.DEBUG is set.
     */
    private final String TAG = "Install StepThree";

    /**
     * Kept across view recreations, so coming back from the back stack reuses the same view,
     * including any network name already shown in the label.
     */
    protected View rootView;

    /**
     * Set by initialize and read by wifiReceiver when scan results arrive.
     */
    WifiManager wifiManager;

    public static InstallStepThreeFragment newInstance() {
        InstallStepThreeFragment fragment = new InstallStepThreeFragment();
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
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so scan results are handled only while this
        // screen is in the foreground.
        getActivity().unregisterReceiver(wifiReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((InstallActivity)getActivity()).adjustProgressImage(3);
        // The receiver hears only scan-completed broadcasts, which result from the startScan call
        // in initialize.
        getActivity().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates only on the first call; later calls return the cached view with its current
        // contents.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_install_step_three, container, false);
        }

        // The listener is set again on each view creation, so the cached view always calls back
        // into this instance.
        rootView.findViewById(R.id.install_step_three_nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPressed();
            }
        });

        // A new scan starts on every view creation, including a return from step four via back.
        initialize();

        return rootView;
    }

    /**
     * @method nextPressed
     * @brief Logic to handle when user clicks next button
     */
    public void nextPressed(){
        // isConnectedToGDO may already have shown a toast giving the reason before this dialog
        // appears.
        if(!isConnectedToGDO()){
            if(Constants.DEBUG) Log.d(TAG, "Not connected to GDO");
            showAlertDialog(getString(R.string.activity_install_step_three_not_connected_title), getString(R.string.activity_install_step_three_not_connected_message));
        }
        else{
            // Step four replaces this fragment in the shared container and goes on the back stack,
            // so back returns here and onCreateView runs again.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.install_fragmentLayout, InstallStepFourFragment.newInstance(), "Step Four");
            transaction.addToBackStack("Step Four");
            transaction.commit();
        }
    }

    /**
     * @method initialize
     * @brief Starts Wifi scanning
     */
    private void initialize(){
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The scan is asynchronous; results arrive through wifiReceiver once the system broadcasts
        // SCAN_RESULTS_AVAILABLE_ACTION.
        wifiManager.startScan();
    }


    /**
     * @brief Creates an alert dialog with the given @b title and @b message
     * @param title Title of the dialog
     * @param message Message (body) of the dialog
     */
    private void showAlertDialog(String title, String message){
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Removes any fragment already tagged "alert" before the new dialog is shown under the
        // same tag; that removal is committed in its own transaction.
        Fragment prev = getFragmentManager().findFragmentByTag("alert");
        if (prev != null) {
            fragmentTransaction.remove(prev);
            fragmentTransaction.commit();
        }

        GDODialogFragment dialogFragment = GDODialogFragment.newInstance(title, message);
        dialogFragment.show(getFragmentManager(), "alert");
    }


    /**
     * @brief Checks if phone is connected to a device with the name RYOBI GDO
     * @return Boolean on if phone is connected to RYOBI GDO
     */
    private boolean isConnectedToGDO(){
        try {
            WifiManager wifimanager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifimanager.isWifiEnabled()) {
                WifiInfo wifiInfo = wifimanager.getConnectionInfo();
                Log.e("WIFI INFO", "INFO: " + wifiInfo);

                if (wifiInfo != null) {
                    // Maps the supplicant state to a DetailedState. Both CONNECTED and
                    // OBTAINING_IPADDR count as connected, so a network that has not yet given out
                    // an address still passes.
                    NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());

                    Log.e("WIFI STATE", "WIFI STATE: " + state);
                    if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        String ssid = wifiInfo.getSSID();
                        // The platform reports this placeholder when it will not reveal the SSID.
                        // Blanking it makes the prefix test below return false.
                        if (ssid.equalsIgnoreCase("<unknown ssid>"))
                        {
                            Toast.makeText(getActivity().getApplicationContext(), "WIFI SSID is UNKNOWN",  Toast.LENGTH_SHORT).show();
                            ssid = "";
                        }


                        // getSSID wraps UTF-8 names in double quotes, so a value like "\"MyNet\""
                        // becomes MyNet before the prefix test.
                        ssid = ssid.replace("\"", "");
                        // The prefix match is case-sensitive, unlike the placeholder check above.
                        return  ssid.startsWith("RYOBI GDO");
                    }
                    else{
                        Toast.makeText(getActivity().getApplicationContext(), "WIFI Not Connected",  Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                else
                {
                    Toast.makeText(getActivity().getApplicationContext(), "No WIFI Information",  Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "WIFI Not Enabled", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        catch(Exception e)
        {
            // Any exception shows its message as a toast, then falls through to return false.
            Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return false;
    }


    /**
     * @brief Check for permissions and call {@link #ActivityCompat.requestPermissions} if not granted yet
     */
    private void permissionCheck(){
        // Reading scan results needs location permission; this is called only from the receiver's
        // SecurityException handler.
        int permission = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The request code is 1, and the result is delivered to the host activity because that
            // activity is passed to requestPermissions.
            int REQUEST_EXTERNAL_STORAGE = 1;
            String[] PERMISSIONS_STORAGE = {
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
            };
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    getActivity(),
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Handles scan broadcasts while registered between onResume and onPause.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            List<ScanResult> result;
            try {
                // getScanResults throws SecurityException when location permission is missing; the
                // catch below turns that into a permission request.
                result = wifiManager.getScanResults();
                for (ScanResult res : result)
                {

                    if (Constants.DEBUG) Log.d(TAG, "Found Network: " + res.SSID);
                    // Hidden or unnamed networks report a null or empty SSID and are skipped.
                    if(res.SSID == null){
                        //Do Nothing
                    } else if(res.SSID.isEmpty() || res.SSID.isEmpty()){
                        // Do Nothing
                    } else {
                        String ssid = res.SSID;

                        // Each matching network overwrites the label, so with several matches the
                        // last one in the result list is shown.
                        if (ssid.startsWith("RYOBI GDO")){
                            if (Constants.DEBUG) Log.d(TAG, "Found GDO!");

                            // Change UI
                            TextView networkName = (TextView) rootView.findViewById(R.id.install_step_three_networkName);
                            // The label only shows the name; moving on still depends on the
                            // connection check in nextPressed.
                            networkName.setText(res.SSID);
                        }
                    }

                }
            } catch (SecurityException e) {
                // Lacking permission
                permissionCheck();
            }
        }
    };

}
