/*
 * Third step of the camera sync flow. It reads the Wi-Fi network the phone is on, shows the
 * network's name, a lock icon and a signal icon, and asks for the network's password. When the
 * keyboard's Go or Done action fires, it hands the typed password and the network name to step
 * four, which replaces this fragment in the sync_fragmentLayout container. If no Wi-Fi name can be
 * read, it shows a dialog whose button ends the host activity. The host must be a
 * CameraSyncActivity, because onResume casts to it.
 */
package com.quasalor.techtronic.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.CameraSyncActivity;
import com.quasalor.techtronic.activities.InfoCameraSyncActivity;
import com.talmedor.Constants;

import java.util.List;

public class CameraSyncStepThreeFragment extends Fragment {
    private final String TAG = "Sync StepThree";
    protected View rootView;
    /**
     * Rebuilt by initializeConnectedNetwork on every onCreateView and read by nextPressed; its
     * password stays null until the editor action stores one.
     */
    ConnectedNetwork connectedNetwork;

    /**
     * Holds the network's unquoted name, the typed password, whether a matching scan result lists
     * WPA or WEP, and a signal level from 0 to 2.
     */
    private class ConnectedNetwork {
        String name, password;
        boolean security;
        int rssi;
    }

    public CameraSyncStepThreeFragment() {
    }

