package com.mellator.smartvueapiclient.model.Helpers;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.mellator.smartvueapiclient.model.Beans.AlertData;
import com.mellator.smartvueapiclient.model.Beans.CameraData;
import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Beans.NVRData;
import com.mellator.smartvueapiclient.model.Beans.UserData;
import com.mellator.smartvueapiclient.model.Beans.ViewData;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebService;
import com.mellator.smartvueapiclient.model.Services.WebSocketService;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class takes care of combining several model functions.
 */
public class SMVMellatorHelper {
    
    /**
     * These settings are static and shared by the whole process, so a change is visible to every
     * caller.
     */
    public static Boolean useContextualOnboarding = false;
    public static Boolean useSMVHUD = false;
    public static Boolean isS12 = false;
    public static Boolean isHomevue = false;
    
    public static String stripePublishableKey = null;

    public static Boolean removeCameraAbility = false;
    public static Boolean cameraOrientationAbility = false;
    public static Boolean switchMotionAlertAbility = false;
    public static Boolean switchRecordingAbility = true;
    public static Boolean manageSubscriptionAbility = true;
    public static Boolean showsSDKSettingsLabel = true;
    public static Boolean pushToTalkAbility = true;

    public static Drawable backgroundDrawable = null;
    public static Integer navigationBarColor = null;
    public static Integer primaryColor = null;
    public static Integer secondaryColor = null;
    public static Integer tertiaryColor = null;
    public static Drawable watermark = null;

    public static String cameraMacToRemove = null;
    public static String cameraMacNewlyAdded = null;

// -------------------------------------------------
// -------------------------------------------------
// Configure the SDK.
// -------------------------------------------------
// -------------------------------------------------

    /**
     * Configures the WebService with the application and environment ids and
     * picks the Stripe publishable key for the environment.
     *
     * @param appID - application id for use with Mellator.
     * @param environmentID - the environment id.
     * @param showLogs - passed on to the Stripe key lookup.
     * @param pushNotificationCallbackUrl - Callback url which recieves push notifications.
     */
    public static void configure(final String appID, final String environmentID, final Boolean showLogs, final String pushNotificationCallbackUrl) {
        // Stores the ids in the WebService singleton. Requests made before this call do not see
        // them.
        WebService.getInstance().appID = appID;
        WebService.getInstance().environmentID = environmentID;
        WebService.getInstance().pushNotificationCallbackUrl = pushNotificationCallbackUrl;
        
        String key = Constants.getStripeIDForEnvironment(environmentID, showLogs);
        // A null lookup keeps whatever key was set earlier, so calling this again with an unknown
        // environment does not clear it.
        if (key != null) {
            stripePublishableKey = key;
        }
    }

    /**
     * Logs and returns the SDK version.
     */
    public static String version() {
        Log.d("MellatorAPIClient", "versionName: " + "1.6.5" + " versionCode: " + 1);
        return "1.6.5";
    }

// -------------------------------------------------
// -------------------------------------------------
// Login.
// -------------------------------------------------
// -------------------------------------------------

    /**
     * This method makes the login call to the API. If successful it updates the DataCache.
     * In addition, it will make the following calls Asyncronously:
     * getNVRs
     * getViews
     * getViewCameras - for each of the Views
     * getCameras
     * It will be your responsibility to call this again if you need to reload the camera/view data.
     * 
     * @param username - the Mellator username.
     * @param password - the Mellator password.
     * @param response - ApiResponse handler.
     */
    public static void doFullLogin(String username, String password, final ApiResponse response) {
        // The chain runs login, getNVRs, getViews, getViewCameras, getCameras, and only then calls
        // response.onResponse(null). The caller never receives the login JSON.
        WebService.getInstance().login(username, password, new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {
                String token = null;
                JSONObject userJson = null;

                try {
                    // Both message.token and message.user are required. If either is missing,
                    // onFailure is called and nothing is cached.
                    token = json.getJSONObject("message").getString("token");
                    userJson = json.getJSONObject("message").getJSONObject("user");
                    WebSocketService.getInstance();
                } catch (JSONException e) {
                    response.onFailure(e);
                    return;
                }

                DataCache.getInstance().token = token;
                DataCache.getInstance().user = new UserData(userJson);

                getNVRs(response);
            }

            @Override
            public void onFailure(Throwable error) {
                response.onFailure(error);
            }
        });
    }

