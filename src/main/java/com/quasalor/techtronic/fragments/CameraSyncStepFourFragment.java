/*
 * Shows the network name and password as a QR code for the camera to scan. It then follows the
 * camera's progress through attribute notifications from the shared TalmeDor socket. Only messages
 * for the device named by gdoVarName and the activity's camera module change the UI.
 * connectionState 2 swaps the QR code for a progress animation and starts a router timeout. 3
 * marks the router as reached, replaces the timeout with a server timeout and runs single sign-on.
 * 4 cancels all timeouts and moves on to step five. Each timeout is a 40 second Runnable kept in
 * pendingTimeout, so onPause can drop it and onResume can post it again.
 */
package com.quasalor.techtronic.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.CameraSyncActivity;
import com.quasalor.techtronic.activities.InfoCameraSyncActivity;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiSocketResponse;
import com.talmedor.models.TiwiAttribute;
import com.talmedor.models.TiwiAttributeNotification;
import com.talmedor.network.SocketListener;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * A class responsible for maintaining the camera sync dialog and presenting the user
 * with a QR code based on the SSID and password supplied in supplied parameters.  It
 * follows the camera's connection state and shows a timeout dialog if the camera does
 * not reach the router or the server in time.
 */
public class CameraSyncStepFourFragment extends Fragment implements SocketListener {

    private final String TAG = "Sync StepFour";

    /**
     * Bundle keys under which newInstance stores the SSID and password that onCreateView reads
     * back for the QR payload.
     */
    public static final String SSID_TAG = "sync_ssid_tag";
    public static final String PASS_TAG = "sync_pass_tag";

    /**
     * Set from the host activity in onCreateView; handleSocketMessage ignores every notification
     * whose varname differs from it.
     */
    String gdoVarName;

    protected View rootView;

    /**
     * Runs the router and server timeouts; created in the constructor, so its Runnables run on the
     * Looper of the thread that builds the fragment.
     */
    private Handler actionTimeoutHandler;

    /**
     * The most recently posted timeout. It is null before state 2, after the Runnable has run and
     * after a successful login, so onResume only reposts a timeout that is still outstanding.
     */
    private Runnable pendingTimeout;

    public static CameraSyncStepFourFragment newInstance(String ssid, String password) {
        CameraSyncStepFourFragment fragment = new CameraSyncStepFourFragment();

        Bundle args = new Bundle();
        args.putString(SSID_TAG, ssid);
        args.putString(PASS_TAG, password);
        fragment.setArguments(args);

        return fragment;
    }

    public CameraSyncStepFourFragment() {
        actionTimeoutHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pending timeouts and the socket listener are dropped while paused, so no dialog or page
        // change fires in the background. onResume adds the listener back and posts the pending
        // timeout again.
        if (actionTimeoutHandler != null) {
            actionTimeoutHandler.removeCallbacksAndMessages(null);
        }

        TalmeDor.sharedInstance().removeSocketListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (actionTimeoutHandler != null) {
            actionTimeoutHandler.removeCallbacksAndMessages(null);
        }

        TalmeDor.sharedInstance().removeSocketListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Constants.DEBUG) {
            Log.d(TAG, "onResume");
        }

        TalmeDor.sharedInstance().addSocketListener(this);

        // Posting again restarts the full 40 seconds rather than the time left when the fragment
        // paused.
        if (pendingTimeout != null) {
            actionTimeoutHandler.postDelayed(pendingTimeout, 40000L);
        }

        // The cast requires a CameraSyncActivity host, which also supplies gdoVarName, the module
        // name and the camera MAC address used later.
        CameraSyncActivity activity = (CameraSyncActivity) getActivity();
        activity.adjustProgressImage(4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String ssid = getArguments().getString(SSID_TAG);
        String password = getArguments().getString(PASS_TAG);

        if (Constants.DEBUG) {
            Log.d(TAG, "SSID: " + ssid);
        }

        // Payload the camera reads from the QR code. For example, SSID Home and password abc give
        // #W:Home#K:abc#.
        final String qrString = "#W:" + ssid + "#K:" + password + "#";

        CameraSyncActivity activity = (CameraSyncActivity) getActivity();
        gdoVarName = activity.getGdoVarName();

        // Inflated once and reused, but the click and layout listeners below are attached on every
        // call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_carmera_sync_four, container, false);
        }

