/*
 * Runs the home screen for garage door openers. Once a user is signed in, it fetches the device
 * list through the shared client and loads each opener's details into a synchronized map keyed by
 * device name. It then draws the selected opener's door, light and module views. Live changes
 * arrive over a web socket: the activity authenticates the socket, subscribes every opener to
 * notifications, routes attribute updates by key prefix into the stored GarageDoor objects, and
 * redraws whatever belongs to the current selection. Door, light, preset and module controls send
 * commands over that socket, while the drawer and settings buttons open other screens with the
 * chosen opener attached. The map and the current device name are the shared state that every
 * redraw and command reads.
 */
package com.quasalor.techtronic.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.settings.AboutActivity;
import com.quasalor.techtronic.activities.settings.AccountSettings;
import com.quasalor.techtronic.activities.settings.ActivityLogActivity;
import com.quasalor.techtronic.activities.settings.EnvironmentSensorActivity;
import com.quasalor.techtronic.activities.settings.FaqActivity;
import com.quasalor.techtronic.activities.settings.GDOSettingsActivity;
import com.quasalor.techtronic.activities.settings.InstallationGuideActivity;
import com.quasalor.techtronic.activities.settings.ModuleMapActivity;
import com.quasalor.techtronic.activities.settings.ParkAssistSettingsActivity;
import com.quasalor.techtronic.activities.settings.SpeakerSettingsActivity;
import com.quasalor.techtronic.activities.settings.SupportActivity;
import com.quasalor.techtronic.activities.settings.TroubleshootingActivity;
import com.quasalor.techtronic.activities.settings.account.GeofenceActivity;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.quasalor.techtronic.fragments.GDODialogWarningFragment;
import com.quasalor.techtronic.modules.BackupChargerModule;
import com.quasalor.techtronic.modules.BluetoothSpeakerModule;
import com.quasalor.techtronic.modules.CameraModule;
import com.quasalor.techtronic.modules.EnvironmentalSensorModule;
import com.quasalor.techtronic.modules.FanModule;
import com.quasalor.techtronic.modules.InflatorModule;
import com.quasalor.techtronic.modules.Module;
import com.quasalor.techtronic.modules.ParkAssistModule;
import com.quasalor.techtronic.util.GDOActivity;
import com.quasalor.techtronic.util.GarageDoor;
import com.quasalor.techtronic.util.GooglePlayChecker;
import com.quasalor.techtronic.util.TiwiGDOCommands;
import com.quasalor.techtronic.util.UIResponseObject;
import com.quasalor.techtronic.util.UserCredentialUtil;
import com.quasalor.techtronic.util.notifications.GDORegistrationIntentService;
import com.mellator.smartvueapiclient.controller.HomeActivity;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebService;
import com.mellator.smartvueapiclient.model.Services.WebSocketService;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.TiwiLogger;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiDevice;
import com.talmedor.models.TiWiSocketResponse;
import com.talmedor.models.TiWiTrigger;
import com.talmedor.models.TiWiUser;
import com.talmedor.models.TiwiAttribute;
import com.talmedor.models.TiwiAttributeNotification;
import com.talmedor.network.SocketListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import static com.talmedor.Constants.DEBUG;

/**
 * Acts as a SocketListener on the shared client. It is added in onCreate and again in
 * authorizeWebSocket, and removed in onDestroy.
 */
public class GdoHomeActivity extends GDOActivity implements SocketListener {
    private final String TAG = "GdoHomeActivity";

    /**
     * True from onCreate/onStart/onResume until onPause. The camera sign-on callbacks check it and drop
     * results that arrive while the screen is paused.
     */
    private boolean isActivityActive;
    /**
     * Counts consecutive failures of the device list request. It resets on start and on every
     * successful list. Failures one to three retry at once; the fourth in a row shows the failure
     * dialog instead.
     */
    private int reloadAttempts = 0;
    /**
     * Counts the list reloads after a failed device detail since onStart. A successful list does
     * not reset it, so a detail that keeps failing reloads three times, then shows the dialog.
     */
    private int detailReloadAttempts = 0;
    /**
     * The shared client used for every device request, socket command, trigger fetch and logout on
     * this screen.
     */
    private TalmeDor client;
    private ImageView garageDoorImage;
    /**
     * Holds one inflated view per module of the selected opener, in module list order.
     * setModulesForGDO empties and refills it on each redraw.
     */
    LinearLayout moduleContainerLayout;
    /**
     * Timer that hides the door progress bar. It is cancelled and replaced on each new door
     * command, so only the newest hide is pending.
     */
    private Timer progressTimer;
    /**
     * Timer for the camera sign-on spinner, managed the same way as progressTimer.
     */
    private Timer ssoProgressTimer;
    ProgressBar progressBar;

    private DrawerLayout mDrawerLayout;
    /**
     * Key into gdoDevices for the opener on screen. When it is null or not in the map, the redraw
     * methods fall back to the not-connected text, the no-door image and the light-off icon.
     */
    private String mCurrentDeviceVarName;
    /**
     * Openers keyed by device name, filled one at a time as detail requests return. Code that
     * walks it copies the keys to an array first.
     */
    private Map<String, GarageDoor> gdoDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before calling super.onCreate, so the layout id is already in place while the base
        // class runs.
        layoutId = R.layout.activity_gdo_home;
        super.onCreate(savedInstanceState);
        isActivityActive = true;

        // Builds the Play update checker on a new background thread and does not wait for it, so
        // onCreate goes on at once.
        checkForUpdate();

        garageDoorImage = (ImageView) findViewById(R.id.home_garageDoorImage);
        moduleContainerLayout = (LinearLayout) findViewById(R.id.home_moduleContainerLayout);
        progressBar = (ProgressBar) findViewById(R.id.home_garageProgress);

        initializeNavigationDrawer();
        setImageHeaderVisible(true);