// -------------------------------------------------
// -------------------------------------------------
// OAuth.
// -------------------------------------------------
// -------------------------------------------------

    /**
     * This method makes the oAuth login call to the API. If successful it updates the DataCache.
     * In addition, it will make the following calls Asyncronously:
     * getNVRs
     * getViews
     * getViewCameras - for each of the Views
     * getCameras
     * It will be your responsibility to call this again if you need to reload the camera/view data.
     * 
     * @param accessToken - OAuth access token.
     * @param response - ApiResponse handler.
     */
    public static void doFullOauth(String accessToken, final ApiResponse response) {

        // The token and the user are cached on this path as on doFullLogin.
        WebService.getInstance().oAuth(accessToken, new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {

                String token = null;
                try {
                    token = json.getJSONObject("message").getString("access_token");
                    DataCache.getInstance().user = new UserData(json.getJSONObject("message").getJSONObject("user"));
                } catch (JSONException e) {
                    response.onFailure(e);
                    return;
                }
                DataCache.getInstance().token = token;
                WebSocketService.getInstance();

                getNVRs(response);
            }

            @Override
            public void onFailure(Throwable error) {
                response.onFailure(error);
            }
        });
    }

// -------------------------------------------------
// -------------------------------------------------
// Refresh.
// -------------------------------------------------
// -------------------------------------------------
    /**
     * This calls getNVRs to get the entire camera and view hierarchy again.
     *
     * @param response - ApiResponse handler.
     */
    public static void refreshNVRandViewList(final ApiResponse response) {
        // Uses the same chain as login, so the final callback also arrives as onResponse(null).
        getNVRs(response);
    }

