/*
 * Walks a device through commissioning from the user's phone. It opens a local GDOSocket and runs
 * a fixed request chain keyed by message id: 1304 → 1303 → 1302 → 1301, ending in a network scan
 * whose results fill the list. When the user picks a network and enters a password, it sends a
 * 1305 Wi-Fi config request. After the 1305 reply, a timer repeatedly sends a create-master-unit
 * message over the shared TalmeDor socket until a 777 reply arrives. It then adds the device to
 * the account, with retries, and subscribes to its notifications. The first attribute-update
 * notification carrying the device's var name advances the flow to step five, and a 40 s timeout
 * dialog covers the case where none arrives.
 */
package com.quasalor.techtronic.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InfoActivity;
import com.quasalor.techtronic.activities.InstallActivity;
import com.quasalor.techtronic.activities.settings.TroubleshootingActivity;
import com.quasalor.techtronic.commission.GDOCommissionData;
import com.quasalor.techtronic.commission.GDOScannedNetwork;
import com.quasalor.techtronic.commission.GDOSocket;
import com.quasalor.techtronic.commission.GDOSocketCommand;
import com.quasalor.techtronic.commission.GDOSocketListener;
import com.quasalor.techtronic.commission.GDOSocketResponse;
import com.quasalor.techtronic.util.TiwiGDOCommands;
import com.quasalor.techtronic.util.UIResponseObject;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.TiwiLogger;
import com.talmedor.models.TiWiDevice;
import com.talmedor.models.TiWiSocketResponse;
import com.talmedor.models.TiwiAttributeNotification;
import com.talmedor.network.SocketListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * GDOSocketListener callbacks drive the local device chain, and SocketListener callbacks carry
 * replies from the shared TalmeDor socket. The SocketListener registration is added in onResume
 * and removed on advancing or in onDestroy.
 */
public class InstallStepFourFragment extends Fragment implements GDOSocketListener, SocketListener {
    private final String TAG = "Install StepFour";
    protected View rootView;

    /**
     * SSIDs in list order, so an index here equals a list position and selectedNetworkIndex; null
     * until the first scan reply reaches displayNetworks.
     */
    String[] wifiNetworks;
    /**
     * Keyed by SSID, so scanned networks sharing an SSID collapse to the last one put.
     */
    HashMap<String, GDOScannedNetwork> networkMap = new HashMap<>();
    ListView listView;
    EditText networkPasswordEditText;
    /**
     * Gates attribute-notification handling in onTiwiSocketMessage; set only after getDevice
     * succeeds.
     */
    boolean mAddedDeviceToAccount;
    /**
     * Keeps advanceToStepFive to a single run even if several matching notifications arrive.
     */
    boolean hasAdvanced;
    GDOScannedNetwork selectedNetwork;
    GDOSocket gdoSocket;
    /**
     * Filled from the 1304 reply; later steps read its api key, reg pin, secret and var name, so
     * they rely on that reply having arrived.
     */
    GDOCommissionData gdoCommissionData;

    TiwiLogger tiwiLogger;

    NetworkArrayAdapter networkArrayAdapter;

