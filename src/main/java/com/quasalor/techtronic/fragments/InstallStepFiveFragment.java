/*
 * Fifth install screen, which works on one device identified by varName. Each time it resumes it
 * marks install progress step 5 and sends the phone's time-zone offset to that device. Its Done
 * button renames the device: the name must be at least three characters and is sent as
 * metaData.name through updateDevice. The flow moves on on success, or on an error whose body
 * already shows the same name. Legacy devices, as reported by the host's isLegacy, end the install
 * by finishing the activity; other devices go on to hub-sync step one.
 */
package com.quasalor.techtronic.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InstallActivity;
import com.quasalor.techtronic.util.TimeZoneUtil;
import com.quasalor.techtronic.util.TiwiGDOCommands;
import com.quasalor.techtronic.util.UIResponseObject;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.TiWiDevice;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallStepFiveFragment extends Fragment {

    private final String TAG = "Install StepFive";

    /**
     * Bundle key under which newInstance stores varName and from which onCreateView reads it back.
     */
    private static final String VAR_NAME = "varName";
    protected View rootView;
    protected String varName;
    /**
     * Filled in onCreateView from the host activity and read by advanceToNextStep to choose
     * between finishing and continuing to hub sync.
     */
    private boolean isLegacyDevice = false;

    public InstallStepFiveFragment() {
        // Required empty public constructor
    }

    /**
     * Passing varName through the arguments bundle, rather than a field, lets it survive the
     * fragment being recreated by the system.
     */
    public static InstallStepFiveFragment newInstance(String varName) {
        InstallStepFiveFragment fragment = new InstallStepFiveFragment();
        Bundle args = new Bundle();
        args.putString(VAR_NAME, varName);
        fragment.setArguments(args);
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
        activity.adjustProgressImage(5);

        // Runs on every resume, so the time zone is sent again each time this screen comes back to
        // the front; varName is already set because onCreateView runs before the first onResume.
        sendTimeZone();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        varName = getArguments().getString(VAR_NAME);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_install_step_five, container, false);
        }

        InstallActivity activity = (InstallActivity) getActivity();
        isLegacyDevice = activity.isLegacy(varName);

        View doneButton = rootView.findViewById(R.id.install_step_five_doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyInput();
            }
        });

        return rootView;
    }

    private void sendTimeZone() {
        // The offset is passed as a double to the setTimeZone command built for this device.
        double timeZone = TimeZoneUtil.getOffsetForTimeZone();
        try {
            TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.setTimeZone(varName, timeZone));
        } catch (IOException e) {
            // A send failure is only printed; the screen stays usable and the rename can still go
            // ahead.
            e.printStackTrace();
        }
    }

    private void verifyInput() {
        final EditText editText = (EditText) rootView.findViewById(R.id.install_step_five_nameEditText);
        final String userInput = editText.getText().toString();

        // For example, "ab" shows the name alert and sends nothing, while "abc" goes through;
        // spaces count toward the length.
        if (userInput.length() < 3) {
            showAlertDialog(getString(R.string.activity_install_step_five_name_error_title),
                    getString(R.string.activity_install_step_five_name_error_message));
            return;
        }

        HashMap<String, Object> json = new HashMap<>();
        HashMap<String, String> metaData = new HashMap<>();
        metaData.put("name", userInput);
        // The request body is {"metaData": {"name": userInput}}.
        json.put("metaData", metaData);

        TalmeDor.sharedInstance().updateDevice(varName, json, new UIResponseObject<TiWiDevice>(getActivity()) {
            @Override
            public void response(TiWiDevice tiWiDevice) {
                // The callback can arrive after the fragment has left its activity; in that case
                // the flow does not move on.
                if (getActivity() == null)
                    return;

                advanceToNextStep();
            }

            @Override
            public void error(String message) {
                if (Constants.DEBUG) Log.d(TAG, "Update Device Error: " + message);

                boolean success = false;

                // The error body may still carry the device with the name already applied
                try {
                    // The error text is parsed as JSON of the shape {"result": {"metaData":
                    // {"name": ...}}}; text that is not JSON, or that lacks any of these keys,
                    // throws JSONException and leaves success false.
                    JSONObject json = new JSONObject(message);
                    JSONObject data = json.getJSONObject("result");
                    JSONObject metaData = data.getJSONObject("metaData");
                    String responseString = metaData.getString("name");
                    // For example, if the user typed "Garage" and the error body's result also
                    // names it "Garage", the rename is treated as done.
                    if(responseString.equals(userInput)) success = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (success) {
                    if (getActivity() == null)
                        return;

                    advanceToNextStep();
                    return;
                }

                try {
                    //Display the error alert.
                    showAlertDialog(getString(R.string.activity_install_step_five_name_server_error_title),
                            getString(R.string.activity_install_step_five_name_server_error_message));
                } catch (Exception e) {
                    // getString can throw once the fragment is detached; that failure, and any
                    // other exception from showing the dialog, is only logged.
                    if(Constants.DEBUG) Log.d(TAG, "Error launching dialog.");
                }
            }
        }, true);
    }

    private void showAlertDialog(String title, String message) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("alert");
        if(prev != null) {
            fragmentTransaction.remove(prev);
            fragmentTransaction.commit();
        }

        GDODialogFragment fragment = GDODialogFragment.newInstance(title, message);
        fragment.show(getFragmentManager(), "alert");
    }

    private void advanceToNextStep() {
        if(isLegacyDevice) {
            Activity activity = getActivity();
            // Finishing the activity ends the whole install flow, because no hub-sync screens are
            // shown for a legacy device.
            activity.finish();
        } else {
            advanceToHubSync();
        }
    }

    private void advanceToHubSync() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment stepOne = HubSyncStepOneFragment.newInstance();
        fragmentTransaction.replace(R.id.install_fragmentLayout, stepOne, "Hub One");
        fragmentTransaction.addToBackStack("Hub One");
        // This can run from the updateDevice callback after the activity has saved its state,
        // where a plain commit would throw; here the commit goes ahead anyway.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
