/*
 * Shows a home screen with a grid of live camera previews for one selected NVR or view from
 * DataCache. It also offers menus to switch the selection, add or detach cameras, and log out.
 * getCameras is the central path: checkIsLive picks the camera list and title, and the choice is
 * saved to preferences. The per-camera maps and arrChannels are then cleared and refilled, and
 * each camera's .SMALL, .RECORDING and .MOTION socket channels get a watch plus fresh listeners
 * that update the maps on the UI thread and refresh the PreviewGridAdapter. Lifecycle methods and
 * the socket connect event re-send watch or ignore for every MAC in arrChannels, so that list must
 * match the cameras shown. Static fields on SMVMellatorHelper carry requests about a camera just
 * added or one to remove, which onResume and onStart act on.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Beans.CameraData;
import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Beans.NVRData;
import com.mellator.smartvueapiclient.model.Beans.ViewData;
import com.mellator.smartvueapiclient.model.Helpers.ReachabilityHelper;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebService;
import com.mellator.smartvueapiclient.model.Services.WebSocketService;
import com.mellator.smartvueapiclient.view.SMVHUD;

import io.socket.emitter.Emitter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every per-camera map below is keyed by CameraData.mac_address exactly as stored, while socket
 * channel names use the upper-cased MAC. Each getCameras call clears all of them together.
 */
public class HomeActivity extends AppCompatActivity
{
    //  Connections
    Map<String,Bitmap> dictPreviews = new HashMap<>();
    /**
     * This class only reads and clears this map. An incoming preview frame is drawn, and "ready"
     * is sent back, only for a MAC that already has an entry here.
     */
    Map<String,ImageView> dictImageViews = new HashMap<>();
    /**
     * Set to false for every camera in getCameras, then overwritten from the camera's .RECORDING
     * channel.
     */
    Map<String,Boolean> dictRecordingDots = new HashMap<>();
    /**
     * Set to false for every camera in getCameras, then overwritten from the "active" field of the
     * .MOTION channel's JSON.
     */
    Map<String,Boolean> dictMotionDots = new HashMap<>();
    /**
     * Becomes true for a MAC once a frame for it has been decoded. A MAC with no frame yet has no
     * entry at all.
     */
    Map<String,Boolean> dictCameraState = new HashMap<>();

    /**
     * Cameras of the current NVR or view as returned by checkIsLive. It is replaced on each
     * getCameras call.
     */
    List<CameraData> camerasList =  new ArrayList<>();
    
    ImageView background;
    GridView gridView;
    Button btnNVR;
    Button btnMoreMenu;
    View circleIsLive;
    TextView lblIsLive;
    SwipeRefreshLayout swipeContainer;
    TextView iconCamera;
    RelativeLayout layoutAddCameras;
    TextView lblNoCameras;
    LinearLayout layoutTopBar;
    CardView cardViewAdd;

    /**
     * Only created in the logout branch of homeMenuSelected. It is dismissed by popToMainActivity
     * or when logout fails.
     */
    private KProgressHUD hud;

    //  Reference data
    Boolean currentIsNVR;
    /**
     * Index into DataCache nvrs when currentIsNVR is true, otherwise into views. checkIsLive
     * resets it to 0 when it is out of range.
     */
    int currentIndex ;
    /**
     * True between onStart and onStop. The socket connect handler rewatches channels only while it
     * is true, so a reconnect in the background sends nothing.
     */
    Boolean isInFocus = true;
    /**
     * Read from the launching intent and defaulting to true; onBackPressed uses it to choose
     * between normal back and moving the task to the background.
     */
    Boolean allowGoBack = true;

