/*
 * Drives the hub through commissioning by chaining replies: each reply handled in
 * onGDOSocketMessage sends the next direct-socket request, the WIFI_CONFIG reply starts periodic
 * create requests on the cloud websocket, and onTiwiSocketMessage turns the create reply into
 * account registration and then waits for a matching attribute update. hubCommissionData, filled
 * from the DEVICE_INFO reply, is the shared state that every later step reads for the key, pin,
 * secret and var name. Two Timers hand their work to Handlers so it runs on the handler's thread,
 * not the timer thread. A 40 s handler timeout resubscribes and offers a dialog if no update
 * arrives, and onDestroy cancels both timers, closes the socket and unregisters the websocket
 * listener.
 */
package com.quasalor.techtronic.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InstallActivity;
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
import java.util.Timer;
import java.util.TimerTask;

/**
 * Commissioning step over two channels: a direct GDOSocket, then the cloud websocket through
 * TalmeDor. The order is DEVICE_INFO 1304, SERVER_CONFIG 1303, AUTH_INFO 1302, SCAN 1301,
 * WIFI_CONFIG 1305, then createMasterUnit until reply 777, then addDevice and getDevice, then an
 * attribute notification before moving to sensor sync. The host must be an InstallActivity, since
 * several methods cast to it.
 */
public class HubSyncStepFiveFragment extends Fragment implements GDOSocketListener, SocketListener {

    private final String TAG = "Hub StepFive";
    protected View rootView;

    /**
     * Null until a DEVICE_INFO reply carries device info. The SERVER_CONFIG branch, the create
     * task and sendAddDeviceMessage read it without a null check, which is why the 1304 branch
     * stops with an alert instead of advancing when it is null.
     */
    GDOCommissionData hubCommissionData;

    /**
     * Replaced on every setupGDOSocket and nulled by closeSocket. The reply handlers call send on
     * it directly, so they rely on it being the live instance that raised the callback.
     */
    GDOSocket gdoSocket;

    /**
     * Fires once, 20 s after onCreateView, to show the connection alert. The SCAN reply cancels
     * it, so the alert appears only if the exchange has not reached SCAN by then.
     */
    private Timer gdoSocketConnectionTimer;
    /**
     * Copied from the activity's earlier commission data in onCreateView and only logged in this
     * class.
     */
    String gdoVarName;
    /**
     * Network picked in an earlier step and sent as the WIFI_CONFIG payload. It is passed on as
     * is, even when the activity returned null.
     */
    GDOScannedNetwork selectedNetwork;
    /**
     * Never scheduled itself: a wrapper task calls its run() on the timer thread, and it posts to
     * gdoSocketConnectionHandler so the dialog is built on that handler's thread. Any exception
     * from building or showing the dialog is caught and only logged.
     */
    private TimerTask gdoSocketConnectionTask = new TimerTask() {
        @Override
        public void run() {
            gdoSocketConnectionHandler.post(new Runnable() {
                public void run() {
                    try {
                        showAlertDialog(getString(R.string.info_installing_step_four_gdo_connection_title), getString(R.string.info_installing_step_four_gdo_connection_message));
                    } catch (Exception e) {
                        if(Constants.DEBUG) Log.d(TAG, "Error launching dialog.");
                    }
                }
            });
        }
    };

    /**
     * Created in onCreate, so every later callback can log. After DEVICE_INFO it is retagged with
     * the hub's var name.
     */
    TiwiLogger tiwiLogger;

    /**
     * Non-null exactly while create polling runs. startTimers sets it, and both the 777 reply and
     * onDestroy cancel it and null it.
     */
    private Timer createTimer;

    /**
     * Counts addDevice attempts for the retry cap in sendAddDeviceMessage. It is never reset, so
     * the cap spans the fragment's whole lifetime.
     */
    private int addCallsMade = 0;