    private Timer createTimer;
    /**
     * Runs on the Timer thread and posts its work to the main looper. Each tick sends the create
     * message only when an api key exists and the shared socket is open; otherwise it logs and
     * waits for the next tick.
     */
    private TimerTask createTimerTask = new TimerTask() {
        @Override
        public void run() {
            createHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (gdoCommissionData.getApiKey() != null && TalmeDor.sharedInstance().isSocketOpen()) {
                            tiwiLogger.addLog("timedTask", "Websocket re-opened", "Sending srvResetMasterUnit request.");
                            if (Constants.DEBUG) Log.d(TAG, "Sending CreateMasterUnit Command");
                            TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.createMasterUnit(gdoCommissionData));
                        } else {
                            tiwiLogger.addLog("timedTask", "Waiting for websocket to re-open", "");
                            if (Constants.DEBUG) Log.d(TAG, "Not ready to create Unit yet...");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Read only when a tick runs, and ticks are scheduled from later callbacks, so it is assigned
     * before any use.
     */
    private Handler createHandler = new Handler(Looper.getMainLooper());
    private Timer connectionStatusTimer;

    /**
     * Counts addDevice attempts. The check in sendAddDeviceMessage lets the call through while the
     * count is 0 through 50, so at most 51 calls are made.
     */
    private int addCallsMade = 0;

    private Handler attributeTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * The 40 s runnable currently posted, kept so onResume can post it again after onPause removed
     * it; cleared when it runs or on advancing.
     */
    private Runnable pendingTimeout;
    /**
     * -1 means no network has been chosen, which makes both row-update methods return early.
     */
    int selectedNetworkIndex = -1;

    private Handler connectionStatusHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires once, 15 s after password entry, and switches the selected row's text from the
     * contacting message to the negotiating message.
     */
    private TimerTask negotiatingTask = new TimerTask() {
        @Override
        public void run() {
            connectionStatusHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionStatusTimer.cancel();
                    showConnectionProgressText(2);
                }
            });
        }
    };

    private Timer gdoSocketConnectionTimer;
    private Handler gdoSocketConnectionHandler = new Handler(Looper.getMainLooper());
    /**
     * Shows the connection alert when no scan reply has come within 20 s of onCreateView; the 1301
     * reply cancels its timer first. getString and the fragment manager throw if the fragment is
     * detached, hence the catch.
     */
    private TimerTask gdoSocketConnectionTask = new TimerTask() {
        @Override
        public void run() {
            gdoSocketConnectionHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        showAlertDialog(getString(R.string.info_installing_step_four_gdo_connection_title),
                                getString(R.string.info_installing_step_four_gdo_connection_message));
                    } catch (Exception e) {
                        if (Constants.DEBUG) Log.d(TAG, "Error launching dialog.");
                    }
                }
            });
        }
    };

    /**
     * Takes no arguments; all state is built in the lifecycle methods and socket callbacks.
     */
    public static InstallStepFourFragment newInstance() {
        InstallStepFourFragment fragment = new InstallStepFourFragment();
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Relies on TalmeDor already having a current user, whose var name labels the
        // commissioning log.
        tiwiLogger = new TiwiLogger(TalmeDor.sharedInstance().getUser().getVarName(),"", "CommissionLog");
        super.onCreate(savedInstanceState);
    }

    /**
     * Saves the log, stops all three timers so no create messages or dialogs fire afterwards,
     * closes the local socket and unregisters from the shared one. The 40 s timeout was already
     * removed in onPause.
     */
    public void onDestroy() {
        super.onDestroy();
        if (Constants.DEBUG) Log.d(TAG, "onDestroy()");
        tiwiLogger.saveDiagnostic(getActivity());
        if (createTimer != null) {
            createTimer.cancel();
            createTimer = null;
        }
        if (connectionStatusTimer != null) {
            connectionStatusTimer.cancel();
            connectionStatusTimer = null;
        }
        if (gdoSocketConnectionTimer != null) {
            gdoSocketConnectionTimer.cancel();
            gdoSocketConnectionTimer = null;
        }
        closeSocket();
        TalmeDor.sharedInstance().removeSocketListener(this);
    }

    /**
     * Drops the pending 40 s timeout so its dialog cannot run while the fragment is paused;
     * onResume posts it again.
     */
    public void onPause() {
        if (attributeTimeoutHandler != null) {
            attributeTimeoutHandler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // Registered on each resume; a second registration for the same listener is up to
        // TalmeDor's list handling.
        TalmeDor.sharedInstance().addSocketListener(this);
        // Posts the saved runnable with a full 40 s, so a pause restarts the timeout instead of
        // resuming the time left.
        if (pendingTimeout != null) {
            attributeTimeoutHandler.postDelayed(pendingTimeout, 40000);
        }
        ((InstallActivity) getActivity()).adjustProgressImage(4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initialize runs before the socket is opened, so listView and its listeners exist when
        // the scan reply arrives.
        rootView = inflater.inflate(R.layout.fragment_install_step_four, container, false);
        initialize();

        tiwiLogger.addLog("onCreateView", "Beginning GDO Connection Timer", "");

        // Drops a timer left from an earlier view so only one 20 s check is pending.
        if (gdoSocketConnectionTimer != null) {
            gdoSocketConnectionTimer.cancel();
        }
        gdoSocketConnectionTimer = new Timer();
        // Wraps the single shared task in a new TimerTask because a TimerTask instance can be
        // scheduled only once; this lets onCreateView run again.
        gdoSocketConnectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                gdoSocketConnectionTask.run();
            }
        }, 20 * 1000);

        setupGDOSocket();
        return rootView;
    }

    /**
     * Stops the socket's work, closes the connection and nulls the field, so repeated calls do
     * nothing.
     */
    private void closeSocket() {
        if (gdoSocket != null) {
            gdoSocket.cancel(true);
            gdoSocket.closeSocket();
            gdoSocket = null;
        }
    }

    /**
     * Binds views, resets both flags and installs the list, password, clear and info listeners.
     */
    private void initialize() {
        listView = (ListView) rootView.findViewById(R.id.install_step_four_listView);
        networkPasswordEditText = (EditText) rootView.findViewById(R.id.install_step_four_network_password_editText);
        networkPasswordEditText.setText("");

        mAddedDeviceToAccount = false;
        hasAdvanced = false;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Constants.DEBUG) Log.d(TAG, "Selected Network: " + wifiNetworks[position]);

                tiwiLogger.addLog("initialize", "User selected network", "SSID: " + wifiNetworks[position]);

                // The position is stored for the row-update methods, which map it back to a
                // visible child.
                selectedNetworkIndex = position;
                rootView.findViewById(R.id.install_step_four_networkPasswordContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.install_step_four_clearWifiButton).setVisibility(View.INVISIBLE);

                TextView view1 = (TextView) rootView.findViewById(R.id.install_step_four_network_password_instructions);
                // Looks the network up by SSID, which depends on wifiNetworks and networkMap
                // coming from the same displayNetworks call.
                selectedNetwork = networkMap.get(wifiNetworks[position]);
                view1.setText(getString(R.string.activity_install_network_dialog_instructions) + " " + selectedNetwork.getSsid());

                listView.setVisibility(View.INVISIBLE);
                networkPasswordEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(networkPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        networkPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only GO or DONE proceed. Returning false lets the default editor handling still
                // run.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                    String password = v.getText().toString();
                    if (Constants.DEBUG) Log.d(TAG, "Password entered");
                    tiwiLogger.addLog("initialize", "User entered password for network", "");
                    rootView.findViewById(R.id.install_step_four_networkPasswordContainer).setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(networkPasswordEditText.getWindowToken(), 0);
                    listView.setVisibility(View.VISIBLE);

                    // Stops another network from being picked while the config request is in
                    // flight; the 1305 reply clears it again.
                    listView.setOnItemClickListener(null);
                    selectedNetwork.setPassKey(password);

                    ((InstallActivity) getActivity()).setNetworkSelection(selectedNetwork);

                    // The reply comes back as id 1305 in onGDOSocketMessage, which starts the
                    // create timer.
                    gdoSocket.send(GDOSocketCommand.getWifiConfigCommand(selectedNetwork), 1305);

                    // A WEP-looking password only triggers a warning; the config has already been
                    // sent.
                    if (isWepPassword(password)) {
                        try {
                            tiwiLogger.addLog("initialize", "WEP SECURITY ALERT", "User alerted that router may be WEP encryption.");
                            showAlertDialog(getString(R.string.info_installing_step_four_wep_title),
                                    getString(R.string.info_installing_step_four_wep_message));
                        } catch (Exception e) {
                            if (Constants.DEBUG) Log.d(TAG, "Error launching dialog.");
                        }
                    }

                    // Shows the contacting text now; negotiatingTask replaces it 15 s later.
                    showConnectionProgressText(1);
                    if (connectionStatusTimer != null) {
                        connectionStatusTimer.cancel();
                    }
                    connectionStatusTimer = new Timer();
                    connectionStatusTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            negotiatingTask.run();
                        }
                    }, 15000);
                }
                return false;
            }
        });

        rootView.findViewById(R.id.install_step_four_clearWifiButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "ClearCommand: " + GDOSocketCommand.getWifiClearWifiCommand());
                // The 1306 reply triggers a fresh scan, which rebuilds the list.
                gdoSocket.send(GDOSocketCommand.getWifiClearWifiCommand(), 1306);
            }
        });

        rootView.findViewById(R.id.install_step_four_infoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToInfoActivity();
            }
        });
    }

    /**
     * True only for exactly 10 hex characters, because matches needs the whole string to match.
     * "0123456789" gives true, an 11-char hex string gives false, and "zzzzzzzzzz" gives false.
     */
    private boolean isWepPassword(String password) {
        return (password.length() == 10 && password.matches("[0-9a-fA-F]+"));
    }


    /**
     * commitAllowingStateLoss lets this run from a socket callback even after the activity has
     * saved its state. The back-stack entry lets back return to this step.
     */
    public void advanceToStepFive() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.install_fragmentLayout, InstallStepFiveFragment.newInstance(gdoCommissionData.getVarName()), "Step Five");
        ft.addToBackStack("Step Five");
        ft.commitAllowingStateLoss();
    }

    /**
     * Also used to reopen after a failed first send or error 1001; skipped when detached because
     * GDOSocket is handed this fragment as its listener.
     */
    private void setupGDOSocket() {
        if (Constants.DEBUG) Log.i(TAG, "setupSocket");

        if (getActivity() == null) {
            return;
        }

        gdoSocket = new GDOSocket(this);
        gdoSocket.execute();
    }

    /**
     * Removes duplicate SSIDs through the map, so row order follows HashMap iteration, not scan
     * order.
     */
    private void displayNetworks(ArrayList<GDOScannedNetwork> networks) {
        networkMap = new HashMap<>();
        int count = 0;
        for (GDOScannedNetwork network : networks) {
            networkMap.put(network.getSsid(), network);
        }

        wifiNetworks = new String[networkMap.size()];
        count = 0;
        for (GDOScannedNetwork network : networkMap.values()) {
            wifiNetworks[count] = network.getSsid();
            count++;
        }
        networkArrayAdapter = new NetworkArrayAdapter(getActivity(), R.layout.wifi_listview_row, wifiNetworks);
        listView.setAdapter(networkArrayAdapter);

        // Counts raw scan results, not rows. For example, 16 results with 3 duplicate SSIDs show
        // 13 rows but still raise the limit alert, since 16 > 14.
        if (networks.size() > 14) {
            try {
                showAlertDialog(getString(R.string.info_installing_step_four_network_limit_title),
                        getString(R.string.info_installing_step_four_network_limit_message));
            } catch (Exception e) {
                if (Constants.DEBUG) Log.d(TAG, "Error launching dialog.");
            }

        }
    }

    private void showProgressImageInRow() {
        if (selectedNetworkIndex < 0) return;
        // Turns an adapter position into a child index. With selected position 5 and first visible
        // 3, child 2 is used. A row scrolled off screen gives null and nothing changes.
        int first = listView.getFirstVisiblePosition();
        View rowView = listView.getChildAt(selectedNetworkIndex - first);

        if (rowView == null) return;

        rowView.findViewById(R.id.wifi_row_progressBar).setVisibility(View.VISIBLE);
    }

    /**
     * which == 1 appends the contacting message; any other value appends the negotiating one. The
     * row text becomes the SSID plus that second line.
     */
    private void showConnectionProgressText(int which) {
        if (selectedNetworkIndex < 0) return;
        int first = listView.getFirstVisiblePosition();
        View rowView = listView.getChildAt(selectedNetworkIndex - first);

        if (rowView == null) return;
        String connectionText = wifiNetworks[selectedNetworkIndex];
        if (which == 1) {
            connectionText = connectionText + "\n" + getString(R.string.info_installing_step_four_contacting_router);
        } else {
            connectionText = connectionText + "\n" + getString(R.string.info_installing_step_four_negotiating_connection);
        }
        TextView textView = (TextView) rowView.findViewById(R.id.wifi_row_textNetworkName);
        textView.setText(connectionText);
    }

    @Override
    public void onGDOSocketOpen(String message) {
        Log.d(TAG, "onOpen: " + message);
        tiwiLogger.addLog("onGDOSocketOpen", "Socket Opened to GDO", message);

        // Starts the chain. If the send reports failure, the socket is torn down and a new one
        // opened, which calls back here again.
        boolean success = gdoSocket.send(GDOSocketCommand.getDeviceInfoCommand(), 1304);
        if (! success) {
            closeSocket();
            setupGDOSocket();
        }
    }

    @Override
    public void onGDOSocketClose(String reason) {
        Log.d(TAG, "onGDOSocketClose()");
    }

    @Override
    public void onGDOSocketMessage(GDOSocketResponse response) {
        // Each chain reply sends the next request under the id the next case expects. 1305 and
        // 1306 come only from user actions.
        int id = response.getId();
        Log.d(TAG, "onMessage - MessageId: " + id);
        switch (id) {
            case 1304:
                gdoCommissionData = response.getDeviceInfo();
                if (gdoCommissionData != null) {
                    tiwiLogger.setGdoVarName(gdoCommissionData.getVarName());
                }
                tiwiLogger.addLog("onGDOSocketMessage", "DEVICE_INFO Response", response.toString());
                // Without device info, later steps have nothing to work with, so the chain stops
                // here with an error that ends in the id.
                if (gdoCommissionData == null) {
                    String errorMessage = getString(R.string.commission_error_general_message) + "1304";
                    showAlertDialog(getString(R.string.commission_error_general_title), errorMessage);
                    return;
                }

                gdoSocket.send(GDOSocketCommand.getSetServerInfoCommand(), 1303);
                break;
            case 1303:
                tiwiLogger.addLog("onGDOSocketMessage", "SERVER_CONFIG Response", "");
                // Must run before the three getters below, which supply the values for the auth
                // request.
                gdoCommissionData.generateAuthInfo();

                gdoSocket.send(GDOSocketCommand.getAuthInfoCommand(gdoCommissionData.getApiKey(), gdoCommissionData.getRegPin(), gdoCommissionData.getSecret()), 1302);
                break;

            case 1302:
                tiwiLogger.addLog("onGDOSocketMessage", "AUTH_INFO Response", "Authorization Info received by GDO");
                gdoSocket.send(GDOSocketCommand.getScanRequestCommand(), 1301);
                break;

            case 1301:
                Log.d(TAG, "Received response from SCAN: " + response.toString());
                tiwiLogger.addLog("onGDOSocketMessage", "SCAN Response", "");
                // Cancels the 20 s connection alert. Scans triggered later by 1306 find the timer
                // already null.
                if (gdoSocketConnectionTimer != null) {
                    gdoSocketConnectionTimer.cancel();
                    gdoSocketConnectionTimer = null;
                }

                displayNetworks(response.getScannedNetworks());
                break;

            case 1305:
                tiwiLogger.addLog("onGDOSocketMessage", "WIFI_CONFIG Response", "");
                if (Constants.DEBUG) Log.d(TAG, "Received response from WIFI_CONFIG");
                listView.setOnItemClickListener(null);

                showProgressImageInRow();
                // Begins the create-message loop on the shared socket; the 777 reply stops it.
                startTimers();
                break;

            case 1306:
                tiwiLogger.addLog("onGDOSocketMessage", "WIFI_CLEAR Response", "");
                gdoSocket.send(GDOSocketCommand.getScanRequestCommand(), 1301);
                // Posts the toast through runOnUiThread, so it shows on the main thread whichever
                // thread delivers this callback.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Cleared WiFi Networks", Toast.LENGTH_SHORT).show();
                    }
                });

                break;

            default:
                break;
        }
    }

    @Override
    public void onGDOSocketError(int errorCode) {
        Log.d(TAG, "onGDOSocketError: " + errorCode);
        // Error 1001 reopens the local socket after 3 s. Any other code shows an alert with the
        // code appended to the message.
        if (errorCode == 1001) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupGDOSocket();
                        }
                    }, 3000);
                }
            });
        } else {
            String errorMessage = getString(R.string.commission_error_general_message) + errorCode;
            tiwiLogger.addLog("onGDOSocketError", "GDO Socket Error", errorMessage);
            try {
                showAlertDialog(getString(R.string.commission_error_general_title), errorMessage);
            } catch (Exception e) {
                if (Constants.DEBUG) Log.d(TAG, "Error launching dialog.");
            }
        }
    }

    private void startTimers() {
        // Timer to keep sending CREATE_UNIT commands until a successful response is met.
        if (createTimer != null) {
            createTimer.cancel();
        }
        createTimer = new Timer();
        // First create attempt comes 2 s after the WIFI_CONFIG response, then one every 3 s until
        // a 777 reply or onDestroy cancels the timer. A TimerTask can be scheduled only once, so
        // each start schedules a fresh task.
        createTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                createTimerTask.run();
            }
        }, 2000, 3000);
    }

    /**
     * Skipped when detached. Otherwise the 40 s runnable is posted on the main thread and stored
     * in pendingTimeout so onPause and onResume can remove and post it again.
     */
    private void beginSocketResponseTimeout() {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tiwiLogger.addLog("beginSocketResponseTimeout", "Waiting for websocket response from GDO", "Beginning 40 second timeout.");
                attributeTimeoutHandler.postDelayed(pendingTimeout = new Runnable() {
                    public void run() {
                        // Cleared first so a later onResume does not post it a second time.
                        pendingTimeout = null;

                        try {
                            tiwiLogger.addLog("beginSocketResponseTimeout", "Subscribe to websockets", "Subscribing to socket notifications from newly added device");
                            // Subscribes again before showing the timeout dialog, in case the
                            // first subscription did not deliver a notification.
                            TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.subscribeNotifications(gdoCommissionData.getVarName()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Null once the fragment is detached, and the dialog needs it.
                        if (getFragmentManager() == null) return;
                        try {
                            showTimeoutDialog();
                        } catch (Exception e) {
                            if (Constants.DEBUG) Log.d(TAG, "Exception showing timeout dialog.");
                        }
                    }
                }, 40000);
            }
        });



    }

    private void showTimeoutDialog() {
        // Removes any fragment tagged "alert" so only one dialog with that tag is shown. The
        // confirm button leads on to the troubleshooting dialog.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert");
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }

        final GDOConfirmationDialogFragment dialog = GDOConfirmationDialogFragment.newInstance(getString(R.string.activity_install_timeout_error_title), getString(R.string.activity_install_timeout_error_message));
        dialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showTroubleShootingDialog();
            }
        });
        dialog.setButtonStrings(getString(R.string.activity_install_timeout_error_exit), getString(R.string.activity_install_timeout_error_wait));
        try {
            dialog.show(getFragmentManager(), "alert");
        } catch (Exception e) {
            if (Constants.DEBUG) e.printStackTrace();
        }
    }

    private void showTroubleShootingDialog() {
        // Confirm finishes the activity and opens TroubleshootingActivity; cancel only finishes
        // the activity.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert");
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }

        final GDOConfirmationDialogFragment dialog = GDOConfirmationDialogFragment.newInstance(getString(R.string.activity_install_timeout_error_title), getString(R.string.activity_install_timeout_error_troubleshoot));
        dialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (getActivity() == null) return;
                getActivity().finish();
                startActivity(new Intent(getActivity(), TroubleshootingActivity.class));
            }
        });

        dialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (getActivity() == null) return;
                getActivity().finish();
            }
        });
        try {
            dialog.show(getFragmentManager(), "alert");
        } catch (Exception e) {
            if (Constants.DEBUG) e.printStackTrace();
        }
    }

    private void showAlertDialog(String title, String message) {
        // Replaces any dialog tagged "alert" with a plain title and message dialog. Most callers
        // wrap it in try because it throws when the fragment is detached.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert");
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }
        GDODialogFragment.newInstance(title, message).show(getFragmentManager(), "alert");
    }

    /**
     * addDevice, then getDevice, subscribe, mark as added and start the 40 s timeout. An addDevice
     * error retries after 3 s until the limit is reached; a getDevice error shows code 1101 and
     * does not retry.
     */
    private void sendAddDeviceMessage() {
        if (addCallsMade > 50) {
            tiwiLogger.addLog("sendAddDeviceMessage", "DeviceAdd limit reached", "Maximum number of attempts made to add device to server");
            return;
        }


        // Incremented before the call, so each attempt counts whatever its outcome.
        addCallsMade++;
        tiwiLogger.addLog("sendAddDeviceMessage", "Making call to addDevice", "");
        TalmeDor.sharedInstance().addDevice(gdoCommissionData.getVarName(), gdoCommissionData.getRegPin(), new UIResponseObject<String>(getActivity()) {
            @Override
            public void response(String response) {
                if (Constants.DEBUG) Log.d(TAG, "Add Device Response: " + response);

                tiwiLogger.addLog("sendAddDeviceMessage", "addDevice response", response);
                tiwiLogger.addLog("sendAddDeviceMessage", "Making call to retrieve device from server...", "");
                TalmeDor.sharedInstance().getDevice(gdoCommissionData.getVarName(), new UIResponseObject<TiWiDevice>(getActivity()) {
                    @Override
                    public void response(TiWiDevice response) {
                        tiwiLogger.addLog("sendAddDeviceMessage", "getDevice response", "Device Detail: " + response.getVarName() + ", " + response.getRaw());

                        if (Constants.DEBUG)
                            Log.d(TAG, "Device Detail: " + response.getVarName() + ", " + response.getRaw());
                        try {
                            // Subscribing makes the device's attribute notifications reach
                            // onTiwiSocketMessage.
                            TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.subscribeNotifications(gdoCommissionData.getVarName()));
                            tiwiLogger.addLog("sendAddDeviceMessage", "Subscribe to device notifications", "");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Set after subscribing, so the notification handler starts accepting
                        // updates from now on.
                        mAddedDeviceToAccount = true;
                        beginSocketResponseTimeout();
                    }

                    @Override
                    public void error(String error) {
                        if (Constants.DEBUG) Log.d(TAG, "Error!: " + error);

                        try {
                            String errorMessage = getString(R.string.commission_error_general_message) + 1101;
                            showAlertDialog(getString(R.string.commission_error_general_title), errorMessage);
                        } catch (Exception e) {
                            if (Constants.DEBUG) Log.d(TAG, "Error launching dialog.");
                        }

                        tiwiLogger.addLog("sendAddDeviceMessage", "Error response from getDevice", error);

                    }
                }, true);
            }

            @Override
            public void error(final String error) {
                tiwiLogger.addLog("sendAddDeviceMessage", "Error response from addDevice", error);
                if (Constants.DEBUG) Log.d(TAG, "Add Device ERROR: " + error);
                // A detached fragment stops the retry loop.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendAddDeviceMessage();
                            }
                        }, 3000);
                    }
                });
            }
        }, true);
    }

    @Override
    public void onTiwiSocketOpen(String message) {
        if (Constants.DEBUG) Log.d(TAG, "onTiwiSocketOpen: " + message);
        tiwiLogger.addLog("onTiwiSocketOpen", "Tiwi Socket Open", message);
    }

    @Override
    public void onTiwiSocketClose(String message) {
        if (Constants.DEBUG) Log.d(TAG, "onTiwiSocketClose: " + message);
    }

    @Override
    public void onTiwiSocketMessage(TiWiSocketResponse response) {
        int id = response.getId();
        if (Constants.DEBUG) Log.d(TAG, "TiwiSocket Response ID: " + id);
        // Only the first 777 after startTimers calls sendAddDeviceMessage. The timer is nulled
        // here, so later 777 replies return early.
        if (id == 777) {
            // Create unit response!
            tiwiLogger.addLog("onTiwiSocketMessage", "CREATE_UNIT response", "");
            if (createTimer == null) return;
            createTimer.cancel();
            createTimer = null;

            sendAddDeviceMessage();
        }

        // Accepts only attribute updates whose var name matches the commissioned device, and only
        // after the device was added to the account.
        if (mAddedDeviceToAccount && response.getMethod().equals("wskAttributeUpdateNtfy")) {
            TiwiAttributeNotification notification = new TiwiAttributeNotification(response.getVarname(), response);
            if (notification.getVarName().equals(gdoCommissionData.getVarName())) {
                tiwiLogger.addLog("onTiwiSocketMessage", "Socket Response from created unit", "Commission Success!");
                tiwiLogger.saveDiagnostic(getActivity());
                // On the first match it stops listening, drops the timeout so its dialog cannot
                // appear, hands the data to the activity and moves on.
                if (! hasAdvanced) {
                    if (Constants.DEBUG)
                        Log.d(TAG, "RESPONSE FROM ADDED DEVICE. Advance to Step 5!");
                    hasAdvanced = true;
                    TalmeDor.sharedInstance().removeSocketListener(this);
                    attributeTimeoutHandler.removeCallbacksAndMessages(null);
                    pendingTimeout = null;
                    ((InstallActivity) getActivity()).setGdoCommissionData(gdoCommissionData);
                    advanceToStepFive();
                }
            }
        }
    }

    @Override
    public void onTiwiSocketError(String message) {
        if (Constants.DEBUG) Log.d(TAG, "onTiwiSocketError: " + message);
        tiwiLogger.addLog("onTiwiSocketError", "Tiwi Socket Error", message);
    }


    /**
     * Reads wifiNetworks and networkMap directly rather than the adapter's items, and ignores
     * convertView, so each row is inflated fresh.
     */
    class NetworkArrayAdapter extends ArrayAdapter {
        NetworkArrayAdapter(Context context, int i, String[] texts) {
            super(context, i, texts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View rowView = inflater.inflate(R.layout.wifi_listview_row, null);
            TextView textView = (TextView) rowView.findViewById(R.id.wifi_row_textNetworkName);
            textView.setText(wifiNetworks[position]);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.wifi_row_imageSignal);
            // Looks up the row's network by SSID to pick its signal icon.
            int rssi = networkMap.get(wifiNetworks[position]).getRssi();
            imageView.setBackgroundResource(getImageResourceForSignal(rssi));
            return rowView;
        }
    }

    private void sendToInfoActivity() {
        Intent intent = new Intent(getActivity(), InfoActivity.class);
        // Passes a layout id under "layout_tag" for InfoActivity to show.
        intent.putExtra("layout_tag", R.layout.info_module_install_step_four);
        startActivity(intent);
    }

    /**
     * Rssi above 56 gives wifi_1, 41 through 56 gives wifi_2, and 40 or below gives wifi_3. For
     * example, 60 → wifi_1, 56 → wifi_2 and 40 → wifi_3.
     */
    private int getImageResourceForSignal(int rssi) {
        int id;
        if (rssi > 56) {
            id = R.drawable.wifi_1;
        } else if (rssi > 40) {
            id = R.drawable.wifi_2;
        } else {
            id = R.drawable.wifi_3;
        }

        return id;
    }
}