        View infoButton = rootView.findViewById(R.id.sync_infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToCameraInfoActivity();
            }
        });

        final View testView = rootView.findViewById(R.id.sync_four_qrView);
        // The QR image is sized from the view's real height, which is only known after layout, so
        // encoding waits for the first global layout pass.
        testView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                int viewHeight = testView.getHeight();

                ViewTreeObserver obs = testView.getViewTreeObserver();

                // On any encoding failure the image view is left unchanged and the failure is only
                // logged in debug builds. If encodeAsBitmap returns null, the image is cleared.
                try {
                    Bitmap qrBitmap = encodeAsBitmap(qrString, viewHeight);
                    ImageView qrCode = (ImageView) rootView.findViewById(R.id.sync_four_qrView);
                    qrCode.setImageBitmap(qrBitmap);
                }
                catch (Exception e) {
                    if (Constants.DEBUG) {
                        Log.d(TAG, "Unable to encode string as QR bitmap.");
                    }
                }

                // The listener removes itself, so the QR code is encoded once per onCreateView
                // rather than on every later layout pass.
                obs.removeGlobalOnLayoutListener(this);
            }
        });

        return rootView;
    }

    public void nextPressed() {

        if (Constants.DEBUG) {
            Log.d(TAG, "nextPressed");
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        CameraSyncStepFiveFragment newFragment = CameraSyncStepFiveFragment.newInstance();

        // Step five replaces this page in the shared container. Its back-stack entry lets Back
        // return here.
        transaction.replace(R.id.sync_fragmentLayout, newFragment, "Step Five");
        transaction.addToBackStack("Step Five");

        transaction.commit();
    }

    public void showProgressContainer() {

        if (Constants.DEBUG) {
            Log.d(TAG, "showProgressContainer");
        }

        // State 2 hides the QR code and shows the progress area, since the camera already has the
        // credentials.
        rootView.findViewById(R.id.sync_four_qrContainer).setVisibility(View.GONE);
        rootView.findViewById(R.id.sync_four_progressContainer).setVisibility(View.VISIBLE);

        beginProgressAnimation();

        // The Runnable is stored in pendingTimeout as it is posted, so onResume can post it again
        // after a pause.
        actionTimeoutHandler.postDelayed(pendingTimeout = new Runnable() {
            @Override
            public void run() {
                // Cleared first so a later onResume does not post a timeout that has already
                // fired.
                pendingTimeout = null;

                FragmentManager fragmentManager = getFragmentManager();

                // A null fragment manager means the fragment is no longer attached, so no dialog
                // is shown.
                if (fragmentManager == null) {
                    return;
                }

                // getString throws once the fragment is detached; the catch keeps that from
                // crashing the handler callback.
                try {
                    String timeoutMessage = getString(R.string.sync_step_four_router_timeout);

                    showTimeoutDialog(timeoutMessage);
                }
                catch (Exception e) {
                    if (Constants.DEBUG) {
                        Log.d(TAG, "Exception showing timeout dialog.");
                    }
                }
            }
        }, 40000L);
    }

    private void showTimeoutDialog(String message) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Any dialog already shown under the alert tag is removed first, so only one alert is on
        // screen. The transaction is committed only when such a dialog exists.
        Fragment previousFragment = getFragmentManager().findFragmentByTag("alert");

        try {
            if (previousFragment != null) {
                transaction.remove(previousFragment);
                transaction.commit();
            }

            GDODialogFragment newFragment = GDODialogFragment.newInstance(getString(R.string.sync_step_four_timeout), message);
            // Dismissing the timeout dialog finishes the activity, which abandons the whole sync
            // flow.
            newFragment.setOnDismissListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });

            newFragment.show(getFragmentManager(), "alert");
        }
        catch (Exception e) {
            if (Constants.DEBUG) {
                Log.d(TAG, "Exception launching dialog.");
            }
        }
    }

    public void onRouterContacted() {

        if (Constants.DEBUG) {
            Log.d(TAG, "showProgressContainer");
        }

        // The progress area is shown here too, so state 3 arriving without a prior state 2 still
        // reaches the same screen.
        rootView.findViewById(R.id.sync_four_qrContainer).setVisibility(View.GONE);
        rootView.findViewById(R.id.sync_four_progressContainer).setVisibility(View.VISIBLE);

        beginProgressAnimation();

        // The router status text is replaced by a check mark, and the instructions switch to the
        // server stage.
        rootView.findViewById(R.id.sync_four_routerStatus).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.sync_four_routerStatusImage).setVisibility(View.VISIBLE);

        ImageView routerCheck = (ImageView) rootView.findViewById(R.id.sync_four_routerStatusImage);
        routerCheck.setImageResource(R.drawable.blue_check);

        TextView instructionsTextView = (TextView) rootView.findViewById(R.id.sync_four_instructions_three);
        instructionsTextView.setText(getString(R.string.sync_step_four_instructions_three_server));


        // The router timeout is removed before the server timeout is posted, so only the server
        // timeout message can appear from now on.
        actionTimeoutHandler.removeCallbacksAndMessages(null);
        actionTimeoutHandler.postDelayed(pendingTimeout = new Runnable() {
            @Override
            public void run() {
                pendingTimeout = null;

                FragmentManager fragmentManager = getFragmentManager();

                if (fragmentManager == null) {
                    return;
                }

                try {
                    String timeoutMessage = getString(R.string.sync_step_four_server_timeout);

                    showTimeoutDialog(timeoutMessage);
                }
                catch (Exception e) {
                    if (Constants.DEBUG) {
                        Log.d(TAG, "Exception showing timeout dialog.");
                    }
                }
            }
        }, 40000L);

        CameraSyncActivity activity = (CameraSyncActivity) getActivity();
        String macAddress = activity.getCameraMacAddress();

        // Sign-on results are only logged. Moving on to step five depends solely on
        // connectionState 4.
        performSingleSignOn(macAddress);
    }

    private void performSingleSignOn(final String macAddress) {

        // Two chained requests: first fetch an SSO token, then on success sign on with the current
        // user's varName, that token and the camera MAC address.
        TalmeDor.sharedInstance().requestCameraSSOToken(new ResponseObject<String>() {
            @Override
            public void success(String responseString) {

                // All double quotes are stripped, so a reply of "abc" in quotes becomes abc.
                final String token = responseString.replace("\"", "");
                final String userKey = TalmeDor.sharedInstance().getUser().getVarName();

                TalmeDor.sharedInstance().performSingleSignOn(userKey, token, macAddress, new ResponseObject<String>() {
                    @Override
                    public void success(String responseString) {
                        if (Constants.DEBUG) {
                            Log.d(TAG, "Camera Sign On response: " + responseString);
                        }
                    }

                    @Override
                    public void failed(String errorString) {
                        if (Constants.DEBUG) {
                            Log.d(TAG, "Camera Sign On Error: " + errorString);
                        }
                    }
                });
            }

            @Override
            public void failed(String errorString) {
                if (Constants.DEBUG) {
                    Log.d(TAG, "SSO Token request error: " + errorString);
                }
            }
        }, true);

    }

    private void sendToCameraInfoActivity() {
        Intent infoIntent = new Intent(getActivity(), InfoCameraSyncActivity.class);
        infoIntent.putExtra("layout_tag", R.layout.info_camera_sync);
        startActivity(infoIntent);
    }

    /**
     * Returns a square QR bitmap at least 700 pixels on a side. A 500 pixel view gives 700 by 700,
     * and a 900 pixel view gives 900 by 900. IllegalArgumentException yields null, while
     * WriterException is passed to the caller, which catches it.
     */
    private Bitmap encodeAsBitmap(String str, int actualViewHeight) throws WriterException {

        BitMatrix result;
        Bitmap bitmap;

        int viewHeight;

        if (actualViewHeight < 700) {
            viewHeight = 700;
        }
        else {
            viewHeight = actualViewHeight;
        }

        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        try {
            MultiFormatWriter writer = new MultiFormatWriter();

            result = writer.encode(str, BarcodeFormat.QR_CODE, viewHeight, viewHeight, hints);
        }
        catch (IllegalArgumentException iae) {

            // Unsupported format
            return null;
        }

        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];

        // Pixels are filled row by row at index y * w + x. With w of 700, module (3, 2) lands at
        // index 1403; set modules are black and the rest white.
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The row stride given is viewHeight, which lines up with the pixels array when the matrix
        // width w equals the requested size.
        bitmap.setPixels(pixels, 0, viewHeight, 0, 0, w, h);
        return bitmap;

    }

    /**
     * Builds a looping seven-frame animation at 150 ms per frame, about 1.05 seconds per cycle,
     * starting at sync_3 and wrapping through sync_1 and sync_2. Each call creates and starts a
     * fresh drawable.
     */
    private void beginProgressAnimation() {

        AnimationDrawable animation = new AnimationDrawable();
        animation.addFrame(getResources().getDrawable(R.drawable.sync_3), 150);
        animation.addFrame(getResources().getDrawable(R.drawable.sync_4), 150);
        animation.addFrame(getResources().getDrawable(R.drawable.sync_5), 150);
        animation.addFrame(getResources().getDrawable(R.drawable.sync_6), 150);
        animation.addFrame(getResources().getDrawable(R.drawable.sync_7), 150);
        animation.addFrame(getResources().getDrawable(R.drawable.sync_1), 150);
        animation.addFrame(getResources().getDrawable(R.drawable.sync_2), 150);
        animation.setOneShot(false);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.sync_four_progressImage);
        imageView.setImageDrawable(animation);

        animation.start();
    }

    @Override
    public void onTiwiSocketOpen(String s) {

        if (Constants.DEBUG) {
            Log.d(TAG, "onTiwiSocketOpen: " + s);
        }
    }

    @Override
    public void onTiwiSocketClose(String s) {

        if (Constants.DEBUG) {
            Log.d(TAG, "onTiwiSocketClose: " + s);
        }
    }

    @Override
    public void onTiwiSocketMessage(TiWiSocketResponse tiWiSocketResponse) {

        if (Constants.DEBUG) {
            Log.d(TAG, "onTiwiSocketMessage: " + tiWiSocketResponse.toString());
        }

        // Every UI change made in response is posted through runOnUiThread, so this callback need
        // not arrive on the main thread.
        handleSocketMessage(tiWiSocketResponse);
    }

    @Override
    public void onTiwiSocketError(String s) {

        if (Constants.DEBUG) {
            Log.d(TAG, "onTiwiSocketError: " + s);
        }
    }

    private void handleSocketMessage(TiWiSocketResponse socketResponse) {

        // Notifications for any other device are dropped before any parsing.
        if (!socketResponse.getVarname().equals(gdoVarName)) {
            return;
        }

        // Only attribute-update notifications are handled; any other method leaves the page
        // unchanged.
        if (socketResponse.getMethod().equals("wskAttributeUpdateNtfy")) {

            TiwiAttributeNotification notification = new TiwiAttributeNotification(socketResponse.getVarname(), socketResponse);

            Set<String> keys = notification.getModuleResponseMap().keySet();

            for (String moduleName : keys) {

                ArrayList<TiwiAttribute> attributeList = notification.getModuleResponseMap().get(moduleName);

                // A detached fragment has no activity, so processing of the whole message stops.
                if (getActivity() == null) {
                    return;
                }

                String cameraModuleName = ((CameraSyncActivity) getActivity()).getModuleName();

                // Only attributes of the camera module named by the activity are inspected; other
                // modules in the same notification are skipped.
                if (cameraModuleName.equals(moduleName)) {
                    for (TiwiAttribute attribute : attributeList) {
                        if (Constants.DEBUG) {
                            Log.d(TAG, "ModuleName: " + moduleName + ", " + attribute.getAttributeName());
                        }

                        // Only connectionState is acted on, and only values 2, 3 and 4. For
                        // example, a value of 3 runs onRouterContacted on the UI thread, and 1 or
                        // 5 are ignored.
                        switch (attribute.getAttributeName()) {
                            case "connectionState":
                                final int value = attribute.getIntValue();
                                if (value == 2) {
                                    // Submit Credentials
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showProgressContainer();
                                        }
                                    });
                                } else if (value == 3) {
                                    // Connected to router
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onRouterContacted();
                                        }
                                    });
                                } else if (value == 4) {
                                    // Successfully logged in
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Cancelling all callbacks and clearing pendingTimeout
                                            // ensures no timeout dialog appears after success,
                                            // even across a later pause and resume.
                                            actionTimeoutHandler.removeCallbacksAndMessages(null);
                                            pendingTimeout = null;
                                            nextPressed();
                                        }
                                    });
                                }
                        }
                    }
                }
            }
        }
    }
}