    /**
     * Set once getDevice succeeds. Until then, attribute notifications are ignored in
     * onTiwiSocketMessage.
     */
    boolean mAddedDeviceToAccount;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * work posted to these fields runs on that thread.
     */
    private Handler attributeTimeoutHandler = new Handler();
    /**
     * Holds the 40 s timeout runnable while it is outstanding, so onResume can repost it after
     * onPause removed it. It is cleared when the timeout fires or when the step advances.
     */
    private Runnable pendingTimeout;
    private Handler gdoSocketConnectionHandler = new Handler();
    private Handler createHandler = new Handler();

    /**
     * Posted every 3 s through startTimers' wrapper. It sends a create request only when the API
     * key exists and the cloud websocket is open; otherwise it logs and waits for the next tick.
     * Ticks repeat until the 777 reply cancels createTimer, and a failed send is only printed.
     */
    private TimerTask createTimerTask = new TimerTask() {
        @Override
        public void run() {
            createHandler.post(new Runnable() {
                public void run() {
                    try {
                        if (hubCommissionData.getApiKey() != null && TalmeDor.sharedInstance().isSocketOpen()) {
                            tiwiLogger.addLog("timedTask", "Websocket re-opened", "Sending srvResetMasterUnit request.");
                            if(Constants.DEBUG) Log.d(TAG, "Sending CreateMasterUnit Command");
                            TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.createMasterUnit(hubCommissionData));
                        } else {
                            tiwiLogger.addLog("timedTask", "Waiting for websocket to re-open", "");
                            if(Constants.DEBUG) Log.d(TAG, "Not ready to create Unit yet...");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };


    /**
     * Takes no arguments; the fragment reads its inputs from the host InstallActivity in
     * onCreateView.
     */
    public static HubSyncStepFiveFragment newInstance(){
        return new HubSyncStepFiveFragment();
    }

    @Override
    public void onCreate(Bundle saveInstance){
        // Runs before super.onCreate and calls getVarName directly on the TalmeDor user, so a
        // user must be present.
        tiwiLogger = new TiwiLogger(TalmeDor.sharedInstance().getUser().getVarName(), "", "HubSyncLog");

        super.onCreate(saveInstance);
    }

    @Override
    public void onDestroy() {
        // Both timers are stopped so no further ticks fire after destruction. Runnables already
        // posted to the handlers are not removed here.
        super.onDestroy();
        if(Constants.DEBUG) Log.d(TAG, "onDestroy()");
        if (createTimer != null) {
            createTimer.cancel();
            createTimer = null;
        }
        if (gdoSocketConnectionTimer != null) {
            gdoSocketConnectionTimer.cancel();
            gdoSocketConnectionTimer = null;
        }
        closeSocket();
        TalmeDor.sharedInstance().removeSocketListener(this);
    }

    @Override
    public void onPause() {
        // Drops the pending 40 s timeout and its resubscribe; onResume posts it again.
        if (attributeTimeoutHandler != null) attributeTimeoutHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        TalmeDor.sharedInstance().addSocketListener(this);
        // A timeout that was pending at onPause restarts with the full 40 s, not with the time
        // that was left.
        if (pendingTimeout != null) {
            attributeTimeoutHandler.postDelayed(pendingTimeout, 40000);
        }
        ((InstallActivity) getActivity()).adjustHubProgressImage(5);
    }

    /**
     * Besides inflating the layout, it reads the network and prior data from InstallActivity, arms
     * the 20 s connection alert and opens the direct socket, so the hub exchange restarts each
     * time the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_hub_sync_five, container, false);

        // Must follow the inflate, because beginProgressAnimation looks up the image inside
        // rootView.
        beginProgressAnimation();

        selectedNetwork = ((InstallActivity) getActivity()).getNetworkSelection();
        if (selectedNetwork != null) {
            Log.d(TAG, "Previous Network: " + selectedNetwork.toString());
        }
        GDOCommissionData prevData =  ((InstallActivity)getActivity()).getGdoCommissionData();
        if(prevData != null) {
            gdoVarName = prevData.getVarName();
            Log.d(TAG, "GDO VarName: " + gdoVarName);
        }

        tiwiLogger.addLog("onCreateView", "Beginning Hub Connection Timer", "");
        // Cancels the timer from an earlier view creation so only one 20 s alert stays pending.
        if (gdoSocketConnectionTimer != null) {
            gdoSocketConnectionTimer.cancel();
        }
        gdoSocketConnectionTimer = new Timer();
        // The wrapper is needed because gdoSocketConnectionTask is a single field instance, and a
        // TimerTask may be scheduled only once.
        gdoSocketConnectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                gdoSocketConnectionTask.run();
            }
        }, 20000);

        setupGDOSocket();

        return rootView;
    }

    /**
     * Cancels the socket, closes its connection and drops the reference, so the next
     * setupGDOSocket starts fresh. With no socket, it does nothing.
     */
    private void closeSocket() {
        if (gdoSocket != null) {
            gdoSocket.cancel(true);
            gdoSocket.closeSocket();
            gdoSocket = null;
        }
    }

    /**
     * commitAllowingStateLoss avoids the exception that commit throws after state is saved, at the
     * cost of losing the transaction if state is later restored. The back stack entry lets back
     * return to this step.
     */
    public void completeHubSync() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.install_fragmentLayout, SensorSyncOneFragment.newInstance(), "Sensor One");
        ft.addToBackStack("Sensor One");
        ft.commitAllowingStateLoss();
    }

    private void setupGDOSocket() {
        if(Constants.DEBUG) Log.i(TAG, "setupGDOSocket");
        // A detached fragment skips setup. Otherwise the previous socket is closed before the new
        // one starts, so retries replace the socket rather than add one.
        if(getActivity() == null) return;

        closeSocket();
        gdoSocket = new GDOSocket(this);
        gdoSocket.execute();
    }

    @Override
    public void onGDOSocketOpen(String message){
        Log.d(TAG, "onGDOSocketOpen: " + message);
        tiwiLogger.addLog("onGDOSocketOpen", "Socket Opened to GDO", message);
        // When send returns false, the socket is rebuilt, and each reopen tries this first request
        // again.
        if(!gdoSocket.send(GDOSocketCommand.getDeviceInfoCommand(), 1304)){
            setupGDOSocket();
        }
    }

    @Override
    public void onGDOSocketClose(String message){
        Log.d(TAG, "onGDOSocketClose()");
    }

    @Override
    public void onGDOSocketMessage(GDOSocketResponse socketResponse){
        // Each case is keyed by the id passed to send with its request, and each case sends the
        // next request with the next id. An id with no case is dropped.
        int messageID = socketResponse.getId();
        Log.d(TAG, "onGDOSocketMessage - MessageId: " + messageID + " - " + socketResponse.getName());
        switch (messageID) {
            case 1304: { // DEVICE_INFO
                //now we want to request the SERVER_CONFIG
                hubCommissionData = socketResponse.getDeviceInfo();

                if (hubCommissionData != null) {
                    tiwiLogger.setGdoVarName(hubCommissionData.getVarName());
                }
                tiwiLogger.addLog("onGDOSocketMessage", "DEVICE_INFO Response", socketResponse.toString());

                if(hubCommissionData == null) {
                    String errorMessage = getString(R.string.commission_error_general_message) + "1304";
                    showAlertDialog(getString(R.string.commission_error_general_title), errorMessage);
                } else {
                    gdoSocket.send(GDOSocketCommand.getSetServerInfoCommand(), 1303);
                }

                break;
            }

            case 1303: { // SERVER_CONFIG
                tiwiLogger.addLog("onGDOSocketMessage", "SERVER_CONFIG Response", "");

                // Called before the key, pin and secret are read for AUTH_INFO. The create task
                // and addDevice later read the same values from hubCommissionData.
                hubCommissionData.generateAuthInfo();
                gdoSocket.send(GDOSocketCommand.getAuthInfoCommand(hubCommissionData.getApiKey(),hubCommissionData.getRegPin(),hubCommissionData.getSecret()), 1302);

                break;
            }

            case 1302: { // AUTH_INFO
                tiwiLogger.addLog("onGDOSocketMessage", "AUTH_INFO Response", "Authorization Info received by GDO");

                gdoSocket.send(GDOSocketCommand.getScanRequestCommand(), 1301);
                break;
            }

            case 1301: { // SCAN
                tiwiLogger.addLog("onGDOSocketMessage", "SCAN Response", "");

                // Reaching SCAN cancels the 20 s connection alert, so it shows only when the
                // exchange stalls before this point.
                if (gdoSocketConnectionTimer != null) {
                    gdoSocketConnectionTimer.cancel();
                    gdoSocketConnectionTimer = null;
                }

                //sends the selected network's credentials to the GDO
                sendNetworkCredentials();
                break;
            }

            case 1305: { // WIFI_CONFIG
                //start sending the create master unit command
                tiwiLogger.addLog("onGDOSocketMessage", "WIFI_CONFIG Response", "");

                if(Constants.DEBUG) Log.d(TAG, "Received response from WIFI_CONFIG");
                // From here the flow moves to the cloud websocket: startTimers begins create
                // polling, and the reply is handled in onTiwiSocketMessage.
                startTimers();
                break;
            }
            default: {
                //Received unknownResponse
            }
        }
    }

    @Override
    public void onGDOSocketError(int messageId){
        Log.d(TAG, "onGDOSocketError: " + messageId);

        // Id 1001 is retried by rebuilding the socket after 3 s. Any other id is logged and shown
        // with the id appended to the general error text; for example, id 1003 yields a message
        // ending in 1003.
        if (messageId == 1001) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Created inside runOnUiThread so it binds to the main looper, and
                    // setupGDOSocket runs there.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            setupGDOSocket();

                        }
                    }, 3000);
                }
            });
        } else {
            String errorMessage = getString(R.string.commission_error_general_message) + messageId;
            tiwiLogger.addLog("onGDOSocketError", "GDO Socket Error", errorMessage);
            //something happened - show the user
            try {
                showAlertDialog(getString(R.string.commission_error_general_title), errorMessage);
            } catch (Exception e) {
                if(Constants.DEBUG) Log.d(TAG, "Error launching dialog.");
            }
        }
    }

    private void startTimers() {
        // Cancels earlier polling so a repeated WIFI_CONFIG reply does not leave two timers
        // sending create requests.
        if (createTimer != null) {
            createTimer.cancel();
        }
        createTimer = new Timer();
        // First run after 2000 ms, then every 3000 ms. Each start schedules a fresh task,
        // because createTimerTask cannot be scheduled a second time.
        createTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                createTimerTask.run();
            }
        }, 2000, 3000);
    }

    /**
     * Arms the 40 s wait for the hub's first attribute update after registration. When it fires,
     * it clears pendingTimeout, resubscribes to the hub's notifications and shows the exit-or-wait
     * dialog. If the fragment has no manager, it stops after resubscribing.
     */
    private void beginSocketResponseTimeout() {
        if(getActivity() == null){
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                tiwiLogger.addLog("beginSocketResponseTimeout", "Waiting for websocket response from GDO", "Beginning 40 second timeout.");
                // The runnable is stored in pendingTimeout as it is posted, so onPause can remove
                // it and onResume can post it again.
                attributeTimeoutHandler.postDelayed(pendingTimeout = new Runnable() {
                    public void run() {
                        pendingTimeout = null;

                        try {
                            tiwiLogger.addLog("beginSocketResponseTimeout", "Subscribe to websockets", "Subscribing to socket notifications from newly added device");
                            TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.subscribeNotifications(hubCommissionData.getVarName()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (null == getFragmentManager()) {
                            return;
                        }

                        try {
                            showTimeoutDialog();
                        } catch (Exception e) {
                            if(Constants.DEBUG) Log.d(TAG, "Exception showing timeout dialog.");
                        }
                    }
                }, 40000);
            }
        });
    }

    /**
     * Removes any fragment tagged alert, then shows a confirmation with exit and wait buttons
     * under that same tag. A later alert therefore replaces this one.
     */
    private void showTimeoutDialog() {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert");
        if (prev != null) { ft.remove(prev); ft.commit(); }

        GDOConfirmationDialogFragment newFragment = GDOConfirmationDialogFragment.newInstance(getString(R.string.activity_install_timeout_error_title), getString(R.string.activity_install_timeout_error_message));
        newFragment.setButtonStrings(getString(R.string.activity_install_timeout_error_exit), getString(R.string.activity_install_timeout_error_wait));
        try {
            newFragment.show(getFragmentManager(), "alert");
        } catch (Exception e) {
            if(Constants.DEBUG) e.printStackTrace();
        }
    }

    /**
     * Uses the same replace-by-tag pattern as showTimeoutDialog, with a GDODialogFragment. Nothing
     * here catches failures, so several callers wrap it in try.
     */
    private void showAlertDialog(String title, String message) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert");
        if (prev != null) { ft.remove(prev); ft.commit(); }

        GDODialogFragment newFragment = GDODialogFragment.newInstance(title,message);
        newFragment.show(getFragmentManager(), "alert");
    }

    private void sendNetworkCredentials() {
        // Sent with id 1305, so the reply lands in the WIFI_CONFIG case.
        gdoSocket.send(GDOSocketCommand.getWifiConfigCommand(selectedNetwork), 1305);
    }

    /**
     * Registers the hub with the account by var name and pin, then fetches it back and subscribes
     * to its notifications. addDevice errors retry every 3 s. The cap check runs before the
     * increment, so counts 0 through 50 pass: up to 51 calls are made before the cap logs and
     * stops.
     */
    private void sendAddDeviceMessage() {

        if (addCallsMade > 50) {
            tiwiLogger.addLog("sendAddDeviceMessage", "DeviceAdd limit reached", "Maximum number of attempts made to add device to server");
            return;
        }
        addCallsMade += 1;
        tiwiLogger.addLog("sendAddDeviceMessage", "Making call to addDevice", "");
        TalmeDor.sharedInstance().addDevice(hubCommissionData.getVarName(), hubCommissionData.getRegPin(), new UIResponseObject<String>(getActivity()) {

            @Override
            public void response(final String msg) {

                if (Constants.DEBUG) {
                    Log.d(TAG, "Add Device Response: " + msg);
                }

                tiwiLogger.addLog("sendAddDeviceMessage", "addDevice response", msg);

                tiwiLogger.addLog("sendAddDeviceMessage", "Making call to retrieve device from server...", "");
                // Runs only after addDevice succeeds. On success it sets mAddedDeviceToAccount and
                // starts the 40 s timeout, which opens the gate in onTiwiSocketMessage.
                TalmeDor.sharedInstance().getDevice(hubCommissionData.getVarName(), new UIResponseObject<TiWiDevice>(getActivity()) {
                    @Override
                    public void response(TiWiDevice msg) {

                        tiwiLogger.addLog("sendAddDeviceMessage", "getDevice response", "Device Detail: " + msg.getVarName() + ", " + msg.getRaw());

                        if (Constants.DEBUG) {
                            Log.d(TAG, "Device Detail: " + msg.getVarName() + ", " + msg.getRaw());
                        }

                        try {
                            TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.subscribeNotifications(hubCommissionData.getVarName()));
                            tiwiLogger.addLog("sendAddDeviceMessage", "Subscribe to device notifications", "");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        mAddedDeviceToAccount = true;

                        beginSocketResponseTimeout();
                    }

                    @Override
                    public void error(String msg) {
                        if(Constants.DEBUG) Log.d(TAG, "Error!: " + msg);
                        try {
                            // getDevice failures are not retried; the user sees the general error
                            // with 1101 appended.
                            String errorMessage = getString(R.string.commission_error_general_message) + "1101";
                            showAlertDialog(getString(R.string.commission_error_general_title), errorMessage);
                        } catch (Exception e) {
                            if(Constants.DEBUG) Log.d(TAG, "Error launching dialog.");
                        }


                        tiwiLogger.addLog("sendAddDeviceMessage", "Error response from getDevice", msg);
                    }
                }, true);
            }

            @Override
            public void error(final String msg) {

                tiwiLogger.addLog("sendAddDeviceMessage", "Error response from addDevice", msg);

                if (Constants.DEBUG) {
                    Log.d(TAG, "Add Device ERROR: " + msg);
                }

                // A detached fragment ends the retry chain here.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Bound to the main looper because it is created inside runOnUiThread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                //retry the command a few seconds from now
                                sendAddDeviceMessage();
                            }
                        }, 3000);
                    }
                });
            }
        }, true);
    }

    @Override
    public void onTiwiSocketOpen(String message){
        if(Constants.DEBUG) Log.d(TAG, "onTiwiSocketOpen: " + message);
        tiwiLogger.addLog("onTiwiSocketOpen", "Tiwi Socket Open", message);
    }

    @Override
    public void onTiwiSocketClose(String message){
        if(Constants.DEBUG) Log.d(TAG, "onTiwiSocketClose: " + message);
    }

    @Override
    public void onTiwiSocketMessage(TiWiSocketResponse msg){
        // Handles two kinds of message: the create reply, which starts registration, and attribute
        // updates, which finish the step. Updates count only after mAddedDeviceToAccount is set
        // and only when their var name matches the hub.
        int respID = msg.getId();
        Log.d(TAG, "TiwiSocket Response ID: " + respID + ", " + msg.getRaw());

        // 777 is the CREATE_UNIT reply. A null createTimer means polling never started, so the
        // reply is ignored. The field is nulled after cancel, so later replies are ignored too.
        if(respID == 777) {
            tiwiLogger.addLog("onTiwiSocketMessage", "CREATE_UNIT response", "");
            if (createTimer == null) {
                return;
            }
            createTimer.cancel();
            createTimer = null;
            sendAddDeviceMessage();
        }

        // Updates that arrive before registration completes are ignored, even ones from this hub.
        if (mAddedDeviceToAccount && msg.getMethod().equals("wskAttributeUpdateNtfy")) {
            TiwiAttributeNotification notification = new TiwiAttributeNotification(msg.getVarname(), msg);

            if (notification.getVarName().equals(hubCommissionData.getVarName())) {

                ((InstallActivity) getActivity()).setHubCommissionData(hubCommissionData);
                tiwiLogger.addLog("onTiwiSocketMessage", "Socket Response from created unit", "Commission Success!");
                // Guards against a second matching update navigating twice. Removing the listener
                // and the pending timeout also stops further events and the timeout dialog.
                if (!hasAdvanced) {
                    Log.d(TAG, "RESPONSE FROM ADDED DEVICE. Advance to Sensor!");
                    hasAdvanced = true;
                    TalmeDor.sharedInstance().removeSocketListener(this);
                    attributeTimeoutHandler.removeCallbacksAndMessages(null);
                    pendingTimeout = null;
                    completeHubSync();
                }
            }
        }
    }

    @Override
    public void onTiwiSocketError(String message){
        if(Constants.DEBUG) Log.d(TAG, "onTiwiSocketError: " + message);
        tiwiLogger.addLog("onTiwiSocketError", "Tiwi Socket Error", message);
    }




    /**
     * Set once the step has moved to sensor sync; it is read only in onTiwiSocketMessage.
     */
    boolean hasAdvanced;

    /**
     * Builds a looping seven-frame animation at 150 ms per frame, about 1.05 s per cycle. It
     * starts at sync_3 and wraps through sync_1 and sync_2. The annotation silences the
     * deprecation warning for getDrawable without a theme.
     */
    @SuppressWarnings("deprecation")
    private void beginProgressAnimation() {

        AnimationDrawable anim = new AnimationDrawable();
        anim.addFrame(getResources().getDrawable(R.drawable.sync_3), 150);
        anim.addFrame(getResources().getDrawable(R.drawable.sync_4), 150);
        anim.addFrame(getResources().getDrawable(R.drawable.sync_5), 150);
        anim.addFrame(getResources().getDrawable(R.drawable.sync_6), 150);
        anim.addFrame(getResources().getDrawable(R.drawable.sync_7), 150);
        anim.addFrame(getResources().getDrawable(R.drawable.sync_1), 150);
        anim.addFrame(getResources().getDrawable(R.drawable.sync_2), 150);
        anim.setOneShot(false);

        ImageView progressImage = rootView.findViewById(R.id.hub_five_progressImage);
        progressImage.setImageDrawable(anim);

        anim.start();
    }
}