    /**
     * The order of steps matters. Views are bound first because getCameras, through checkIsLive,
     * writes to btnNVR, layoutAddCameras and gridView. The connect listener is registered before
     * the first watch is sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MainActivity.isTablet(getApplicationContext()))  //If device is tablet, pull in tablet layout
            setContentView(R.layout.activity_home_tablet);
        else
            setContentView(R.layout.activity_home);

        allowGoBack = getIntent().getBooleanExtra("allowGoBack",true);  // When false, back moves the app to the background.
        ReachabilityHelper.getInstance().init(getApplicationContext());     //  Follow the network type, for adding cameras over Wi-Fi

        // Must run before getCameras; otherwise the view fields it uses would still be null.
        linkViewProperties();
        startSocket();

        //  Load settings from last time (last NVR or view)
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // On first launch nothing is saved, so the defaults select NVR index 0.
        currentIndex = prefs.getInt("lastIndex",0);
        currentIsNVR = prefs.getBoolean("wasNVR",true);
        // Example: a saved view choice with an empty views list switches to NVRs. If both lists
        // are empty, the result is the other kind, and checkIsLive then returns an empty list with
        // the add-cameras layout shown.
        if(!currentIsNVR && DataCache.getInstance().views.isEmpty())        //  If the last choice is a view but there are none, get first NVR instead
            currentIsNVR = true;
        else if(currentIsNVR && DataCache.getInstance().nvrs.isEmpty())     //  If last choice is NVR but there are none, get first view instead
            currentIsNVR = false;

        //  Get the camera's
        getCameras(currentIsNVR,currentIndex);

        /**Screen Size**/
        Display size = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        size.getSize(displaySize);

        /**Device Orientation**/
        Configuration cfg = getResources().getConfiguration();

        // Column layout: a phone in portrait gets 1 column at full width, and a tablet in portrait
        // gets 2. A phone in landscape gets 2, and a tablet in landscape gets 3. Example: a 1920
        // px wide tablet in landscape gets columns of 1920/3 - 10 = 630 px.
        if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            gridView.setNumColumns(1);
            gridView.setColumnWidth(displaySize.x);