// -------------------------------------------------
// -------------------------------------------------
// Internal Asyncronous API Calls.
// -------------------------------------------------
// -------------------------------------------------
    /**
     * Gets a list of NVRs for this account.
     *
     * @param response - ApiResponse handler.
     */
    public static void getNVRs(final ApiResponse response) {

        // Any JSON error stops the chain here, and getViews is never called.
        WebService.getInstance().getNVRs(new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    JSONArray nvrs = json.getJSONArray("message");    // array of nvr data json
                    DataCache.getInstance().addNVRsWithJSON(nvrs);

                    getViews(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    response.onFailure(e);
                }
            }
            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
                response.onFailure(error);
            }
        });
    }

    /**
     * Gets a list of Views for this account.
     *
     * @param response - ApiResponse handler.
     */
    public static void getViews(final ApiResponse response) {

        WebService.getInstance().getViews(new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    JSONArray views = json.getJSONArray("message");    // array of view data json
                    DataCache.getInstance().addViewsWithJSON(views);

                    getViewCameras(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    response.onFailure(e);
                }
            }
            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
                response.onFailure(error);
            }
        });
    }

    /**
     * Gets the cameras of each View, then the list of Cameras for this account.
     *
     * @param response - ApiResponse handler.
     */
    public static void getViewCameras(final ApiResponse response) {
        // With no views there is nothing to wait for, so the chain goes straight to getCameras.
        if (DataCache.getInstance().views.isEmpty()) {
            getCameras(response);
        }
        else {
            // A one-element array lets the anonymous callbacks change a shared counter. getCameras
            // runs once, when the last view's response arrives.
            final int[] counterViews = {0}; // for synchronizing getCameras for final callback
            for (final ViewData v: DataCache.getInstance().views) {
                WebService.getInstance().getViewCameras(v.id, new ApiResponse() {
                    @Override
                    public void onResponse(JSONObject json) {
                        try {
                            JSONArray cameras = json.getJSONArray("message");
                            for (int j=0; j< cameras.length(); ++j) {
                                JSONObject item = cameras.getJSONObject(j);
                                new CameraData(item);
                                v.addCameraWithJSON(item);
                            }


                            // synchronization to provide a callback
                            ++counterViews[0];
                            // The count is compared with views.size() at callback time. If one
                            // view fails, the count never reaches the size, so getCameras does not
                            // run. response.onFailure may then fire once per failed view.
                            if (counterViews[0] == DataCache.getInstance().views.size()) {
                                getCameras(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            response.onFailure(e);
                        }
                    }
                    @Override
                    public void onFailure(Throwable error) {
                        error.printStackTrace();
                        response.onFailure(error);
                    }
                });
            }

        }



    }

    /**
     * Each camera is attached to the NVR matching its nvr_id. A camera whose NVR is not cached is
     * logged and dropped.
     */
    public static void getCameras(final ApiResponse response) {
        WebService.getInstance().getCameras(new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    JSONArray cameras = json.getJSONArray("message");
                    for (int j=0; j< cameras.length(); ++j) {
                        JSONObject item = cameras.getJSONObject(j);
                        CameraData camera = new CameraData(item);
                        NVRData nvr = DataCache.getInstance().getNVRWithID(camera.nvr_id);
                        if (nvr != null) {
                            nvr.addCameraWithJSON(item);
                        }
                        else {
                            Log.d("error", "tried to access null nvr");
                        }
                    }

                    // Built after all cameras are attached, because it reads each NVR's camera
                    // list.
                    createAllCloudCamerasView();

                    // This is the final callback of the whole login or refresh chain, and it
                    // always passes null.
                    response.onResponse(null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    response.onFailure(e);
                }
            }
            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
                response.onFailure(error);
            }
        });
    }


    /**
     * Builds a view that is not backed by JSON, from each NVR whose first camera has the NVR's own
     * mac address. A null mac_address on the NVR throws.
     */
    public static void createAllCloudCamerasView() {

        ViewData virtualView = new ViewData(null);
        virtualView.name = "All Cloud Cameras";

        // Add each nvr's first camera to the view when that camera has the nvr's own mac address
        for (NVRData n: DataCache.getInstance().nvrs) {
            if ((!n.cameras.isEmpty()) && (n.mac_address.compareTo(n.cameras.get(0).mac_address) == 0)) {
                virtualView.cameras.add(n.cameras.get(0));
            }
        }

        if (!virtualView.cameras.isEmpty()) {
            // Inserted at index 0, so it comes first in the view list. It is added only when at
            // least one camera qualifies.
            DataCache.getInstance().views.add(0, virtualView);
        }
    }