    public static CameraSyncStepThreeFragment newInstance() {
        CameraSyncStepThreeFragment fragment = new CameraSyncStepThreeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        ((CameraSyncActivity)getActivity()).adjustProgressImage(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused when the view is recreated, for example on Back
        // from step four, so only the network data and the field contents below are refreshed.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_camera_sync_three, container, false);
        }
        // Must run before the lines below, which read connectedNetwork's name, security and level.
        initializeConnectedNetwork();
        final EditText edittext = (EditText) rootView.findViewById(R.id.sync_three_network_password_editText);
        String wifiNetwork = connectedNetwork.name;
        // Clears any password left from an earlier visit to this kept view.
        edittext.setText("");
        TextView wifiNetworkTextView = (TextView)rootView.findViewById(R.id.wifi_row_textNetworkName);
        TextView enterPasswordNetwork = (TextView)rootView.findViewById(R.id.sync_three_enterPasswordNetworkLabel);
        wifiNetworkTextView.setText(wifiNetwork);
        enterPasswordNetwork.setText(wifiNetwork);
        // An empty name means there is no active Wi-Fi connection or no readable name; the
        // dialog's button then finishes the whole activity.
        if("".equals(wifiNetwork)){
            showNoNetworkDialog();
        }

        ImageView wifiSecurityImage = (ImageView)rootView.findViewById(R.id.sync_three_wifiSecurityImage);
        ImageView wifiSignalImage = (ImageView)rootView.findViewById(R.id.sync_three_wifiImageSignal);
        // Without security the layout's own image stays in place.
        if(connectedNetwork.security){
            wifiSecurityImage.setImageResource(R.drawable.wifi_security);
        }
        // Only levels 0 and 2 swap the icon; a level of 1 keeps the image the layout sets.
        if(connectedNetwork.rssi == 0){
            wifiSignalImage.setImageResource(R.drawable.wifi_1);
        }else if(connectedNetwork.rssi == 2){
            wifiSignalImage.setImageResource(R.drawable.wifi_3);
        }
        /*
        * Attempt to bring up Password Keyboard Immediately
        * */
        edittext.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may not show it.
        inputManager.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);

        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other IME actions, such as Next, fall through and are ignored.
                if(actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE){
                    //When the Enter key is pressed from the Keyboard
                    if(Constants.DEBUG)
                        Log.d(TAG,"Password entered");
                    connectedNetwork.password = v.getText().toString();
                    // The password is already stored by this point; with no activity attached, the
                    // keyboard can't be hidden and step four can't be opened.
                    if(getActivity() == null)
                        return false;
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edittext.getWindowToken(),0);
                    nextPressed();
                }
                // Returning false lets the editor also run its default handling of the action.
                return false;
            }
        });
        rootView.findViewById(R.id.sync_infoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToCameraInfoActivity();
            }
        });
        return rootView;
    }

    /**
     * Removes any earlier dialog tagged "alert" in its own commit, then shows the new one under
     * the same tag, so two copies do not stack. Any exception while building or showing it is
     * caught and only logged in debug builds, and this step stays on screen without the dialog.
     */
    private void showNoNetworkDialog(){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert");
        try{
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
            }
            GDODialogFragment fragment = GDODialogFragment.newInstance(getString(R.string.sync_step_three_no_network_title),
                    getString(R.string.sync_step_three_no_network_message));
            fragment.setOnDismissListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing finishes the host activity rather than only closing the dialog.
                    getActivity().finish();
                }
            });
            fragment.show(getFragmentManager(), "alert");
        }catch(Exception e){
            if(Constants.DEBUG)
                Log.d(TAG, "Exception launching dialog.");
        }
    }

    /**
     * Builds a fresh ConnectedNetwork. Name and level are filled only when the active network is
     * Wi-Fi and connection info exists; otherwise the name stays empty and the level stays 0.
     * Security comes from the latest scan results.
     */
    private void initializeConnectedNetwork(){
        connectedNetwork = new ConnectedNetwork();
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        String wifiSSID = "";
        if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if(wifiInfo != null){
                wifiSSID = wifiInfo.getSSID();
                // The static two-argument form is deprecated from API 30. The instance method uses
                // the system's own level count, so its result is scaled to 0..2 here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // For example, if getMaxSignalLevel returns 4, level 3 gives 3 * 2 / 4 = 1 and
                    // level 4 gives 2, because of integer division.
                    connectedNetwork.rssi = wifiManager.calculateSignalLevel(wifiInfo.getRssi()) * 2 / wifiManager.getMaxSignalLevel();
                }else{
                    // Buckets the RSSI into three levels: 0, 1 or 2.
                    connectedNetwork.rssi = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 3);
                }
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            // From API 17, an SSID that decodes as UTF-8 comes back wrapped in double quotes;
            // stripping them turns a quoted Home into Home, which matches the bare name in scan
            // results.
            if(wifiSSID.startsWith("\"") && wifiSSID.endsWith("\"")){
                wifiSSID = wifiSSID.substring(1, wifiSSID.length()-1);
            }
        }
        connectedNetwork.name = wifiSSID;

        // Scan results may be stale or empty; a name that isn't found leaves security false.
        List<ScanResult> scanList = wifiManager.getScanResults();
        if(scanList != null){
            for (ScanResult result : scanList) {
                String capabilities = result.capabilities;
                // Several results can share one name, and each later match overwrites the earlier
                // one, so the last match decides security; capabilities such as
                // [WPA2-PSK-CCMP][ESS] give true.
                if(result.SSID.equals(wifiSSID)){
                    connectedNetwork.security = capabilities.contains("WPA2") || capabilities.contains("WPA") || capabilities.contains("WEP");
                    if(Constants.DEBUG)
                        Log.d(TAG, result.SSID + " capabilities : " + capabilities);
                }
            }
        }
    }

    /**
     * Replaces this step with step four, passing the network name and password, and adds a "Step
     * Four" back stack entry so Back returns here, where onCreateView reuses the kept view.
     */
    public void nextPressed(){
        if(Constants.DEBUG)
            Log.d(TAG,"nextPressed");

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.sync_fragmentLayout, CameraSyncStepFourFragment.newInstance(connectedNetwork.name, connectedNetwork.password), "Step Four");
        fragmentTransaction.addToBackStack("Step Four");
        fragmentTransaction.commit();
    }

    private void sendToCameraInfoActivity() {
        Intent infoIntent = new Intent(getActivity(), InfoCameraSyncActivity.class);
        // Tells the info activity which layout to show; step two sends the same extra.
        infoIntent.putExtra("layout_tag", R.layout.info_camera_sync);
        startActivity(infoIntent);
    }
}