            // The tablet case overrides the single-column values set just above.
            if(MainActivity.isTablet(getApplicationContext()))          //If device is tablet, present cameras in two columns
            {
                gridView.setNumColumns(2);
                gridView.setColumnWidth((int)(displaySize.x/2f) - 5);
            }
        }
        else
        {
            gridView.setNumColumns(2);
            gridView.setColumnWidth((int)(displaySize.x/2f) - 5);

            if(MainActivity.isTablet(getApplicationContext()))      //If device is tablet, present cameras in three columns
            {
                gridView.setNumColumns(3);
                gridView.setColumnWidth((int)(displaySize.x/3f) - 10);
            }
        }
    }

    /**
     * Acts only when another screen has set SMVMellatorHelper.cameraMacNewlyAdded. The NVR and
     * view lists are refetched with the refresh spinner showing, and the field is cleared on
     * success and on failure, so later resumes do not repeat this.
     */
    public void goToNewCamera()         //  Go to the newly added camera
    {
        if(SMVMellatorHelper.cameraMacNewlyAdded !=null)
        {
            swipeContainer.setRefreshing(true);
            SMVMellatorHelper.refreshNVRandViewList(new ApiResponse() {
                @Override
                public void onResponse(JSONObject message) {        // If the new camera is found, switch to the first view
                    // A non-null index means the MAC is now listed among the NVRs. The grid then
                    // switches to view 0, not to that NVR, through madeChoice, which also rebuilds
                    // the channels.
                    if(DataCache.getInstance().getNVRIndexWithMAC(SMVMellatorHelper.cameraMacNewlyAdded)!=null)
                    {
                        Log.d("Mac",SMVMellatorHelper.cameraMacNewlyAdded);
                        currentIsNVR = false;
                        currentIndex = 0;
                        madeChoice(currentIsNVR, currentIndex);
                    }
                    swipeContainer.setRefreshing(false);
                    SMVMellatorHelper.cameraMacNewlyAdded = null;
                }
                @Override
                public void onFailure(Throwable error) {
                    Log.d("failed","refreshing list");
                    swipeContainer.setRefreshing(false);
                    SMVMellatorHelper.cameraMacNewlyAdded = null;
                }
            });
        }
    }

    /*****Navigation*****/
    @Override
    public void onBackPressed()
    {
        // With allowGoBack false, back hides the whole task instead of finishing this activity.
        if(allowGoBack)
            super.onBackPressed();
        else
            moveTaskToBack(true);           // Move the app to the background instead of going back
    }

    @Override
    public void onStop()
    {
        // Cleared before ignoring, so a socket reconnect that arrives after this point does not
        // re-send watch.
        isInFocus = false;
        ignoreAllCameras();
        super.onStop();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        isInFocus = true;
        // arrChannels was already filled by getCameras in onCreate, so on first start this
        // re-sends watch for the same channels.
        watchAllCameras();

        // Handles a removal request left by another screen. The camera is looked up by MAC, and
        // the confirmation flow in detachUserFromNVR receives its NVR MAC and id. If the camera is
        // not in the cache, nothing is shown and the request stays as it is.
        if(SMVMellatorHelper.cameraMacToRemove!=null && SMVMellatorHelper.cameraMacToRemove!=null && SMVMellatorHelper.cameraMacToRemove.compareTo("")!=0)
        {
            String macAddress = SMVMellatorHelper.cameraMacToRemove;
            CameraData cameraToRemove = DataCache.getInstance().getCameraByMac(macAddress);
            if(cameraToRemove!=null)
                detachUserFromNVR(cameraToRemove.nvr_mac,cameraToRemove.id);
        }
    }

    @Override
    public void onPause()       //  When leaving homescreen, ignore all cameras
    {
        super.onPause();
        // Both onPause and onStop send ignore, and both onStart and onResume send watch, so each
        // pair can send the same message twice.
        ignoreAllCameras();
    }

    @Override
    public void onResume()  //  When going back to homescreen, rewatch all cameras
    {
        super.onResume();

        // The refresh inside goToNewCamera is asynchronous. watchAllCameras therefore runs first
        // on the current arrChannels, and a switch to the new camera rebuilds the channels later
        // when the response arrives.
        goToNewCamera();

        watchAllCameras();
        Log.d("resume","resumed");
    }

    /****Activity Connections*****/
    void linkViewProperties()
    {
        // Binds every view field used by the rest of the class. setColors runs at the end so its
        // theme values override the layout defaults.
        gridView = (GridView)findViewById(R.id.gridView);
        btnNVR  = (Button) findViewById(R.id.btnNVR);
        btnMoreMenu = (Button) findViewById(R.id.btnMoreMenu);
        circleIsLive = findViewById(R.id.circleLive);
        lblIsLive = (TextView) findViewById(R.id.lblIsLive);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // A pull gesture goes to refreshStream, which stops the spinner when the list request
        // finishes.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshStream();
            }
        });

        background = (ImageView)findViewById(R.id.background);
        // When the isHomevue flag is set, a different background is loaded. setColors can still
        // replace it below when SMVMellatorHelper.backgroundDrawable is set.
        if (SMVMellatorHelper.isHomevue)
        {
            background.setImageDrawable(getResources().getDrawable(R.drawable.homevuebackgroundgauss));
            //Homevue home view background
        }
        iconCamera = (TextView)findViewById(R.id.iconCamera);
        layoutAddCameras = (RelativeLayout)findViewById(R.id.layoutAddCameras);
        lblNoCameras = (TextView)findViewById(R.id.lblNoCameras);
        lblNoCameras.setText("Add");

        /***** Icon font *****/
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fonts/icomoon.ttf");
        // The camera icon is a glyph from the icon font in assets, so the TextView needs this
        // typeface to draw it.
        iconCamera.setTypeface(iconFont);

        // Unless the isS12 or isHomevue flag is set, the more menu is hidden and disabled, so
        // btnMoreMenuPressed cannot be reached.
        if(!SMVMellatorHelper.isS12 && !SMVMellatorHelper.isHomevue)
        {
            btnMoreMenu.setVisibility(View.INVISIBLE);
            btnMoreMenu.setEnabled(false);
        }


        layoutTopBar = (LinearLayout)findViewById(R.id.layoutTopBar);
        cardViewAdd = (CardView)findViewById(R.id.cardViewAdd);

        setColors();
    }

    /**
     * Applies optional theme values from SMVMellatorHelper. A null value leaves the layout's own
     * color or image unchanged.
     */
    void setColors()
    {
        if(SMVMellatorHelper.navigationBarColor!=null)
        {
            layoutTopBar.setBackgroundColor(SMVMellatorHelper.navigationBarColor);
            cardViewAdd.setCardBackgroundColor(SMVMellatorHelper.navigationBarColor);
        }

        if(SMVMellatorHelper.backgroundDrawable!=null)
            background.setImageDrawable(SMVMellatorHelper.backgroundDrawable);


    }

    /**
     * Reconnecting the socket also triggers the connect listener from startSocket, which rewatches
     * arrChannels while in focus. On success the grid is rebuilt for the same selection. On
     * failure the spinner stops and the grid keeps its data.
     */
    void refreshStream()        //  When the user pull to refreshes camera list
    {
        WebSocketService.getInstance().connectWebSocket();
        SMVMellatorHelper.refreshNVRandViewList(new ApiResponse() {
            @Override
            public void onResponse(JSONObject message) {
                getCameras(currentIsNVR, currentIndex);
                swipeContainer.setRefreshing(false);
            }
            @Override
            public void onFailure(Throwable error) {
                Log.d("failed","refreshing list");
                swipeContainer.setRefreshing(false);
            }
        });
    }

    /**
     * Registers the connect listener on the shared socket, once per onCreate.
     */
    void startSocket()
    {
        WebSocketService.getInstance().socket.on("connect", new Emitter.Listener() {                //  Subscribe to socket event: connect for rewatching camera channels
            @Override
            public void call(Object... args) {
                if(isInFocus)
                    watchAllCameras();
            }
        });
    }

    /**
     * Builds each channel name from the upper-cased MAC and a suffix; for example "a1b2c3" gives
     * "A1B2C3.SMALL", "A1B2C3.RECORDING" and "A1B2C3.MOTION". Only the "watch" messages are sent
     * here; the listeners were attached in getCameras.
     */
    void watchAllCameras()
    {
        for(String macAddress: arrChannels)             //  Rewatch all channels
        {
            String smallChannel = macAddress.toUpperCase() + ".SMALL";
            String smallChannelRecording = macAddress.toUpperCase() + ".RECORDING";
            String smallChannelMotion = macAddress.toUpperCase() + ".MOTION";

            WebSocketService.getInstance().socket.emit("watch", smallChannel);
            WebSocketService.getInstance().socket.emit("watch", smallChannelRecording);
            WebSocketService.getInstance().socket.emit("watch", smallChannelMotion);
        }
    }

    /**
     * Mirrors watchAllCameras with the same three channel names per MAC in arrChannels.
     */
    void ignoreAllCameras()                          //  Ignore all cameras
    {
        for(String macAddress: arrChannels)
        {
            String smallChannel = macAddress.toUpperCase() + ".SMALL";
            String smallChannelRecording = macAddress.toUpperCase() + ".RECORDING";
            String smallChannelMotion = macAddress.toUpperCase() + ".MOTION";

            // All three channels are sent "ignore". The local listeners stay registered so that
            // watching again resumes updates.
            WebSocketService.getInstance().socket.emit("ignore", smallChannel);
            WebSocketService.getInstance().socket.emit("ignore", smallChannelRecording);
            WebSocketService.getInstance().socket.emit("ignore", smallChannelMotion);
        }
    }

    /*****Cameras*****/

    void setCircleIsLiveColor(int color)
    {
        // On API 19 and below the background is cast to GradientDrawable and recolored directly.
        // Newer versions tint it with a color filter instead.
        if (Build.VERSION.SDK_INT <= 19) {//For API 19 and below
            ((GradientDrawable)circleIsLive.getBackground()).setColor(color);
        } else {
            circleIsLive.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        // Restores full opacity because checkIsLive sets alpha to 0 when a view is selected.
        circleIsLive.setAlpha(1f);
    }

    /**
     * Returns the camera list of the selected NVR or view and sets the drop-down title. It also
     * toggles the add-cameras layout and, for an NVR, starts an asynchronous online check that
     * updates the live indicator later.
     */
    List<CameraData> checkIsLive(Boolean isNVR, int index)      //  Return list of cameras connected to the currently selected NVR/View
    {
        // The title is cleared first, so an early return for an empty cache leaves the button
        // blank.
        btnNVR.setText("");
        List<CameraData> cameras = new ArrayList<>();
        // The list was created just above and is empty, so this shows the add-cameras layout. The
        // early returns below therefore leave it visible when nvrs or views is empty.
        layoutAddCameras.setVisibility(View.INVISIBLE);
        if(cameras.isEmpty())
            layoutAddCameras.setVisibility(View.VISIBLE);

        String titleText = null;

        if(isNVR)       //  Is NVR instead of view
        {
            if(DataCache.getInstance().nvrs.isEmpty())
                return cameras;

            // An out-of-range index resets both the local copy and currentIndex to 0. Example: a
            // saved index of 3 with only 2 NVRs selects NVR 0.
            if (index >= 0 && index < DataCache.getInstance().nvrs.size()) {}
            else
            {
                currentIndex = 0;
                index = 0;
            }

            NVRData nvr = DataCache.getInstance().nvrs.get(index);
            titleText = nvr.name;
            cameras = nvr.cameras;

            // The response may arrive after the user has switched selection, and it updates the
            // indicator whichever grid is then shown. On failure the indicator keeps its previous
            // text and color.
            WebService.getInstance().isNVROnline(nvr.id, new ApiResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // "online" is read as a string and parsed with Boolean.valueOf. That gives
                        // true only for "true" in any letter case; every other value shows
                        // Offline.
                        if (Boolean.valueOf(response.getJSONObject("message").getString("online")))     //  Set the circle live indicator to be green or red depending if the NVR is live or not
                        {
                           lblIsLive.setText("Live");
                           setCircleIsLiveColor(getResources().getColor(R.color.colorS12Green));
                        }
                        else
                        {
                            lblIsLive.setText("Offline");
                            setCircleIsLiveColor(getResources().getColor(R.color.colorS12Red));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                }
            });
        }
        else           //  Is view instead of NVR
        {
            if(DataCache.getInstance().views.isEmpty())
                return cameras;

            if (index >= 0 && index < DataCache.getInstance().views.size()) {}
            else
            {
                currentIndex = 0;
                index = 0;
            }

            ViewData view = DataCache.getInstance().views.get(index);
            titleText = view.name;
            cameras = view.cameras;

            //  Remove isLive indicator
            lblIsLive.setText("");
            // A view has no single online state, so the indicator is hidden rather than recolored.
            circleIsLive.setAlpha(0f);


        }

        //  Change NVR/View drop down to indicate which is selected
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            btnNVR.setText(titleText + " " + '\u2335');
        else
            btnNVR.setText(titleText);


        // Final visibility of the add-cameras layout, based on the camera list of the selection.
        layoutAddCameras.setVisibility(View.INVISIBLE);
        if(cameras.isEmpty())
            layoutAddCameras.setVisibility(View.VISIBLE);

        return cameras;
    }

    /**
     * MACs, in their stored case, of the cameras whose channels are currently watched.
     * watchAllCameras and ignoreAllCameras iterate it, so it must be cleared and refilled together
     * with the grid.
     */
    List<String> arrChannels = new ArrayList<>();

    /**
     * Rebuilds the grid and socket subscriptions for the selection: it picks the cameras, saves
     * the choice, unsubscribes the old cameras, clears state, installs a new adapter, and then
     * watches and listens on each camera's three channels.
     */
    void getCameras(Boolean isNVR, int index)           //  preview grid of cameras and watch their channel
    {
        camerasList = checkIsLive(isNVR, index);

        // The argument index is what gets saved. If checkIsLive reset an out-of-range index, the
        // next launch resets it again the same way.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();     //  Save what grid loaded
        editor.putInt("lastIndex", index);
        editor.putBoolean("wasNVR", isNVR);
        // commit writes the preferences synchronously before continuing.
        editor.commit();

        // Must run before arrChannels is cleared, since it iterates the previous cameras. Clearing
        // first would leave their channels watched.
        ignoreAllCameras();

        dictImageViews.clear();         //  Clear state of the previously shown cameras
        dictPreviews.clear();
        dictRecordingDots.clear();
        dictMotionDots.clear();
        arrChannels.clear();
        dictCameraState.clear();

        // The adapter receives currentIndex, which checkIsLive may have reset to 0, rather than
        // the argument.
        gridView.setAdapter(new PreviewGridAdapter(this, isNVR, currentIndex));       //  Set to get new grid adapter with new data for the current NVR or view
        ((PreviewGridAdapter) gridView.getAdapter()).isNVR = isNVR;             //  Update new data
        ((PreviewGridAdapter) gridView.getAdapter()).index = currentIndex;
        ((PreviewGridAdapter) gridView.getAdapter()).notifyDataSetChanged();    //  Refresh so grid shows new view
        gridView.invalidateViews();
        gridView.invalidate();

        // Each camera gets its default dot states, a watch on its three channels, and one listener
        // per channel.
        for(CameraData singleCamera: camerasList)
        {
            final String macAddress = singleCamera.mac_address;
            String smallChannel = singleCamera.mac_address.toUpperCase() + ".SMALL";
            String smallChannelRecording = singleCamera.mac_address.toUpperCase() + ".RECORDING";
            String smallChannelMotion = singleCamera.mac_address.toUpperCase() + ".MOTION";

            arrChannels.add(macAddress);
            dictRecordingDots.put(macAddress, false);       //  Add to dictionary
            dictMotionDots.put(macAddress, false);

            WebSocketService.getInstance().socket.emit("watch", smallChannel);      //  Watch socket channel
            WebSocketService.getInstance().socket.emit("watch", smallChannelRecording);
            WebSocketService.getInstance().socket.emit("watch", smallChannelMotion);

            // The socket is shared by the whole app, so listeners from an earlier getCameras call
            // for the same channel are removed before new ones are added. Without this, each
            // refresh would add another handler for every frame.
            WebSocketService.getInstance().socket.off(smallChannel);
            WebSocketService.getInstance().socket.off(smallChannelRecording);
            WebSocketService.getInstance().socket.off(smallChannelMotion);

            WebSocketService.getInstance().socket.on(smallChannel, new Emitter.Listener() {         //  Receive jpeg images of preview images
                @Override
                public void call(final Object... args) {
                    {
                        try {
                            // The payload is expected to be a byte array holding an encoded image.
                            // A wrong type throws and is logged; an undecodable image gives a null
                            // bitmap.
                            byte[] byteArrays = (byte[]) args[0];
                            final Bitmap bMap = BitmapFactory.decodeByteArray(byteArrays, 0, byteArrays.length);

                            // Socket callbacks do not run on the UI thread, so views and the maps
                            // are touched only inside this Runnable.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if(dictImageViews.containsKey(macAddress))          //  If image view exists of camera being received
                                    {
                                        dictImageViews.get(macAddress).setImageBitmap(bMap);                //  Add image to it if the view already exists in grid
                                        // With no image view registered for the MAC, no ready is
                                        // sent from here, and this camera's next frame is not
                                        // requested.
                                        WebSocketService.getInstance().socket.emit("ready", smallChannel);  //  Send back that ready to have the next image received
                                    }
                                    dictCameraState.put(macAddress, true);

                                    //  Notify that grid needs to reload data if this preview is new one
                                    Boolean newPreview = !dictPreviews.containsKey(macAddress);

                                    dictPreviews.put(macAddress, bMap);     //  Add to dictionary of previews

                                    if(newPreview)
                                    {
                                        ((PreviewGridAdapter) gridView.getAdapter()).notifyDataSetChanged();    //  Refresh view show all data reloaded
                                        gridView.invalidateViews();
                                        gridView.invalidate();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.e("Error reading file", e.toString());
                        }
                    }
                }
            });

            WebSocketService.getInstance().socket.on(smallChannelRecording, new Emitter.Listener() {    //  Receive information of if the dot should show as recording or not
                @Override
                public void call(Object... args) {
                    // The payload is UTF-8 text parsed with Boolean.valueOf, so only "true" in any
                    // letter case marks the camera as recording.
                    byte[] decoded = ((byte[]) args[0]);
                    String s;
                    try {
                        s = new String(decoded, "UTF-8");
                        final Boolean isRecording = Boolean.valueOf(s);

                        runOnUiThread(new Runnable(){               //  Tell grid to update view
                            @Override
                            public void run(){
                                dictRecordingDots.put(macAddress, isRecording);         //  Save if camera is recording to dictionary
                                ((PreviewGridAdapter) gridView.getAdapter()).notifyDataSetChanged();
                                gridView.invalidateViews();
                                gridView.invalidate();
                            }
                        });

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });

            WebSocketService.getInstance().socket.on(smallChannelMotion, new Emitter.Listener() {             //  Receive information of if the dot should show as motion or not
                @Override
                public void call(Object... args) {
                    try {
                        byte[] decoded = ((byte[]) args[0]);
                        String s = new String(decoded, "UTF-8");

                        // The payload is JSON text with a boolean "active" field. A missing field
                        // or invalid JSON throws JSONException, which is logged, and the dot keeps
                        // its previous state.
                        JSONObject response = new JSONObject(s);
                        final Boolean isMotion = response.getBoolean("active");

                        runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                dictMotionDots.put(macAddress, isMotion);           //  If motion store in dictionary
                                ((PreviewGridAdapter) gridView.getAdapter()).notifyDataSetChanged();        //  Refreshes on any change, even if the motion dot did not change
                                gridView.invalidateViews();
                                gridView.invalidate();
                            }
                        });

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /***** Button Pressed *****/
    PopupWindow pWindow;

    /**
     * Opens the selection list as a focusable popup under the top bar, offset by the button's
     * height. madeChoice dismisses this same pWindow.
     */
    public void btnNVRPressed(View btn)
    {
        NVRSelectionView customView = new NVRSelectionView(this, null);  //New container is a list view with NVR and SmartViews listed
        pWindow = new PopupWindow(customView, nvrSelectionSize().x, nvrSelectionSize().y, true);
        pWindow.setBackgroundDrawable(new BitmapDrawable());
        pWindow.setOutsideTouchable(true);
        pWindow.showAtLocation(customView, Gravity.TOP, 0, btnNVR.getHeight());
    }

    /**
     * Width is the display width minus 60 dp. Height is one 41 dp row per NVR and view, capped at
     * the screen height minus 1.5 button heights. Example at density 2 on a 1080x1920 screen with
     * 5 entries and a 100 px button: width 960, height min(410, 1770) = 410.
     */
    public Point nvrSelectionSize()         //  Size of the NVR/View selection popup
    {
        Point size = new Point(0,0);


        /**Screen Size**/
        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        int height = displaySize.y;
        int cellHeight = 41;
        int padding = 60;

        Resources resources = getResources();       //  Convert density independent pixels to actual pixels
        cellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,cellHeight,resources.getDisplayMetrics());
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,padding,resources.getDisplayMetrics());

        // Rows cover both lists, NVRs and views, in one popup.
        int nvrCount = DataCache.getInstance().nvrs.size() + DataCache.getInstance().views.size();

        size.set(displaySize.x - padding, (int)Math.min(nvrCount*cellHeight,height - (btnNVR.getHeight()*1.5)));

        return size;
    }

    /**
     * Dismisses any open popup, stores the selection, and rebuilds the grid and channel
     * subscriptions for it.
     */
    public void madeChoice(Boolean isNVR, int index)        //  When user has selected NVR/View from the NVR list view
    {
        if(pWindow!=null)
            pWindow.dismiss();

        currentIndex = index;
        currentIsNVR = isNVR;

        getCameras(isNVR, index);
    }

    /**
     * Uses the same width and position as the NVR popup, but its height wraps the content.
     * Selections go to homeMenuSelected.
     */
    public void btnMoreMenuPressed(View btn)
    {
        HomeMenuSelectionView customView = new HomeMenuSelectionView(this, null);  //  Menu: add camera, logout (homeMenuSelected)
        pWindow = new PopupWindow(customView, nvrSelectionSize().x, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        pWindow.setBackgroundDrawable(new BitmapDrawable());
        pWindow.setOutsideTouchable(true);
        pWindow.showAtLocation(customView, Gravity.TOP, 0, btnNVR.getHeight());
    }

    /**
     * Row 0 adds a camera and row 1 logs out. Any other row only dismisses the popup.
     */
    public void homeMenuSelected(int row)
    {
        pWindow.dismiss();
        switch (row)
        {
            case 0:
                btnAddCamerasPressed(null);
                break;
            case 1:

                // The progress HUD is created before logging out so popToMainActivity, or the
                // failure path, can dismiss it.
                hud = SMVHUD.getSMVHUD(this);

                //  Logout and log to main activity
                if (DataCache.getInstance().token == "")
                {
                    popToMainActivity();
                }
                else
                    {
                    // On success the activity finishes and the cache is cleared. On failure the
                    // HUD is dismissed and the user stays on this screen.
                    WebService.getInstance().logout(new ApiResponse() {
                        @Override
                        public void onResponse(JSONObject message) {
                            popToMainActivity();
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            hud.dismiss();
                            Log.d("Logout", "failed");
                        }
                    });
                }
        }
    }

    /**
     * Adding a camera needs Wi-Fi as reported by ReachabilityHelper. Channels are ignored before
     * leaving this screen. On Android M and newer, the write-settings permission is also needed;
     * without it the system settings page for this package opens instead, and the user must press
     * again.
     */
    public void btnAddCamerasPressed(View btn)
    {

        if(ReachabilityHelper.getInstance().wifiConnected)
        {
            ignoreAllCameras();

            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getApplicationContext())) {
                // Started with request code 1.
                startActivityForResult(new Intent(this, QRRegistrationActivity.class), 1);

            } else
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(
                       Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        else
        {
            // Informational dialog only; its Ok button does nothing beyond closing it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Wifi Required");
            builder.setMessage("You must be connected to a wifi network to add a new camera.");
            builder.setCancelable(true);

            builder.setNegativeButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * hud must already be set, as homeMenuSelected does before calling this. The activity finishes
     * before the shared cache is cleared.
     */
    public void popToMainActivity()
    {
        //  Return to main page
        hud.dismiss();

        HomeActivity.this.finish();
        DataCache.getInstance().clearDataCache();
    }


    /**
     * The index is the grid position and is passed on unchanged to the detail screen as
     * "cameraIndex".
     */
    public void cameraClickedAtIndex(int index)
    {
        Log.d("Camera Clicked", "Index:" + Integer.toString(index));
        switchActivity(index);
    }

    /**
     * The NVR must be present in the cache, because its isOnline field is read directly. An
     * offline NVR shows an info dialog and clears the removal request. Otherwise a Yes/No
     * confirmation is shown, and No also clears the request.
     */
    public void detachUserFromNVR(String macAddressNVR,int cameraID)
    {
        final NVRData nvr = DataCache.getInstance().getNVRWithMAC(macAddressNVR);

        if(!nvr.isOnline)
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setTitle("Camera offline");
            builder.setMessage("The camera needs to be online before you can detach it from this account.");
            builder.setCancelable(true);
            builder.setNegativeButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d("remove camera", "no");
                            SMVMellatorHelper.cameraMacToRemove = null;
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        builder.setTitle("Detach Camera?");
        builder.setMessage("Are you sure you want to detach this camera?");
        builder.setCancelable(true);
        builder.setNegativeButton(
                "No",
               new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         Log.d("remove camera", "no");
                         SMVMellatorHelper.cameraMacToRemove = null;
                     }
                 });
        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        swipeContainer.setRefreshing(true);

                        // The detach request sends the NVR id and the cached user id, with the
                        // refresh spinner shown until the response arrives.
                        WebService.getInstance().detachUserFromNVR(nvr.id,DataCache.getInstance().user.id, new ApiResponse() {
                            @Override
                            public void onResponse(JSONObject message) {
                                // On success the NVR is dropped from the cache, the combined
                                // cameras view is refreshed, and the grid is rebuilt before the
                                // request is cleared.
                                DataCache.getInstance().removeNVRWithID(nvr.id);

                                DataCache.getInstance().refreshAllCloudCamerasView();

                                getCameras(currentIsNVR, currentIndex);
                                swipeContainer.setRefreshing(false);
                                SMVMellatorHelper.cameraMacToRemove = null;
                            }

                            @Override
                            public void onFailure(Throwable error) {

                                // The failure path does the same local removal and rebuild as
                                // success, so the camera leaves the grid either way.
                                DataCache.getInstance().removeNVRWithID(nvr.id);

                                DataCache.getInstance().refreshAllCloudCamerasView();

                                getCameras(currentIsNVR, currentIndex);
                                swipeContainer.setRefreshing(false);
                                SMVMellatorHelper.cameraMacToRemove = null;
                            }
                        });
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Channels are ignored before leaving. The detail screen receives the current selection and
     * the camera's grid position, so it can open at that camera.
     */
    private void switchActivity(int scrollToIndex) {

        //Switch to camera detail
        ignoreAllCameras();
        Intent intent = new Intent(HomeActivity.this, DetailCameraActivity.class);

        intent.putExtra("isNVR", currentIsNVR);
        intent.putExtra("currentIndex", currentIndex);
        intent.putExtra("cameraIndex", scrollToIndex);

        startActivity(intent);
    }


}