        TextView headerText = (TextView)findViewById(R.id.home_gdoHeaderText);
        // Header text longer than 22 characters switches to the bold brand font loaded from the
        // app's assets.
        if(headerText.getText().length() > 22) {
            Typeface tp = Typeface.createFromAsset(getAssets(), "TTI-Brand-Bold.otf");
            headerText.setTypeface(tp);
        }
        // The left header button toggles the drawer on the left edge, closing it when open and
        // opening it otherwise.
        enableNavigationDrawer(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });
        // The right header button shows the explore icon and opens the explore screen.
        enableRightButton(true, R.drawable.explore_image, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToExploreActivity();
            }
        });
        gdoDevices = Collections.synchronizedMap(new HashMap<String, GarageDoor>());

        client = TalmeDor.sharedInstance();

        try {
            // The socket address comes from the gdo.socket system property, falling back to a
            // built-in default. The listener is added before the connection starts, so
            // onTiwiSocketOpen can authorize the socket once it opens.
            client.setSocketAddress(System.getProperty("gdo.socket", "wss://tiwi.example/api/wsrpc"));
            client.addSocketListener(this);
            client.startSocketConnection();

            final Intent intent = new Intent(this, GDORegistrationIntentService.class);
            // Push registration only happens for a signed-in user. The Firebase token is fetched
            // asynchronously and handed to the registration service in the "token" extra.
            if(client.getUser() != null) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                // A failed token fetch is only logged, and the registration
                                // service is not started for this launch.
                                if (!task.isSuccessful()) {
                                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                String token = task.getResult();

                                // Pass the token to the service
                                intent.putExtra("token", token);

                                // From Android 8.0 (API 26) on, the service is started with
                                // ContextCompat.startForegroundService; older versions use plain
                                // startService.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    ContextCompat.startForegroundService(GdoHomeActivity.this, intent);
                                } else {
                                    startService(intent);
                                }
                            }
                        });
            }
            else
                Log.d(TAG,"User == NULL. Cannot register for intent.");
        } catch (URISyntaxException | IOException e) {
            // A bad socket URI or an I/O failure during setup is printed, and onCreate still
            // completes.
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start resets both retry counters, so every visit gets three fresh retries for the
        // list and for details. It then reloads the user, the device list and the socket
        // authorization, and sends the logs.
        isActivityActive = true;
        reloadAttempts = 0;
        detailReloadAttempts = 0;

        if(TalmeDor.sharedInstance().getUser()!=null) {
            if(DEBUG) { Log.d(TAG, "loadUserInfo()"); }
            loadUserInfo(TalmeDor.sharedInstance().getUser());
            getGDOList();
            authorizeWebSocket();
            TiwiLogger.sendTiwiLogs(this);
        }
        else
        {
            Log.e("CHECK USER", "USER: "+TalmeDor.sharedInstance().getUser());
            // With no signed-in user, none of the loading runs. The dialog's dismiss handler sends
            // the user back to the entrance screen.
            showLoginFailureDialog(getString(R.string.home_login_error_title), getString(R.string.home_login_error_message));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityActive = false;
        // The drawer is closed when the screen pauses. Any exception while closing it is swallowed
        // and only logged in debug builds.
        try {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } catch(Exception e) {
            if(DEBUG) { Log.d(TAG, "Exception closing drawerView " + e); }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Teardown order: stop receiving socket callbacks, ask the server to clear notification
        // subscriptions, then close the socket. If the clear message fails it is printed, and the
        // socket is still closed.
        TalmeDor.sharedInstance().removeSocketListener(this);
        try {
            client.sendMessage(TiwiGDOCommands.clearSubscriptions());
        } catch (IOException e) {
            e.printStackTrace();
        }
        client.closeSocketConnection();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results from child screens. After code 99 the selection stays empty until a
        // device detail arrives in a later getGDOList run, which then selects that device. The
        // geofence result opens the geofence screen with every opener. Other codes are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        if(DEBUG) { Log.d(TAG, "Request: " + requestCode + ", Result: " + resultCode); }
        // result 99 drops the current device selection
        if(resultCode == 99) mCurrentDeviceVarName = null;
        else if(resultCode == AccountSettings.GEOFENCE_RESULT) sendToGeoFence();
    }

    private void checkForUpdate()
    {
         new Thread(new Runnable() {
             @Override
             public void run() {
                 // Only construction is done here. Whatever the checker does with the activity and
                 // the true flag happens inside its own constructor.
                 new GooglePlayChecker(GdoHomeActivity.this, true);
             }
         }).start();
    }

    /**
     * Two-stage load: one list request, then a detail request for each listed device that is not a
     * hub. The map is cleared when the list arrives and refilled as details return, so for a
     * moment it can be empty or only partly filled.
     */
    private void getGDOList() {
        client.getDevices(new UIResponseObject<List<TiWiDevice>>(this) {
            @Override
            public void response(List<TiWiDevice> value) {
                reloadAttempts = 0;
                // The map is cleared but the selection is kept, so a previously selected opener is
                // selected again when its detail comes back.
                gdoDevices.clear();
                int devicesFound = 0;
                for(final TiWiDevice device : value)
                {
                    if(DEBUG) { Log.d(TAG, "Device: " + device.getRaw()); }

                    // Devices of type gda500hub are skipped completely: no detail request, no
                    // subscription, and no count.
                    if( device.getDeviceType().equals("gda500hub")) {
                        continue;
                    }

                    devicesFound++;
                    client.getDevice(device.getVarName(), new UIResponseObject<TiWiDevice>(GdoHomeActivity.this) {
                        @Override
                        public void response(TiWiDevice value) {
                            if(DEBUG) { Log.d(TAG, "Device Detail: " + value.getVarName() + ", " + value.getRaw()); }
                            // Each detail response replaces any stored GarageDoor for that name
                            // with a new one built from the raw device data.
                            gdoDevices.put(value.getVarName(), new GarageDoor(value.getVarName(), value.getRaw()));
                            // The first detail to arrive while nothing is selected becomes the
                            // selection. With several openers, which one wins depends on response
                            // order.
                            if(mCurrentDeviceVarName == null) { mCurrentDeviceVarName = value.getVarName(); }
                            // The selected opener is redrawn on every detail response, even when
                            // the detail belongs to another device.
                            setUserInterfaceForSelectedGDO();

                            try {
                                // Subscribes this device to attribute notifications. A send
                                // failure is printed, and triggers are still fetched.
                                client.sendMessage(TiwiGDOCommands.subscribeNotifications(value.getVarName()));
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            // Triggers for all openers are fetched again after each detail, and
                            // getTriggers adds each one to its matching door.
                            getTriggers();
                        }

                        @Override
                        public void error(String message) {
                            if(DEBUG) { Log.d(TAG, "Issue retrieving individual device. Error: " + message); }
                            // A failed detail fetch reloads the whole list, at most three times
                            // per start; after that it shows the failure dialog.
                            if(++detailReloadAttempts > 3) {
                                showFailureDialogAndReloadDevices(getString(R.string.activity_launch_error_title), getString(R.string.activity_launch_error_message));
                            } else {
                                // Each failing detail reissues the whole list request, which in
                                // turn requests details for every device again.
                                getGDOList();
                            }
                        }
                    },true);
                }

                // devicesFound does not count hubs, so a list of only hubs is handled like an
                // empty list.
                if(devicesFound > 0)
                {
                    // Example: one opener plus one hub gives devicesFound 1, so both arrows are
                    // hidden. Two openers give 2 and show them.
                    if(devicesFound > 1) {
                        findViewById(R.id.home_cycleBackImage).setVisibility(View.VISIBLE);
                        findViewById(R.id.home_cycleForwardImage).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.home_cycleBackImage).setVisibility(View.GONE);
                        findViewById(R.id.home_cycleForwardImage).setVisibility(View.GONE);
                    }
                }
                else
                {
                    // A list with no openers clears module views and status, and shows the overlay for
                    // adding an opener.
                    setUserInterfaceForNoGDO();
                    // The add overlay stays visible until enableInteractionButtons hides it once
                    // some detail arrives.
                    findViewById(R.id.home_addImageOverlay).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void error(String message) {
                if(DEBUG) { Log.d(TAG, "getDevices() error - " + message); }
                // The list request is retried at once with no delay. See reloadAttempts for the
                // limit.
                reloadAttempts++;
                if(reloadAttempts > 3) {
                    showFailureDialogAndReloadDevices(getString(R.string.activity_launch_error_title), getString(R.string.activity_launch_error_message));
                } else {
                    getGDOList();
                }
            }
        },true);
    }

    /**
     * Redraws everything for the current selection. setModulesForGDO touches views directly on the
     * calling thread, while the other steps post their work with runOnUiThread.
     */
    private void setUserInterfaceForSelectedGDO() {
        enableInteractionButtons();
        setImageForDoorPosition();
        setTextForDoorState();
        setButtonForLightState();
        setModulesForGDO();
    }

    /**
     * Leaves the door image and the light icon as they were. Only the modules, arrows and status
     * text are reset.
     */
    private void setUserInterfaceForNoGDO() {
        moduleContainerLayout.removeAllViews();
        findViewById(R.id.home_cycleBackImage).setVisibility(View.GONE);
        findViewById(R.id.home_cycleForwardImage).setVisibility(View.GONE);
        setTextForDoorState();
    }

    /**
     * Takes a View so it can serve as a click handler. The drawer's "add opener" item also calls
     * it with the clicked row.
     */
    public void addGDO(View view) {
        startActivity(new Intent(this, InstallActivity.class));
    }

    private void loadUserInfo(TiWiUser user)
    {
        if(DEBUG) { Log.d(TAG, "User: " + user.getVarName() + ", " + user.getId() + ", " + user.username()); }
        TextView userName = (TextView)findViewById(R.id.home_user_name);
        // Shows the username when there is one, otherwise the user's device name.
        String name = (user.username() != null) ? user.username() : user.getVarName();

        // Example: a 25-character name becomes its first 20 characters plus "...", 23 characters
        // in all. A name of exactly 22 is shown whole.
        if(name.length() > 22)
        {
            name = name.substring(0, 20) + "...";
        }
        userName.setText(name);

        try {
            // Any failure while loading or decoding the stored photo is printed, and the drawer
            // keeps its default image.
            Bitmap bm = retrieveBitmapFromPreferences();
            if (bm != null) {
                ImageView img = (ImageView) findViewById(R.id.home_drawer_user_image);
                img.setImageBitmap(bm);
            }
        } catch(Exception e) { e.printStackTrace(); }
    }

    private Bitmap retrieveBitmapFromPreferences() {
        // The photo is kept as a Base64 string per user name, and an empty stored value returns
        // null. BitmapFactory.decodeStream also returns null when the bytes are not a decodable
        // image.
        String image64 = UserCredentialUtil.getUserPhoto(this, TalmeDor.sharedInstance().getUser().getVarName());
        if (image64.equals("")) {
            return null;
        }
        byte[] decodedString = Base64.decode(image64, Base64.DEFAULT);
        return BitmapFactory.decodeStream(new ByteArrayInputStream(decodedString));
    }

    private void initializeNavigationDrawer() {
        // The order of these items must match the position cases in DrawerItemClickListener.
        // Reordering one without the other opens the wrong screen.
        String[] drawerItems =
        {
            getString(R.string.activity_home_nav_settings),
            getString(R.string.activity_home_nav_add_opener),
            getString(R.string.activity_home_nav_activity_log),
            getString(R.string.activity_home_nav_module_map),
            getString(R.string.activity_home_nav_installation_guide),
            getString(R.string.activity_home_nav_troubleshooting),
            getString(R.string.activity_home_nav_faq),
            getString(R.string.activity_home_nav_support),
            getString(R.string.activity_about),
            getString(R.string.activity_home_nav_sign_out)
        };
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerListView = (ListView) findViewById(R.id.drawer_listView);
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) { }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Raises the opened drawer above its sibling views and requests a layout pass so
                // the new drawing order takes effect.
                drawerView.bringToFront();
                mDrawerLayout.requestLayout();
            }
            @Override
            public void onDrawerClosed(View drawerView) { }
            @Override
            public void onDrawerStateChanged(int newState) { }
        });

        drawerListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, drawerItems));
        drawerListView.setOnItemClickListener(new GdoHomeActivity.DrawerItemClickListener());
    }

    /**
     * Authenticates the socket with the user's name and API key, then registers this activity as a
     * listener again. It runs on every start and every socket open, and does nothing without a
     * user.
     */
    private void authorizeWebSocket()
    {
        try {
            if(client.getUser() == null) { return; }
            client.sendMessage(TiwiGDOCommands.authenticateSocket(client.getUser().getVarName(), client.getUser().getApiKey()));
            TalmeDor.sharedInstance().addSocketListener(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTiwiSocketOpen(String s) {
        if(DEBUG) { Log.d(TAG, "onTiwiSocketOpen: " + s); }
        // Reauthorizes on every open, so a reconnected socket is authenticated again before
        // notifications can be subscribed.
        authorizeWebSocket();
    }

    @Override
    public void onTiwiSocketClose(String s) {
        if(DEBUG) { Log.d(TAG, "onTiwiSocketClose: " + s); }
    }

    @Override
    public void onTiwiSocketMessage(TiWiSocketResponse tiWiSocketResponse) {
        // A response with id 3 makes every opener in the map subscribe to notifications again,
        // walking a copied key array.
        if(tiWiSocketResponse.getId()==3)
        {
            String[] keys = gdoDevices.keySet().toArray(new String[gdoDevices.size()]);
            for(String key : keys)
            {
                try {
                    client.sendMessage(TiwiGDOCommands.subscribeNotifications(key));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only wskAttributeUpdateNtfy messages change stored state. Every other method is ignored
        // apart from the id check above.
        if(tiWiSocketResponse.getMethod().equals("wskAttributeUpdateNtfy"))
        {
            TiwiAttributeNotification attribute = new TiwiAttributeNotification(tiWiSocketResponse.getVarname(), tiWiSocketResponse);
            handleTiwiAttributeNotification(attribute);
        }
    }

    @Override
    public void onTiwiSocketError(String s) {
        if(DEBUG) { Log.d(TAG, "onTiwiSocketError: " + s); }
    }

    private void performLogOut() {
        // The stored password is cleared before the logout request. Both success and failure go to
        // the entrance screen, so a failed logout still leaves this screen.
        UserCredentialUtil.writePassword(this, "");
        client.logout(new ResponseObject<String>() {
            @Override
            public void success(String value) {
                if(DEBUG) { Log.d(TAG, "Logout success."); }
                sendToEntranceActivity();
            }

            @Override
            public void failed(String errorMessage) {
                if(DEBUG) { Log.d(TAG, "Logout failed."); }
                sendToEntranceActivity();
            }
        },true);
    }

    /**
     * Lockout disables and darkens the preset, open and close buttons but leaves the light button
     * alone. It posts to the UI thread, so socket callbacks can call it directly.
     */
    private void disableLockoutButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.home_presetGDOButton).setEnabled(false);
                findViewById(R.id.home_openGDOButton).setEnabled(false);
                findViewById(R.id.home_closeGDOButton).setEnabled(false);

                ((ImageButton)findViewById(R.id.home_presetGDOButton)).setImageResource(R.drawable.preset_dark);
                ((ImageButton)findViewById(R.id.home_openGDOButton)).setImageResource(R.drawable.gdo_buttons_open_dark);
                ((ImageButton)findViewById(R.id.home_closeGDOButton)).setImageResource(R.drawable.gdo_buttons_close_dark);
            }
        });
    }

    private void enableInteractionButtons() {
        // The settings button passes the current GarageDoor as a Serializable extra; with no
        // selection the extra is null. A result code of 99 from that screen clears the selection
        // in onActivityResult.
        findViewById(R.id.home_moreButtonImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GdoHomeActivity.this, GDOSettingsActivity.class);
                intent.putExtra("settings_garage_door", (Serializable) gdoDevices.get(mCurrentDeviceVarName));
                startActivityForResult(intent, 0);
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ImageButton)findViewById(R.id.home_presetGDOButton)).setImageResource(R.drawable.gdo_buttons_preset);
                ((ImageButton)findViewById(R.id.home_openGDOButton)).setImageResource(R.drawable.gdo_buttons_open);
                ((ImageButton)findViewById(R.id.home_closeGDOButton)).setImageResource(R.drawable.gdo_buttons_close);
                // A drawn opener hides the add overlay that getGDOList shows for an empty list.
                findViewById(R.id.home_addImageOverlay).setVisibility(View.GONE);

                if(gdoDevices.containsKey(mCurrentDeviceVarName))
                {
                    // The open button is disabled and darkened while the door reports fully open,
                    // unless disableDoorButton skips the door's type.
                    boolean disable = gdoDevices.get(mCurrentDeviceVarName).getDoorFullyOpen();
                    if(disable) { disableDoorButton(true); }
                    else {
                        findViewById(R.id.home_openGDOButton).setEnabled(true);
                        ((ImageButton)findViewById(R.id.home_openGDOButton)).setImageResource(R.drawable.gdo_buttons_open);
                    }
                }
                // Click handlers read port, module id and state from the map at click time, so
                // they act on whichever opener is selected then, not when the handler was set.
                findViewById(R.id.home_openGDOButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(gdoDevices.containsKey(mCurrentDeviceVarName)) {
                                int port = gdoDevices.get(mCurrentDeviceVarName).getDoorPort();
                                int moduleId = gdoDevices.get(mCurrentDeviceVarName).getDoorModuleId();
                                client.sendMessage(TiwiGDOCommands.openCommand(mCurrentDeviceVarName, port, moduleId));
                                // Example: doorState 0 sends open, shows the progress bar for 1500
                                // ms and disables open. doorState 1 still sends the command but
                                // shows no progress.
                                boolean isOpen = (gdoDevices.get(mCurrentDeviceVarName).getDoorState() == 1);
                                if (!isOpen) {
                                    startProgressBar(false);
                                    disableDoorButton(true);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

                if(gdoDevices.containsKey(mCurrentDeviceVarName))
                {
                    // The close button is disabled while doorState is 0, the same value the close
                    // handler treats as already closed.
                    boolean disable = (gdoDevices.get(mCurrentDeviceVarName).getDoorState() == 0);
                    if(disable) { disableDoorButton(false); }
                    else {
                        findViewById(R.id.home_closeGDOButton).setEnabled(true);
                        ((ImageButton)findViewById(R.id.home_closeGDOButton)).setImageResource(R.drawable.gdo_buttons_close);
                    }
                }
                findViewById(R.id.home_closeGDOButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(gdoDevices.containsKey(mCurrentDeviceVarName)) {
                                int port = gdoDevices.get(mCurrentDeviceVarName).getDoorPort();
                                int moduleId = gdoDevices.get(mCurrentDeviceVarName).getDoorModuleId();
                                client.sendMessage(TiwiGDOCommands.closeCommand(mCurrentDeviceVarName, port, moduleId));
                                // A close on a door whose state is not 0 shows the progress bar
                                // for the longer 6000 ms and disables close until the timer ends.
                                boolean isClosed = (gdoDevices.get(mCurrentDeviceVarName).getDoorState() == 0);
                                if (!isClosed) {
                                    startProgressBar(true);
                                    disableDoorButton(false);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

                findViewById(R.id.home_lightCommandButton).setEnabled(true);
                findViewById(R.id.home_lightCommandButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mCurrentDeviceVarName == null) { return; }
                        try {
                            if(gdoDevices.containsKey(mCurrentDeviceVarName)) {
                                // The new light state is computed once, and the icon changes at
                                // once from that value. The command sends the same inverted state.
                                // The stored light state only changes when a lightState
                                // notification reaches handleLightChange.
                                boolean newLightStatus = !gdoDevices.get(mCurrentDeviceVarName).getLightState();
                                int lightPort = gdoDevices.get(mCurrentDeviceVarName).getLightPort();
                                int lightModuleId = gdoDevices.get(mCurrentDeviceVarName).getLightModuleId();
                                setButtonForLightState(newLightStatus);
                                client.sendMessage(TiwiGDOCommands.toggleLight(mCurrentDeviceVarName, lightModuleId, lightPort, !gdoDevices.get(mCurrentDeviceVarName).getLightState()));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Preset is enabled here but can be turned off again by the checks at the end of
                // this run.
                findViewById(R.id.home_presetGDOButton).setEnabled(true);
                findViewById(R.id.home_presetGDOButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(gdoDevices.containsKey(mCurrentDeviceVarName)) {
                                int port = gdoDevices.get(mCurrentDeviceVarName).getDoorPort();
                                int moduleId = gdoDevices.get(mCurrentDeviceVarName).getDoorModuleId();
                                client.sendMessage(TiwiGDOCommands.presetCommand(mCurrentDeviceVarName, port, moduleId));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The lockout and preset checks run last, so they override the buttons enabled
                // earlier in this same run.
                if(mCurrentDeviceVarName == null) { return; }
                if(gdoDevices.containsKey(mCurrentDeviceVarName))
                {
                    // op mode 2 locks the door controls
                    if(gdoDevices.get(mCurrentDeviceVarName).isVacationMode() || gdoDevices.get(mCurrentDeviceVarName).getOpMode() == 2) {
                        disableLockoutButtons();
                    } else {
                        // A preset position of 0 disables and darkens the preset button. Vacation
                        // mode or op mode 2 takes priority and disables all three door buttons.
                        if(gdoDevices.get(mCurrentDeviceVarName).getPresetPosition() == 0)
                        {
                            findViewById(R.id.home_presetGDOButton).setEnabled(false);
                            ((ImageButton)findViewById(R.id.home_presetGDOButton)).setImageResource(R.drawable.preset_dark);
                        }
                    }
                }
            }
        });
    }

    /**
     * For door types GD126 and GD201 nothing is disabled. For other types, true targets the open
     * button and false the close button. It reads the current opener from the map, so a selection
     * must exist.
     */
    private void disableDoorButton(boolean upButton) {
        if(!"GD126".equals(gdoDevices.get(mCurrentDeviceVarName).getType()) && !"GD201".equals(gdoDevices.get(mCurrentDeviceVarName).getType())) {
            if (upButton) {
                findViewById(R.id.home_openGDOButton).setEnabled(false);
                ((ImageButton) findViewById(R.id.home_openGDOButton)).setImageResource(R.drawable.gdo_buttons_open_dark);
            } else {
                findViewById(R.id.home_closeGDOButton).setEnabled(false);
                ((ImageButton) findViewById(R.id.home_closeGDOButton)).setImageResource(R.drawable.gdo_buttons_close_dark);
            }
        }
    }

    /**
     * Steps the selection through the map's keys in the order toArray returns them, wrapping at
     * both ends, then redraws.
     */
    public void cycleSelectedGDO(View caller) {
        String currentKey = mCurrentDeviceVarName;
        String[] keys = gdoDevices.keySet().toArray(new String[gdoDevices.size()]);
        // If the current key is not found (null or no longer listed), the selection becomes null.
        // Every view then shows the not-connected state.
        String newKey = null;

        // Example with keys [A, B, C]: back from A wraps to C, and back from B gives A.
        if(caller.getId() == R.id.home_cycleBackImage) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(currentKey)) {
                    if (i == 0) {
                        newKey = keys[keys.length - 1];
                        break;
                    }
                    newKey = keys[i - 1];
                    break;
                }
            }
        } else {
            // Forward from C wraps to A, and forward from A gives B. Keys are unique, so after a
            // match no later key matches and newKey keeps keys[i + 1].
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(currentKey)) {
                    if (i == keys.length - 1) {
                        newKey = keys[0];
                        break;
                    }
                    newKey = keys[i + 1];
                }
            }
        }
        mCurrentDeviceVarName = newKey;
        setUserInterfaceForSelectedGDO();
    }

    private void setTextForDoorState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The firmware text is only set when an opener is shown. The not-connected branch
                // leaves the last firmware value on screen.
                if(mCurrentDeviceVarName != null && gdoDevices.containsKey(mCurrentDeviceVarName)) {
                    ((TextView) findViewById(R.id.home_garageDoorStatus)).setText(gdoDevices.get(mCurrentDeviceVarName).getDoorStateTextResource(GdoHomeActivity.this));
                    ((TextView) findViewById(R.id.home_garageDoorStatusDetails)).setText(gdoDevices.get(mCurrentDeviceVarName).getDoorStateDetailsText(GdoHomeActivity.this));
                    ((TextView) findViewById(R.id.home_firmwareVersionText)).setText(gdoDevices.get(mCurrentDeviceVarName).getFirmwareVersion());
                } else {
                    ((TextView) findViewById(R.id.home_garageDoorStatus)).setText(R.string.activity_home_not_connected);
                    ((TextView) findViewById(R.id.home_garageDoorStatusDetails)).setText("");
                }
            }
        });

    }

    private void setImageForDoorPosition() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCurrentDeviceVarName != null && gdoDevices.containsKey(mCurrentDeviceVarName)) {
                    // The opener supplies its own image for the current position. With no
                    // selection the no-door image is shown.
                    garageDoorImage.setImageResource(gdoDevices.get(mCurrentDeviceVarName).getDoorPositionImageResource());
                } else {
                    garageDoorImage.setImageResource(R.drawable.temp_no_door);
                }
            }
        });
    }

    private void setButtonForLightState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mCurrentDeviceVarName != null && gdoDevices.containsKey(mCurrentDeviceVarName)) {
                    ((ImageButton)findViewById(R.id.home_lightCommandButton)).setImageResource(gdoDevices.get(mCurrentDeviceVarName).getLightStateImageResource());
                } else {
                    ((ImageButton)findViewById(R.id.home_lightCommandButton)).setImageResource(R.drawable.gdo_buttons_light_off);
                }
            }
        });
    }

    /**
     * Sets the light icon from a given value instead of the stored state. The light click uses it
     * to show the new state before the server confirms.
     */
    private void setButtonForLightState(final boolean newStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(newStatus) { ((ImageButton)findViewById(R.id.home_lightCommandButton)).setImageResource(R.drawable.gdo_buttons_light_on); }
                else { ((ImageButton)findViewById(R.id.home_lightCommandButton)).setImageResource(R.drawable.gdo_buttons_light_off); }
            }
        });
    }

    /**
     * Op mode 1 shows the warning dialog without lockout, and op mode 2 shows the lockout dialog
     * and disables the door buttons. Other values change nothing here.
     */
    private void updateInterfaceForOpModeChange(final int opMode) {
        if(opMode == 1) { showWarningDialog(false); }
        else if(opMode == 2) { showWarningDialog(true); disableLockoutButtons(); }
    }

    //region SEND TO OTHER ACTIVITIES
    private void sendToEntranceActivity() {
        // The entrance screen replaces this one, and finish removes it from the back stack.
        startActivity(new Intent(this, EntranceActivity.class));
        finish();
    }

    private void sendToAccountSettingsActivity() {
        // Started for a result so onActivityResult can react to the account screen's codes,
        // including GEOFENCE_RESULT.
        startActivityForResult(new Intent(this, AccountSettings.class), 0);
    }

    private void sendToActivityLogActivity() {
        Intent intent = new Intent(this, ActivityLogActivity.class);
        // Passes the current GarageDoor, which is null when nothing is selected.
        intent.putExtra("activity_log_garage_door", gdoDevices.get(mCurrentDeviceVarName));
        startActivity(intent);
    }

    private void sendToModuleMapActivity() {
        Intent intent = new Intent(this, ModuleMapActivity.class);
        intent.putExtra("module_map_garage_door", gdoDevices.get(mCurrentDeviceVarName));
        startActivity(intent);
    }

    private void sendToInstallationGuideActivity() {
        startActivity(new Intent(this, InstallationGuideActivity.class));
    }

    private void sendToTroubleshootingActivity() {
        startActivity(new Intent(this, TroubleshootingActivity.class));
    }

    private void sendToFaqActivity() { startActivity(new Intent(this, FaqActivity.class)); }

    private void sendToSupportActivity() { startActivity(new Intent(this, SupportActivity.class)); }

    private void sendToAboutActivity() { startActivity(new Intent(this, AboutActivity.class)); }

    private void sendToGeoFence() {
        // Copies every opener into an ArrayList so the whole list can travel as one Serializable
        // extra.
        List<GarageDoor> list = new ArrayList<GarageDoor>(gdoDevices.values());
        Intent intent = new Intent(this, GeofenceActivity.class);
        intent.putExtra("GDO_LIST", (Serializable) list);
        startActivity(intent);
    }

    private void sendToExploreActivity() {
        startActivity(new Intent(this, ExploreActivity.class));
    }
    //endregion

    //region DIALOG METHODS
    private void showWarningDialog(boolean lockout) {
        // Removes any dialog already shown under the "alert" tag before showing the new one. Any
        // exception is printed, and no dialog appears.
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
            }
            GDODialogWarningFragment dialog = GDODialogWarningFragment.newInstance(lockout);
            dialog.show(getSupportFragmentManager(), "alert");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region MODULE LOGIC METHODS
    private void handleTiwiAttributeNotification(TiwiAttributeNotification tiwiNotification) {
        // Notifications for devices not in the map are dropped. Each module key is then routed by
        // prefix: masterUnit, garageDoor_ and garageLight_ have their own handlers, and anything
        // else goes to the modules.
        if(!gdoDevices.containsKey(tiwiNotification.getVarName()))
        {
            if(DEBUG) { Log.d(TAG, "Received Notification from GDO not in list: " + tiwiNotification.getVarName()); }
            return;
        }

        final String varName = tiwiNotification.getVarName();
        if(gdoDevices.get(varName) == null) { return; }

        Iterator<String> iterator = tiwiNotification.getModuleResponseMap().keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            ArrayList<TiwiAttribute> values = tiwiNotification.getModuleResponseMap().get(key);

            if(key.startsWith("masterUnit")) {
                handleMasterUnitChange(varName, values);
            } else if(key.startsWith("garageDoor_")) {
                handleDoorChange(varName, values);
            } else if(key.startsWith("garageLight_")) {
                handleLightChange(varName, values);
            } else {
                handleModuleChange(varName, key, values);
            }
        }
    }

    private void handleMasterUnitChange(String varName, ArrayList<TiwiAttribute> values) {
        // Only lastSeen and appVersion are stored, and other attributes are ignored. The status
        // text refreshes only when this opener is the one on screen.
        boolean isCurrent = varName.equals(mCurrentDeviceVarName);
        for (TiwiAttribute value : values) {
            switch (value.getAttributeName()) {
                case "lastSeen": gdoDevices.get(varName).setLastSeenTime(value.getLongValue()); break;
                case "appVersion": gdoDevices.get(varName).setFirmwareVersion(value.getStringValue()); break;
            }
        }
        if(isCurrent) { setTextForDoorState(); }
    }

    private void handleModuleChange(String varName, String key, ArrayList<TiwiAttribute> values) {
        if(gdoDevices.get(varName) == null) { return; }
        // A modulePort_ key reloads the whole device list instead of updating modules in place.
        // For other keys every module receives the key and values, and consumeAttributes decides
        // whether they apply.
        if (key.startsWith("modulePort_")) { getGDOList(); return; }
        for(int z = 0; z < gdoDevices.get(varName).getModuleList().size(); z++) {
            gdoDevices.get(varName).getModuleList().get(z).consumeAttributes(key, values);
        }
        if(varName.equals(mCurrentDeviceVarName)) {
            if(DEBUG) { Log.d(TAG, "updating modules"); }
            // Only the selected opener's module views are rebuilt, and the rebuild is posted to
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setModulesForGDO();
                }
            });
        }
    }

    private void handleDoorChange(String varName, ArrayList<TiwiAttribute> values) {
        GarageDoor door = gdoDevices.get(varName);
        // All attributes are applied first and the screen is refreshed once afterwards, so the
        // buttons see the final state.
        if(door == null) { return; }
        boolean isCurrent = varName.equals(mCurrentDeviceVarName);
        for (TiwiAttribute value : values) {
            switch (value.getAttributeName()) {
                case "doorState":
                    door.setDoorState(value.getIntValue());
                    break;
                case "doorPosition":
                    door.setDoorPosition(value.getIntValue());
                    break;
                case "presetPosition":
                    door.setPresetPosition(value.getIntValue());
                    break;
                case "maxDoorPosition":
                    door.setMaxDoorPosition(value.getIntValue());
                    break;
                case "sensorFlag":
                    door.setSensorFlagState(value.getBooleanValue());
                    break;
                case "opMode":
                    door.setOpMode(value.getIntValue());
                    if(isCurrent) {
                        // The op mode dialogs only appear for the opener on screen. Other openers
                        // just store the value.
                        updateInterfaceForOpModeChange(value.getIntValue());
                    }
                    break;
                case "vacationMode":
                    boolean vacationValue = value.getBooleanValue();
                    door.setVacationMode(vacationValue);
                    // Vacation on locks the buttons at once. Vacation off is handled by the
                    // enableInteractionButtons call below, which enables them again.
                    if(isCurrent && vacationValue == true) { disableLockoutButtons(); }
                    break;
            }
        }
        // For the current opener, the text, image and buttons are redrawn and triggers are fetched
        // again after each door update.
        if(isCurrent) { setTextForDoorState(); setImageForDoorPosition(); enableInteractionButtons(); getTriggers(); }
    }

    private void handleLightChange(String varName, ArrayList<TiwiAttribute> values) {
        boolean isCurrent = varName.equals(mCurrentDeviceVarName);
        // Light updates change only the stored state and timer, and the icon redraws only for the
        // current opener.
        if(gdoDevices.get(varName) == null) { return; }
        for (TiwiAttribute value : values) {
            switch (value.getAttributeName()) {
                case "lightState": gdoDevices.get(varName).setLightState(value.getBooleanValue()); break;
                case "lightTimer": gdoDevices.get(varName).setLightTimer(value.getIntValue()); break;
            }
        }
        if(isCurrent) { setButtonForLightState(); }
    }

    /**
     * Passes the opener name, module key, camera address and connection state to the camera
     * pairing screen.
     */
    private void sendToCameraSyncActivity(String moduleKey, String mac, int connectionState) {
        Intent intent = new Intent(this, CameraSyncActivity.class);
        intent.putExtra("gdo_varName", mCurrentDeviceVarName);
        intent.putExtra("module_name", moduleKey);
        intent.putExtra("mac_address", mac);
        intent.putExtra("connection_state", connectionState);
        startActivity(intent);
    }

    private void performSingleSignOn(final String macAddress) {
        // The camera helper and web service are configured with the app and environment ids before
        // any token request.
        SMVMellatorHelper.configure("YOUR_APP_ID", "YOUR_ENVIRONMENT_ID", false, null);
        WebService.getInstance().appID = "YOUR_APP_ID";
        WebService.getInstance().environmentID = "YOUR_ENVIRONMENT_ID";

        TalmeDor.sharedInstance().requestCameraSSOToken(new ResponseObject<String>() {
            @Override
            public void success(String value) {
                // Double quotes are stripped from the token. For example, a value of "abc" in
                // quotes becomes abc.
                String temp = value.replace("\"","");
                Log.d(TAG,"SSO Token response received");
                TalmeDor.sharedInstance().performSingleSignOn(TalmeDor.sharedInstance().getUser().getVarName(), temp, macAddress, new ResponseObject<String>() {
                    @Override
                    public void success(String value) {
                        // A result that arrives after onPause is dropped. The failure callbacks
                        // below do not check this flag.
                        if(!isActivityActive) return;
                        String refresh_token = "";
                        try {
                            JSONObject obj = new JSONObject(value);
                            // A missing or unparsable refresh_token is printed and leaves the
                            // value empty, which shows the failure dialog.
                            refresh_token = obj.getString("refresh_token");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(refresh_token.equals("")) {showSSOFailureDialog("Failed to retrieve credentials from server"); return;}
                        Log.d(TAG, "Perform Login");
                        performLoginProcess(refresh_token);
                    }

                    @Override
                    public void failed(String errorMessage) {
                        if(DEBUG) { Log.d(TAG, "Camera Sign On Error: " + errorMessage); }
                        showSSOFailureDialog(errorMessage);
                    }
                });
            }

            @Override
            public void failed(String errorMessage) {
                showSSOFailureDialog("Token Error: " + errorMessage);
            }
        },true);
    }

    private void performLoginProcess(String refreshToken) {
        // Background and title bar styling are handed to the camera helper before the OAuth
        // exchange.
        SMVMellatorHelper.backgroundDrawable = ContextCompat.getDrawable(this,R.drawable.background_layered);
        SMVMellatorHelper.navigationBarColor = ContextCompat.getColor(this, R.color.background_titlebar);
        SMVMellatorHelper.doFullOauth(refreshToken, new ApiResponse() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Camera Login Success!");
                // Success is always logged, but the camera socket connects and the camera home
                // screen opens only while this screen is active.
                if(!isActivityActive) return;
                WebSocketService.getInstance().connectWebSocket();

                sendToCameraHomeActivity();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(TAG, "Camera Login Failure: " + t.toString());
                showSSOFailureDialog("User authorization failure");
            }
        });
    }

    private void sendToCameraHomeActivity() {
        startActivity(new Intent(this, HomeActivity.class));
    }
    //endregion

    private void sendToSettingsActivity(Module module, Class<?> activityClass) {
        // Passes the module and the current opener name to the given settings screen.
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("settings_module", module);
        intent.putExtra("settings_varName" , mCurrentDeviceVarName);
        startActivity(intent);
    }

    private void sendToSettingsActivity(Module module, Class<?> activityClass, GarageDoor gdo) {
        // Same as the two-argument form, plus the whole GarageDoor under the environment screen's
        // GDO_TAG key.
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("settings_module", module);
        intent.putExtra("settings_varName" , mCurrentDeviceVarName);
        intent.putExtra(EnvironmentSensorActivity.GDO_TAG, gdo);
        startActivity(intent);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions follow the drawerItems order in initializeNavigationDrawer. Position 9
            // logs out, and any other value does nothing.
            if(DEBUG) { Log.d(TAG, "Clicked on nav drawer item " + position); }
            switch(position) {
                case 0: sendToAccountSettingsActivity(); break;
                case 1: addGDO(view); break;
                case 2: sendToActivityLogActivity(); break;
                case 3: sendToModuleMapActivity(); break;
                case 4: sendToInstallationGuideActivity(); break;
                case 5: sendToTroubleshootingActivity(); break;
                case 6: sendToFaqActivity(); break;
                case 7: sendToSupportActivity(); break;
                case 8: sendToAboutActivity(); break;
                case 9: performLogOut();  break;
            }
        }
    }

    //region POPULATE INTERFACE METHODS
    private void setModulesForGDO() {
        // Remove any children from previous selected Opener;
        moduleContainerLayout.removeAllViews();
        // Rebuilds the module views from scratch. With no opener selected the container stays
        // empty.
        if(!gdoDevices.containsKey(mCurrentDeviceVarName)) { return; }
        ArrayList<Module> mList = gdoDevices.get(mCurrentDeviceVarName).getModuleList();
        for(Iterator<Module> iterator = mList.iterator(); iterator.hasNext();) {
            Module module = iterator.next();
            getLayoutInflater().inflate(module.getModuleLayoutResource(), moduleContainerLayout, true);
        }
        View layout;
        // Child i is paired with mList.get(i). This only lines up when each module layout adds
        // exactly one child to the container.
        for(int i = 0; i < moduleContainerLayout.getChildCount(); i++) {
            layout = moduleContainerLayout.getChildAt(i);
            final Module module = mList.get(i);
            final int moduleId = module.getModuleId();
            final int modulePort = module.getPortId();
            switch(moduleId) {
                // Module id 0 is handled as an EnvironmentalSensorModule. The temperature goes
                // through convertToCelsius only when the user's preference is Celsius.
                case 0:
                    TextView temp = (TextView) layout.findViewById(R.id.module_temperature_value);
                    TextView hum = (TextView) layout.findViewById(R.id.module_humidity_value);
                    EnvironmentalSensorModule sensor = (EnvironmentalSensorModule) module;
                    boolean celsius = UserCredentialUtil.getUserPreferenceUsesCelsius(this, TalmeDor.sharedInstance().getUser().getVarName());
                    temp.setText(EnvironmentalSensorModule.getTemperatureValueString(celsius ? EnvironmentalSensorModule.convertToCelsius(sensor.getTempLevel()) : sensor.getTempLevel(), celsius));
                    hum.setText(EnvironmentalSensorModule.getHumidityValueString(sensor.getHumLevel()));
                    layout.findViewById(R.id.module_environment_moreButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendToSettingsActivity(module, EnvironmentSensorActivity.class, gdoDevices.get(mCurrentDeviceVarName));
                        }
                    });
                    break;
                case 1:
                    final Switch parkSwitch = (Switch) layout.findViewById(R.id.module_parking_switch);
                    // The listener is cleared before setChecked, so setting the stored value
                    // cannot send a command through an earlier listener.
                    parkSwitch.setOnCheckedChangeListener(null);
                    parkSwitch.setChecked(((ParkAssistModule)module).isAutoOn());
                    parkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                client.sendMessage(TiwiGDOCommands.turnOnParkingAssistCalibrate(mCurrentDeviceVarName, isChecked, moduleId, modulePort));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    layout.findViewById(R.id.module_parkAssist_moreButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { sendToSettingsActivity(module, ParkAssistSettingsActivity.class); }
                    });
                    break;
                case 2:
                    final Switch speakerSwitch = (Switch) layout.findViewById(R.id.module_speaker_switch);
                    // Toggling the speaker sends the new on state together with the module's
                    // current microphone setting.
                    speakerSwitch.setChecked(((BluetoothSpeakerModule)module).getIsOn());
                    speakerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                client.sendMessage(TiwiGDOCommands.adjustSpeaker(mCurrentDeviceVarName, isChecked, ((BluetoothSpeakerModule)module).getMicEnabled(), moduleId, modulePort));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    layout.findViewById(R.id.module_layout_moreButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { sendToSettingsActivity(module, SpeakerSettingsActivity.class); }
                    });
                    break;
                case 3:
                    SeekBar bar = (SeekBar) layout.findViewById(R.id.module_fanSeekBar);
                    // Speed maps to progress in steps of ten. Example: speed 75 gives progress 7,
                    // and releasing at 7 sends 70.
                    bar.setProgress(((FanModule)module).getSpeed() / 10);
                    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            try {
                                // The fan command is sent only when the user lets go of the bar,
                                // not on each progress change.
                                client.sendMessage(TiwiGDOCommands.setFan(mCurrentDeviceVarName, seekBar.getProgress() * 10, moduleId, modulePort));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                case 4:
                    final Switch inflatorSwitch = (Switch) layout.findViewById(R.id.module_inflator_switch);
                    inflatorSwitch.setOnCheckedChangeListener(null);
                    inflatorSwitch.setChecked(((InflatorModule)module).isOn());
                    inflatorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                client.sendMessage(TiwiGDOCommands.turnOnInflator(mCurrentDeviceVarName, isChecked, moduleId, modulePort));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                case 6:
                    ImageView battery = (ImageView) layout.findViewById(R.id.module_batteryImage);
                    // Module id 6 only shows the battery image for its charge level and has no
                    // controls.
                    battery.setImageResource(((BackupChargerModule)module).getChargeValueResource(this));
                    break;
                case 10:
                    final TextView cameraStatus = (TextView) layout.findViewById(R.id.module_cameraStatus);
                    final View progressBar = layout.findViewById(R.id.module_cameraProgress);
                    final View nextView = layout.findViewById(R.id.camera_next_image);

                    // Module id 10 shows the camera's connection string and sets the next arrow's
                    // click action.
                    cameraStatus.setText(((CameraModule)module).getConnectionStringResource());
                    layout.findViewById(R.id.camera_next_image).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // connection state 4: camera signs on through SSO
                            if(((CameraModule)module).getConnectionState() == 4) {
                                // Connection state 4 starts single sign-on with a 3-second
                                // spinner. Any other state opens the pairing screen with the
                                // current state.
                                startSSOProgressBar(nextView, progressBar);
                                performSingleSignOn(((CameraModule)module).getMacAddress());
                            } else {
                                sendToCameraSyncActivity(module.getModuleKey(), ((CameraModule)module).getMacAddress(), ((CameraModule)module).getConnectionState());
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Shows the door progress bar, then hides it after a fixed delay. When it hides, the button
     * disabled for that command is enabled again, whatever the door's state.
     */
    private void startProgressBar(final boolean closing) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }});

        // Example: an open uses 1500 ms and a close uses 6000 ms.
        int time = 1500;
        if(closing) { time = 6000; }

        // Cancelling the previous timer keeps an older task from hiding the bar or enabling a
        // button too early.
        if(progressTimer != null) { progressTimer.cancel(); }
        TimerTask hideProgress = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the view changes are posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(DEBUG) { Log.d(TAG, "Hiding progress bar."); }
                        if(closing) {
                            findViewById(R.id.home_closeGDOButton).setEnabled(true);
                            ((ImageButton)findViewById(R.id.home_closeGDOButton)).setImageResource(R.drawable.gdo_buttons_close);
                        } else {
                            findViewById(R.id.home_openGDOButton).setEnabled(true);
                            ((ImageButton) findViewById(R.id.home_openGDOButton)).setImageResource(R.drawable.gdo_buttons_open);
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        };
        progressTimer = new Timer();
        progressTimer.schedule(hideProgress, time);
    }

    private void startSSOProgressBar(final View nextView, final View progressView) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextView.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.VISIBLE);
            }});

        // Hides the next arrow and shows the spinner for 3000 ms, no matter when sign-on finishes.
        // An earlier pending timer is cancelled first.
        if(ssoProgressTimer != null) { ssoProgressTimer.cancel(); }
        TimerTask hideProgress = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setVisibility(View.GONE);
                        nextView.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        ssoProgressTimer = new Timer();
        ssoProgressTimer.schedule(hideProgress, 3000);
    }

    private void showFailureDialogAndReloadDevices(String title, final String message)
    {
        // Shows the load failure dialog under the "alert" tag, replacing any earlier one. Its
        // dismiss runs onStart again. If showing fails, this is only logged in debug builds.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");

        try {
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
            }
            final GDODialogFragment dialog = GDODialogFragment.newInstance(title, message);
            dialog.setOnDismissListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls onStart directly, which resets the retry counters and reloads the user,
                    // device list and socket authentication.
                    onStart();
                    dialog.dismiss();
                }
            });
            dialog.show(getSupportFragmentManager(), "alert");
        } catch(Exception e) {
            if(DEBUG) { Log.d(TAG, "Exception launching dialog."); }
        }
    }

    private void showLoginFailureDialog(String title, final String message)
    {
        // The login failure dialog always leads to the entrance screen when dismissed.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");

        try {
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
            }
            final GDODialogFragment dialog = GDODialogFragment.newInstance(title, message);
            dialog.setOnDismissListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendToEntranceActivity();
                }
            });
            dialog.show(getSupportFragmentManager(), "alert");
        } catch(Exception e) {
            if(DEBUG) { Log.d(TAG, "Exception launching dialog."); }
        }
    }

    /**
     * The camera sign-on error dialog has no dismiss action, so the user stays on this screen.
     */
    private void showSSOFailureDialog(String message) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");
            if (prev != null) { ft.remove(prev); ft.commit(); }
            GDODialogFragment dialog = GDODialogFragment.newInstance(getString(R.string.camera_sign_on_error), message);
            dialog.show(getSupportFragmentManager(), "alert");
        } catch(Exception e) { e.printStackTrace(); }
    }
    //endregion

    private void getTriggers() {
        // Fetches all triggers and adds each one to the opener whose name matches it, skipping
        // names not in the map. The status text is refreshed afterwards.
        TalmeDor.sharedInstance().getTriggers(new ResponseObject<List<TiWiTrigger>>() {
            @Override
            public void success(List<TiWiTrigger> value) {
                for(TiWiTrigger trigger : value) {
                    String varName = trigger.getVarName();
                    if(gdoDevices.get(varName) == null) { continue; }
                    gdoDevices.get(varName).addTrigger(trigger);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTextForDoorState();
                    }
                });
            }

            @Override
            public void failed(String errorMessage) {
                if(DEBUG) { Log.d(TAG, "Get Triggers Failed: " + errorMessage); }
            }
        },true);
    }
}