// -------------------------------------------------
// -------------------------------------------------
// Alerts.
// -------------------------------------------------
// -------------------------------------------------
    /**
     * Setup Alert for a camera.
     *
     * @param cameraMac - the mac address of the camera.
     * @param name - the name of the alert.
     * @param startAt - the start date of when this alert should take place.
     * @param endAt - the end date of when this alert should take place.
     * @param callbackURL - the callback URL of the alert.
     * @param attachImage - true if you want images to get attached.
     * @param days - the days of the alert.
     * @param response - ApiResponse handler.
     */
    public static void setupAlertForCameraMac(final String cameraMac, final String name, final Integer alertTypeID, final Integer notificationTypeID, final String startAt, final String endAt, final String callbackURL, final Boolean attachImage, final String days, final ApiResponse response) {
        // The camera is looked up by mac address, and only the first match is used. An empty
        // result is reported through onFailure.
        WebService.getInstance().getCameraByMacAddress(cameraMac, new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    JSONArray cameraArray = json.getJSONArray("message");   // camera data
                    if (cameraArray.length() > 0) {
                        CameraData cam = new CameraData(cameraArray.getJSONObject(0));
                        createAlertForCamera(name, cam.nvr_id, cam.id, alertTypeID, notificationTypeID, startAt, endAt, callbackURL, attachImage, days, response);
                    }
                    else {
                        response.onFailure(new Throwable("No camera for mac address " + cameraMac));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    response.onFailure(e);
                }
            }
            @Override
            public void onFailure(Throwable error) {
                response.onFailure(error);
            }
        });
    }

    /**
     * Creates and associates an alert to a camera, and to the user when no callbackURL is given.
     *
     * @param name - the name of the alert.
     * @param nvrID - the NVR id of the camera.
     * @param cameraID - the id of the camera you want this alert associated to.
     * @param startAt - the start date of when this alert should take place.
     * @param endAt - the end date of when this alert should take place.
     * @param callbackURL - the callback URL of the alert.
     * @param attachImage - true if you want images to get attached.
     * @param days - the days of the alert.
     * @param response - ApiResponse handler.
     */
    public static void createAlertForCamera(final String name, final Integer nvrID, final Integer cameraID, final Integer alertTypeID, final Integer notificationTypeID, final String startAt, final String endAt, final String callbackURL, final Boolean attachImage, final String days, final ApiResponse response) {
        // This runs as three sequential calls: create the alert, associate the camera, then
        // associate the current user when callbackURL is null. When callbackURL is null, DataCache
        // user has to be set, as it is after doFullLogin.
        WebService.getInstance().createAlert(name, nvrID, alertTypeID, startAt, endAt, callbackURL, attachImage, days, new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {
                try {

                    JSONObject alertJson = json.getJSONObject("message");   // alert data json
                    final AlertData alert = new AlertData(alertJson);
                    associateCameraToAlert(nvrID, alert.id, cameraID, notificationTypeID, new ApiResponse() {
                        @Override
                        public void onResponse(JSONObject json) {
                            // With a callbackURL, the caller gets the camera-association JSON.
                            // Without one, it gets the user-association result.
                            if (callbackURL == null) {
                                associateUserToAlert(nvrID, alert.id, DataCache.getInstance().user.id, notificationTypeID, response);
                            }
                            else {
                                response.onResponse(json);
                            }
                        }
                        @Override
                        public void onFailure(Throwable error) {
                            response.onFailure(error);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    response.onFailure(e);
                }
            }
            @Override
            public void onFailure(Throwable error) {
                response.onFailure(error);
            }
        });
    }

    /**
     * Associate an exising alert given an alert id to a camera.
     *
     * @param camera_id - the id of the camera you want this alert associated to.
     * @param alert_id - the id of the alert to be associated to the given camera.
     * @param response - ApiResponse handler.
     */
    public static void associateCameraToAlert(Integer nvr_id, Integer alert_id, Integer camera_id, final Integer notificationCenterCallbackType, final ApiResponse response) {
        WebService.getInstance().associateCameraToAlert(nvr_id, alert_id, camera_id, new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {
                response.onResponse(json);
            }
            @Override
            public void onFailure(Throwable error) {
                response.onFailure(error);
            }
        });
    }

    /**
     * Associate an exising alert given an alert id to a user.
     *
     * @param user_id - the id of the user you want this alert associated to.
     * @param alert_id - the id of the alert to be associated to the given user.
     * @param response - ApiResponse handler.
     */
    public static void associateUserToAlert(Integer nvr_id, Integer alert_id, Integer user_id, final Integer notificationCenterCallbackType, final ApiResponse response) {
        WebService.getInstance().associateUserToAlert(nvr_id, alert_id, user_id, notificationCenterCallbackType, new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {
                response.onResponse(json);
            }

            @Override
            public void onFailure(Throwable error) {
                response.onFailure(error);
            }
        });
    }

    /**
     * Removes all alerts given an array of alerts and a name to look for.
     *
     * @param alerts - array of alerts.
     * @param name - the name of the alert you are looking for.
     * @param response - ApiResponse handler.
     */
    public static void removeAlertsWithName(Integer nvr_id, List<AlertData> alerts, String name, final ApiResponse response) {
        // Matching is exact and case-sensitive, and one delete request is sent per match. response
        // is called once per delete result, in arrival order. With no matches it is never called.
        for (final AlertData a:alerts) {
            if (a.name.compareTo(name) == 0) {
                WebService.getInstance().deleteNVRAlert(nvr_id, a.id, new ApiResponse() {
                    @Override
                    public void onResponse(JSONObject json) {
                        response.onResponse(json);
                    }
                    @Override
                    public void onFailure(Throwable error) {
                        response.onFailure(error);
                    }
                });
            }
        }
    }

}
